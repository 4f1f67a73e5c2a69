/*
 * Draws a row of star outlines or filled stars into an off-screen bitmap and sets the rating from
 * the position of a touch. onSizeChanged derives the star size and padding from the width and
 * rebuilds the bitmap, and onLayout then computes the star polygon at that size. onDraw clears the
 * bitmap, draws each star left to right, filling the first rating stars, and copies the bitmap to
 * the screen. ACTION_DOWN maps the touch x to a rating clamped to 1 through maxStars.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StarRating extends View
{

	private float starCornerRadius;
	private float starBorderWidth;

	private Paint paintStarFill;
	private Paint paintStarBorder;

	/**
	 * Initially 40 dp; onSizeChanged replaces it with width / maxStars / 1.2.
	 */
	private float currentStarSize;
	/**
	 * Horizontal space left over after maxStars stars; onTouchEvent removes half of it from the
	 * touch x.
	 */
	private float paddingX;
	private int maxStars = 5;
	private int rating = 5;
	private Path starPath;
	private Bitmap internalBitmap;
	private Canvas internalCanvas;
	/**
	 * Ten x,y pairs of the star polygon relative to its top-left corner; it is assigned only in
	 * onLayout, so drawing needs a layout pass first.
	 */
	private float[] starVertex;

	public StarRating(Context context)
	{
		super(context);
		init();
	}

	public StarRating(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		initPaint();
		setWillNotDraw(false);
	}

	private void initPaint()
	{
		starCornerRadius = dp2px(2);
		starBorderWidth = dp2px(2);
		currentStarSize = dp2px(40);

		starPath = new Path();

		// Border star paint
		paintStarBorder = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paintStarBorder.setStyle(Paint.Style.STROKE);
		paintStarBorder.setStrokeJoin(Paint.Join.ROUND);
		paintStarBorder.setStrokeCap(Paint.Cap.ROUND);
		paintStarBorder.setStrokeWidth(starBorderWidth);
		paintStarBorder.setPathEffect(new CornerPathEffect(starCornerRadius));
		paintStarBorder.setColor(Color.rgb(239, 199, 0));

		// Fill star paint
		paintStarFill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paintStarFill.setStyle(Paint.Style.FILL_AND_STROKE);
		paintStarFill.setAntiAlias(true);
		paintStarFill.setDither(true);
		paintStarFill.setStrokeJoin(Paint.Join.ROUND);
		paintStarFill.setStrokeCap(Paint.Cap.ROUND);
		paintStarFill.setColor(Color.rgb(239, 199, 0));

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		performStarSizeAssociatedCalculations();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// After this both values are equal, so the step of starCornerRadius in drawFromLeftToRight
		// equals one star width.
		starCornerRadius = w / maxStars / 1.2f;
		starBorderWidth = dp2px(2);
		currentStarSize = w / maxStars / 1.2f;
		// For a width of 600 and 5 stars, the star size is 100 and paddingX is 100.
		paddingX = w - currentStarSize * maxStars;
		generateInternalCanvas(w, h);
	}

	private void generateInternalCanvas(int w, int h)
	{
		if (internalBitmap != null)
		{
			// The old bitmap is released before a new one of the new size replaces it.
			internalBitmap.recycle();
		}

		// A zero size keeps the previous canvas; onDraw returns early for zero width or height.
		if (w > 0 && h > 0)
		{
			internalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			internalBitmap.eraseColor(Color.TRANSPARENT);
			internalCanvas = new Canvas(internalBitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final int w = getWidth();
		final int h = getHeight();

		if (w == 0 || h == 0)
		{
			return;
		}

		// CLEAR mode wipes the reused bitmap so stars from the previous rating do not remain.
		internalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		drawFromLeftToRight(internalCanvas);

		canvas.drawBitmap(internalBitmap, 0, 0, null);
	}

	private void drawFromLeftToRight(Canvas canvas)
	{
		// rating is an int, so remainingRating stays whole: stars up to rating get level 1 and the
		// rest get 0.
		float remainingRating = rating;
		// Centers the row; with a width of 600 and a star size of 100, the first star starts at x
		// = 50.
		float x = (getWidth() - currentStarSize * maxStars) / 2;
		float y = 0;
		for (int i = 0; i < maxStars; i++, x += starCornerRadius)
		{
			if (remainingRating >= 1f)
			{
				drawStar(canvas, x, y, 1);
				remainingRating -= 1f;
			}
			else
			{
				drawStar(canvas, x, y, remainingRating);
				remainingRating = 0;
			}
		}
	}

	private void drawStar(Canvas canvas, float baseX, float baseY, float fillLevelPercentage)
	{
		if (starPath == null)
		{
			return;
		}

		starPath.reset();
		starPath.moveTo(starVertex[0] + baseX, starVertex[1] + baseY);
		for (int i = 2; i < starVertex.length; i += 2)
		{
			starPath.lineTo(starVertex[i] + baseX, starVertex[i + 1] + baseY);
		}
		starPath.close();

		// Only an exactly full star is filled; any smaller level, including 0, draws only the
		// outline.
		Paint paint = (fillLevelPercentage == 1f ? paintStarFill : paintStarBorder);

		canvas.drawPath(starPath, paint);
	}

	private float dp2px(int dips)
	{
		// The 0.5 is added but not truncated, so 2 dp at a density of 2 gives 4.5 px.
		return (float) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * onSizeChanged runs before onLayout in a layout pass, so the polygon uses the new
	 * currentStarSize.
	 */
	private void performStarSizeAssociatedCalculations()
	{
		float currentMarginHSmall = currentStarSize * 0.2f;
		float currentMarginHBig = currentStarSize * 0.35f;
		float currentMarginHTiny = currentStarSize * 0.03f;

		float currentMarginVSmall = currentStarSize * 0.05f;
		float currentMarginVBig = currentStarSize * 0.32f;

		float currentHSK1 = currentStarSize * 0.38f;
		float currentHSK2 = currentStarSize * 0.6f;

		// Five outer points and five inner points traced in order; every coordinate is a fraction
		// of currentStarSize, so the star fits a square of that size.
		starVertex = new float[]{
				currentMarginHTiny, currentHSK1,
				(currentMarginHTiny + currentMarginHBig), currentHSK1,
				currentStarSize * 0.5f, currentMarginVSmall,
				currentStarSize - currentMarginHTiny - currentMarginHBig, currentHSK1,
				currentStarSize - currentMarginHTiny, currentHSK1,
				(currentStarSize - currentMarginVBig), currentHSK2,
				(currentStarSize - currentMarginHSmall), (currentStarSize - currentMarginVSmall),
				(currentStarSize * 0.5f), (currentStarSize - currentStarSize * 0.27f),
				currentMarginHSmall, (currentStarSize - currentMarginVSmall),
				currentMarginVBig, currentHSK2
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int[] location = new int[2];
			getLocationOnScreen(location);

			int x = (int) (event.getX() - paddingX / 2);
			int y = (int) (event.getY());
			// Touches below the row, which is drawn at y 0, are not handled.
			if (y > currentStarSize)
			{
				return false;
			}

			// For a width of 600, a star size of 100 and a paddingX of 100, a touch at x 250 gives
			// x = 200, starPosition = 4 - 1 = 3, and a rating of 5 - 3 = 2.
			int starPosition = (int) ((getWidth() - x) / currentStarSize) - 1;
			rating = maxStars - starPosition;

			// The clamps keep the rating within 1 to maxStars, so a touch can never set a zero
			// rating.
			if (rating < 1)
			{
				rating = 1;
			}
			if (rating > maxStars)
			{
				rating = maxStars;
			}

			invalidate();

		}

		return super.onTouchEvent(event);
	}

	public int getRating()
	{
		return rating;
	}
}
