package com.alvovan.lib.shelf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's cells out row by row in adapter.columnCount() equal columns. A long click on a
 * movable cell picks it up: it follows the finger, the other cells make room where it would land,
 * and on release it takes that place and the adapter is told of the move. A tap on a cell goes to the
 * click listener with that cell.
 */
public class DragDropGrid extends ViewGroup implements View.OnLongClickListener {

    /**
     * The container that scrolls the grid; it must not scroll while a cell is dragged.
     */
    public interface ScrollContainer {
        void enableScroll();

        void disableScroll();
    }

    /** Scroll position of the container, kept up to date by it. */
    public int scrollXOffset;
    public int scrollYOffset;

    private DragDropGridAdapter mAdapter;
    private ScrollContainer mScrollContainer;
    /** The cells in position order (the drawing order of the children may differ). */
    private final List<View> mCells = new ArrayList<>();
    private View mDragged;
    private int mDragStartPosition;
    private float mLastX, mLastY;
    private float mGrabX, mGrabY;
    private int mCellWidth, mCellHeight;
    private OnClickListener mClickListener;
    private float mDownX, mDownY;

    public DragDropGrid(Context context) {
        super(context);
    }

    /** Taps on cells go to listener, with the cell; the grid itself is not made clickable. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    public void setScrollContainer(ScrollContainer scrollContainer) {
        mScrollContainer = scrollContainer;
    }

    public void setAdapter(DragDropGridAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        mCells.clear();
        for (int i = 0; i < adapter.itemCount(); i++) {
            View cell = adapter.view(i, this);
            mCells.add(cell);
            addView(cell);
        }
        requestLayout();
    }

    public List<View> getChildren() {
        return new ArrayList<>(mCells);
    }

    private int columnCount() {
        return mAdapter == null ? 1 : Math.max(1, mAdapter.columnCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mCellWidth = width / columnCount();
        int cellHeight = 0;
        for (View cell : mCells) {
            cell.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cellHeight = Math.max(cellHeight, cell.getMeasuredHeight());
        }
        // Cells that do not say how high they are get the 4:3 shape of the pictures.
        mCellHeight = cellHeight > 0 ? cellHeight : mCellWidth * 3 / 4;
        for (View cell : mCells) {
            cell.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
        }
        int rows = (mCells.size() + columnCount() - 1) / columnCount();
        setMeasuredDimension(width, resolveSize(rows * mCellHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < mCells.size(); i++) {
            int left = (i % columnCount()) * mCellWidth;
            int top = (i / columnCount()) * mCellHeight;
            mCells.get(i).layout(left, top, left + mCellWidth, top + mCellHeight);
        }
    }

    @Override
    public boolean onLongClick(View cell) {
        int position = mCells.indexOf(cell);
        if (mAdapter == null || position < 0 || !mAdapter.shouldMoveItemAtIndex(position)) {
            return false;
        }
        mDragged = cell;
        mDragStartPosition = position;
        mGrabX = mLastX - cell.getLeft();
        mGrabY = mLastY - cell.getTop();
        cell.bringToFront();
        cell.setAlpha(0.7f);
        if (mScrollContainer != null) {
            mScrollContainer.disableScroll();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mLastX = event.getX();
        mLastY = event.getY();
        // The cells' own views take the touch; the grid sees it here and hands a tap on to the listener.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX;
            mDownY = mLastY;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mDragged == null && mClickListener != null
                && Math.hypot(mLastX - mDownX, mLastY - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            for (View cell : mCells) {
                if (mLastX >= cell.getLeft() && mLastX < cell.getRight() && mLastY >= cell.getTop() && mLastY < cell.getBottom()) {
                    mClickListener.onClick(cell);
                }
            }
        }
        return mDragged != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragged == null) {
            return super.onTouchEvent(event);
        }
        mLastX = event.getX();
        mLastY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = positionAt(mLastX, mLastY);
                int current = mCells.indexOf(mDragged);
                if (target != current && mAdapter.shouldMoveItemAtIndex(target)) {
                    mCells.remove(current);
                    mCells.add(target, mDragged);
                    requestLayout();
                }
                followFinger();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drop();
                break;
        }
        return true;
    }

    private int positionAt(float x, float y) {
        int column = Math.max(0, Math.min((int) (x / Math.max(1, mCellWidth)), columnCount() - 1));
        int row = Math.max(0, (int) (y / Math.max(1, mCellHeight)));
        return Math.min(row * columnCount() + column, mCells.size() - 1);
    }

    /** Moves the dragged cell, from the place it will land on, to under the finger. */
    private void followFinger() {
        int position = mCells.indexOf(mDragged);
        mDragged.setTranslationX(mLastX - mGrabX - (position % columnCount()) * mCellWidth);
        mDragged.setTranslationY(mLastY - mGrabY - (position / columnCount()) * mCellHeight);
    }

    private void drop() {
        int position = mCells.indexOf(mDragged);
        mDragged.setTranslationX(0);
        mDragged.setTranslationY(0);
        mDragged.setAlpha(1f);
        mDragged = null;
        if (position != mDragStartPosition) {
            mAdapter.setItemPosition(mDragStartPosition, position);
        }
        requestLayout();
        if (mScrollContainer != null) {
            mScrollContainer.enableScroll();
        }
    }
}
