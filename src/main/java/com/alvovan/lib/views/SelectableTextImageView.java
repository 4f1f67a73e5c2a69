/*
 * Draws an image with a caption under it and toggles a stroked circle over the image on each
 * click. The constructor reads the image and text attributes first, because init uses the image
 * id, the newline count and the derived margins to lay out its two children. init adds an
 * ImageView that fills the frame and a TextView pinned to the bottom, then prepares the circle
 * paint. The flag drawflag is flipped by clicks or set by setSelection and removeSelection, and
 * onDraw reads it to decide whether to draw the circle.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.StringUtils;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "SameParameterValue"})
public class SelectableTextImageView extends FrameLayout
{
    // Resource id of the image; 0 means the attribute was absent, which makes init throw.
    private int image;
    private String text;
    private Paint drawpaint;
    // True while the selection circle should be shown; onDraw checks it.
    private boolean drawflag;
    private int toppadding;
    // Twice txtlineHeight; it is the space kept free under the image for the caption.
    private int imageMargin = 0;
    private int txtlinesCount = 0;
    private int txtlineHeight = 0;

     public SelectableTextImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        extractAttributes(context, attrs);
        init();
    }

    private void extractAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SelectableTextImageView,0,0);
        try {image = a.getResourceId(R.styleable.SelectableTextImageView_stiv_image,0);} catch (Exception e) {}
        try {text = a.getString(R.styleable.SelectableTextImageView_stiv_text);} catch (Exception e) {}
        a.recycle();
        // The newline count is used in init to move the caption lower when the text has more than
        // one line.
        txtlinesCount = StringUtils.countOccurencies(text, "\n");
        txtlineHeight = (int)DisplayUitls.dp2Px(19);
        // With a txtlineHeight of 38 px, imageMargin is 76 px and init later makes toppadding 15
        // px.
        imageMargin = txtlineHeight * 2;
    }

    private void init()
    {
        // Layout cannot proceed without an image, so a missing stiv_image attribute fails at
        // construction.
        if (image == 0)
            throw new RuntimeException("No image attribute");

        toppadding = imageMargin / 5;
        setPadding(0, toppadding,0,0 );

        ImageView imageview = new ImageView(getContext());
        imageview.setImageResource(image);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the full-size image from covering the caption area.
        params.bottomMargin = imageMargin;
        params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        addView(imageview,params);

        TextView txtview = new TextView(getContext());
        txtview.setText(text);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.topMargin = toppadding;
        // With a 38 px line height, one line gives (1.8 - 1) * 38 = 30 px and two lines give -7
        // px, so the extra line is pushed down past the bottom edge.
        params.bottomMargin = (int)((1.8 - (txtlinesCount + 1)) * txtlineHeight);
        txtview.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(txtview,params);

        // FrameLayout skips onDraw by default, so this is needed for the circle to appear.
        setWillNotDraw(false);
        setOnClickListener(v -> clicked());

        drawpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A later setCircleColor replaces this alpha, because setColor sets all four channels.
        drawpaint.setAlpha(200);
        drawpaint.setStrokeWidth(DisplayUitls.dp2Px(2));
        drawpaint.setStyle(Paint.Style.STROKE);
    }

    private void clicked()
    {
        drawflag = !drawflag;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!drawflag)
            return;

        // getHeight() / 2 is integer division; for a height of 200 and an imageMargin of 76,
        // radius = 100 - 38 + 3 = 65.
        float radius = getHeight() / 2 - imageMargin / 2f + 3;
        int x = getWidth() / 2;
        // Centers the circle in the image area between the top padding and the caption margin: 15
        // + (200 - 15 - 76) / 2 = 69.
        int y = toppadding + ((getHeight() - toppadding - imageMargin) / 2);

        canvas.drawCircle(x,y,radius,drawpaint);
    }

    public void setCircleColor(int color)
    {
        drawpaint.setColor(color);
    }

    public void removeSelection()
    {
        drawflag = false;
        invalidate();
    }

    public void setSelection()
    {
        drawflag = true;
        invalidate();
    }
}
