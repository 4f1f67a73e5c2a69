package com.alvovan.lib.enums;

/**
 * Where a deep link comes from: from outside the app (an intent) or from a page inside it.
 */
public enum DeepLinkType {
    INTERNAL, EXTERNAL
}
