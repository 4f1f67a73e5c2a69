package com.alvovan.lib.views.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvovan.lib.views.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by wheels: the adapter, the current item, how many items show at once, the
 * selection divider and the scrolling listeners. Subclasses lay the items out and scroll them.
 */
public abstract class AbstractWheel extends View {

    protected ArrayWheelAdapter mViewAdapter;
    protected int mCurrentItem;
    protected int mVisibleItems = 5;
    protected int mSelectionDividerHeight = 2;
    protected Drawable mSelectionDivider;
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItemsLayout(true);
        }
    };

    public AbstractWheel(Context context) {
        super(context);
    }

    public void setViewAdapter(ArrayWheelAdapter adapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = adapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        invalidateItemsLayout(true);
    }

    protected int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Ignored while the wheel has no items; an index out of range selects the nearest end.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) return;
        mCurrentItem = Math.max(0, Math.min(index, count - 1));
        onCurrentItemSet();
        invalidate();
    }

    protected void onCurrentItemSet() {
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setmSelectionDividerHeight(int height) {
        mSelectionDividerHeight = height;
        invalidate();
    }

    public void setSelectionDivider(Drawable selectionDivider) {
        mSelectionDivider = selectionDivider;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    /**
     * Called when the items changed: keeps the current item inside the list and redraws.
     *
     * @param clearCaches true to rebuild the item views too
     */
    public void invalidateItemsLayout(boolean clearCaches) {
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, getItemsCount() - 1));
        if (clearCaches) {
            clearItemViews();
        }
        requestLayout();
        invalidate();
    }

    protected abstract void clearItemViews();
}
