package com.alvovan.lib.listeners;

/**
 * Result of a register or profile update request. isObjectData is false when the response's
 * "data" is a plain string.
 */
public interface QuickRegisterListener {
    void onSuccess(Object data, boolean isObjectData);

    void onError(String message);
}
