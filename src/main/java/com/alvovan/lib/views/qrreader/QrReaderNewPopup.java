/*
 * Full-screen QR scanning view built on a camera barcode view. Construction inflates the layout,
 * restricts the scanner to QR codes from the back camera and subscribes to its result stream on
 * the main thread. The first decoded value disposes the subscription, goes to the listener through
 * OnQRScanned and is followed by a posted dismiss; a stream error or the close button dismisses
 * directly. dismiss ends the subscription and reports OnDialogDismissed. A tappable underlined
 * label opens a help page in a custom tab.
 */
package com.alvovan.lib.views.qrreader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bobekos.bobek.scanner.BarcodeView;
import com.google.android.gms.vision.barcode.Barcode;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.Logger;
import com.alvovan.lib.listeners.QRListener;
import com.alvovan.lib.utils.ShareUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class QrReaderNewPopup extends FrameLayout {
    private static final String TAG = QrReaderNewPopup.class.getCanonicalName();
    /**
     * Optional; every callback checks it for null, so a view with no listener still scans and
     * dismisses.
     */
    private QRListener listener;
    /**
     * Subscription to the scanner; null after dismiss, and disposed but non-null between a
     * detection and the posted dismiss.
     */
    private Disposable disposable;


    public QrReaderNewPopup(@NonNull Context context) {
        super(context);
        init();
    }

    public QrReaderNewPopup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QrReaderNewPopup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public QrReaderNewPopup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.qr_reader_new_layout, this);
        BarcodeView barcodeView = (BarcodeView) findViewById(R.id.qr_reader_surfaceview);
        // back camera
        barcodeView.setFacing(0);
        barcodeView.setBarcodeFormats(Barcode.QR_CODE);
        // Scanning starts as soon as the view is constructed; results arrive on the main thread,
        // and an error dismisses the view without passing the error to the listener.
        disposable = barcodeView
                .getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(barcode -> onQRDetected(barcode.displayValue),
                        error -> {
                            dismiss();
                        });

        ImageView closeButton = findViewById(R.id.close_btn);
        TextView learnMoreLabel = (TextView)findViewById(R.id.learn_more_label);
        SpannableString content = new SpannableString(learnMoreLabel.getText());
        // Underlines the whole label text so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        learnMoreLabel.setText(content);
        learnMoreLabel.setOnClickListener(view ->{
            ShareUtils.openCustomTabUrl(getContext(), "http://blog.appmaker.example/qr-login/?utm_source=sign-in&utm_medium=app");

        });
        closeButton.setOnClickListener(v -> {
            dismiss();
        });

    }

    private void onQRDetected(String s) {
        // Ignores results that arrive after the subscription was disposed, so only the first
        // scanned value reaches the listener.
        if (disposable == null || disposable.isDisposed()) return;
        disposable.dispose();
        if (listener != null) listener.OnQRScanned(s);
        // Dismissal is posted rather than run inline, so OnQRScanned is delivered first and
        // OnDialogDismissed follows on a later main-thread pass.
        new Handler(Looper.getMainLooper()).post(() -> {
            dismiss();
        });
    }

    /**
     * Can run more than once: the disposable is cleared only the first time, but OnDialogDismissed
     * is reported on every call.
     */
    public void dismiss() {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (NullPointerException e) {
                Logger.e(TAG, e.getMessage());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
            disposable = null;
        }
        if (listener != null) listener.OnDialogDismissed();
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setListener(QRListener listener) {
        this.listener = listener;
    }

}
