package com.alvovan.lib.views.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Growable list of wheel items. Each item is shown as its toString() in the text view
 * (setItemTextResource) of the item layout (setItemResource), or in a plain TextView when no layout
 * is set. Every change is reported to the registered wheel.
 */
public class ArrayWheelAdapter<T> {
    private static final int DEFAULT_TEXT_SIZE = 24;

    protected final Context mContext;
    private final List<T> mItems = new ArrayList<>();
    private final DataSetObservable mObservable = new DataSetObservable();
    private int mItemResource;
    private int mItemTextResource;
    private int mTextSize = DEFAULT_TEXT_SIZE;

    public ArrayWheelAdapter(Context context) {
        mContext = context;
    }

    public void add(T item) {
        mItems.add(item);
        notifyDataChanged();
    }

    public void addAll(Collection<? extends T> items) {
        mItems.addAll(items);
        notifyDataChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataChanged();
    }

    /**
     * Returns null for an index outside the list, e.g. the current item of an empty wheel.
     */
    public T getByIndex(int index) {
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    public int getItemsCount() {
        return mItems.size();
    }

    /**
     * In sp.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        notifyDataChanged();
    }

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
        notifyDataChanged();
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
        notifyDataChanged();
    }

    protected CharSequence getItemText(int index) {
        T item = getByIndex(index);
        return item == null ? "" : item.toString();
    }

    /**
     * Builds the view of the item at index.
     */
    public View getItem(int index, ViewGroup parent) {
        View view = mItemResource != 0
                ? LayoutInflater.from(mContext).inflate(mItemResource, parent, false)
                : new TextView(mContext);
        View text = mItemTextResource != 0 ? view.findViewById(mItemTextResource) : view;
        if (text instanceof TextView) {
            ((TextView) text).setText(getItemText(index));
            ((TextView) text).setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        }
        return view;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    protected void notifyDataChanged() {
        mObservable.notifyChanged();
    }
}
