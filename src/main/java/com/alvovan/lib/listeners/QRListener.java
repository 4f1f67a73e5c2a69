package com.alvovan.lib.listeners;

/**
 * Told by the QR reader popup of a scanned code and of its dismissal.
 */
public interface QRListener {

    void OnQRScanned(String text);

    void OnDialogDismissed();
}
