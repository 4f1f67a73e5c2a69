// Stands for BarcodeView of the bobekos SimpleBarcodeScanner library (the camera barcode scanner): a
// plain stand-in with no camera: a dark view whose stream of barcodes never yields one.
package com.bobekos.bobek.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;

import io.reactivex.Observable;

public class BarcodeView extends View {

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public BarcodeView setFacing(int facing) {
        return this;
    }

    public BarcodeView setBarcodeFormats(int... formats) {
        return this;
    }

    public Observable<Barcode> getObservable() {
        return Observable.never();
    }
}
