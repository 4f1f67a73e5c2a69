/*
 * Builds the paints shared by DimView and FingerAnimationView, plus a translucent black shadow
 * colour. paintBM erases whatever it covers. The two dashed stroke paints, a shadow and a
 * foreground, take their colours, widths and dash sizes from resources. The fields are
 * package-private and are read directly by those views.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import it.alvovan.creator.R;

class DashPaintContainer {
    Paint paintBM;
    Paint fgPaintSel;
    Paint fgShadowPaintSel;
    int shadowColor;

    public DashPaintContainer(Context context) {
        // Alpha 100 of 255 makes this about 39 percent opaque black; DimView fills its whole
        // canvas with it.
        shadowColor = Color.argb(100, 0, 0, 0);
        paintBM = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // With CLEAR mode and the default fill style, a path drawn with this paint becomes fully
        // transparent inside.
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintBM.setStrokeJoin(Paint.Join.ROUND);
        paintBM.setStrokeCap(Paint.Cap.ROUND);

        fgPaintSel = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
        fgShadowPaintSel = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));
        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStrokeJoin(Paint.Join.ROUND);
        fgShadowPaintSel.setStrokeCap(Paint.Cap.ROUND);
        fgPaintSel.setStrokeJoin(Paint.Join.ROUND);
        fgPaintSel.setStrokeCap(Paint.Cap.ROUND);

        float gap = context.getResources().getDimension(R.dimen.dash_gap);
        float length = context.getResources().getDimension(R.dimen.dash_length);
        float w = context.getResources().getDimension(R.dimen.dash_width_thik);
        float ws = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

        // Both paints use the same on and off lengths with phase 0, so shadow and foreground
        // dashes line up. For example, a length of 10 and a gap of 5 give 10 px drawn and then 5
        // px skipped, repeating.
        fgPaintSel.setPathEffect(new DashPathEffect(new float[] {length,
                gap}, 0.0F));
        fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[] {
                length, gap}, 0.0F));
        fgPaintSel.setStrokeWidth(w);
        fgShadowPaintSel.setStrokeWidth(ws);
    }
}
