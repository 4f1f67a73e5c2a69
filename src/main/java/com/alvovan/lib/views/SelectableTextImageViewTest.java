/*
 * Works as a selectable image-and-caption view like the drawn-circle version, but it inflates a
 * layout and shows or hides a child view as the selection marker instead of painting. The
 * constructor reads the image and text attributes, then init inflates view_selectable_text_image,
 * fills its image and text, and keeps view_selected. Clicks toggle drawflag, and the marker's
 * visibility follows it.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "SameParameterValue"})
public class SelectableTextImageViewTest extends FrameLayout
{
	private int image;
	private String text;
	private boolean drawflag;
	// Selection marker from the inflated layout; it may be null, so every use checks it.
	private View selected;

	public SelectableTextImageViewTest(@NonNull Context context, @Nullable AttributeSet attrs) {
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
	}

	private void init()
	{
		if (image == 0)
			throw new RuntimeException("No image attribute");

		// The root view supplies only layout params because attachToRoot is false, and the
		// layout's root must be a ConstraintLayout or the cast throws.
		ConstraintLayout layout = (ConstraintLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_selectable_text_image,(ViewGroup)getRootView(),false);
		((ImageView)layout.findViewById(R.id.view_image)).setImageResource(image);
		((TextView)layout.findViewById(R.id.view_text)).setText(text);
		selected = layout.findViewById(R.id.view_selected);

		// The inflated layout is added as the only child, so its views fill this frame.
		addView(layout);

		setOnClickListener(v -> clicked());
	}

	private void clicked()
	{
		// INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift when
		// the selection changes.
		drawflag = !drawflag;
		if (selected != null)
			selected.setVisibility(drawflag ? VISIBLE : INVISIBLE);
	}

	public void removeSelection()
	{
		drawflag = false;
		if (selected != null)
			selected.setVisibility(INVISIBLE);
	}

	public void setSelection()
	{
		drawflag = true;
		if (selected != null)
			selected.setVisibility(VISIBLE);
	}

	public void setCircleColor(int color)
	{
	}
}
