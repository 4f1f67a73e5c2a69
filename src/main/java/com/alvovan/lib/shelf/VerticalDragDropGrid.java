/*
 * ScrollView that hosts one DragDropGrid and passes it the current scroll offsets so the grid can
 * place touches in content coordinates. Through enableScroll and disableScroll, it lets the grid
 * switch off this container's touch interception during a drag. notifyDataSetChanged rebuilds the
 * grid from scratch and restores the adapter, click listener and current offsets. Vertical
 * overscroll is capped at 100 dp, converted to pixels.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class VerticalDragDropGrid extends ScrollView implements DragDropGrid.ScrollContainer {

	protected DragDropGrid grid;
	private DragDropGridAdapter adapter;
	private OnClickListener listener;
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 100;
	private int mMaxYOverscrollDistance;

	public VerticalDragDropGrid(Context context) {
		super(context);
		setup();
	}

	public VerticalDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public VerticalDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setupGrid() {
		grid = new DragDropGrid(getContext());
		grid.setClipChildren(false);
		addGridToContainer();
		grid.setScrollContainer(this);
		final float density = getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels, e.g. density 2.0 gives a 200 px overscroll limit.
		mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
	}

	protected void setup() {
		setupScroll();
		setupGrid();
	}

	/**
	 * Protected hook so subclasses can place the grid elsewhere; ScrollView itself accepts only
	 * one direct child.
	 */
	protected void addGridToContainer() {
		this.addView(grid);
	}

	public void setupScroll()
	{
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	public void setAdapter(DragDropGridAdapter adapter) {
		this.adapter = adapter;
		grid.setAdapter(adapter);
	}

	public void setClickListener(OnClickListener listener) {
		this.listener = listener;
		grid.setOnClickListener(listener);
	}

	public boolean onLongClick(View v) {
		return grid.onLongClick(v);
	}

	public void notifyDataSetChanged() {
		// The old grid must be removed before setupGrid adds a new one, since a ScrollView allows
		// a single child.
		removeAllViews();
		setupGrid();
		// The new grid has not received onScrollChanged yet, so the offsets are copied in by hand.
		grid.scrollXOffset = getScrollX();
		grid.scrollYOffset = getScrollY();
		if (adapter != null) {
			grid.setAdapter(adapter);
		}
		grid.setOnClickListener(listener);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		grid.scrollXOffset = x;
		grid.scrollYOffset = y;
	}

	public void enableScroll() {
		requestDisallowInterceptTouchEvent(false);
	}

	public void disableScroll() {
		// Stops this ScrollView from intercepting touch events, so a drag in the grid is not taken
		// over as a scroll.
		requestDisallowInterceptTouchEvent(true);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
			int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// Only the vertical limit is replaced with the density-scaled value; the horizontal limit
		// is passed through unchanged.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
	}

	public int getHeightForGrid() {
		// Measured height is 0 until the grid has been measured.
		return grid == null ? 0 : grid.getMeasuredHeight();
	}
}
