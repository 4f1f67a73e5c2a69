/*
 * Wraps a vertical wheel in a FrameLayout and feeds it from one ArrayWheelAdapter that each
 * subclass builds in setAdapter. The constructor builds the wheel, asks the subclass for the
 * adapter, hands it to the wheel and draws a black divider. After that, item methods go to the
 * adapter and selection methods go to the wheel. When a scroll settles, the selected item is
 * passed to the change listener.
 */
package com.alvovan.lib.views.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvovan.lib.listeners.WheelViewChangeListener;
import com.alvovan.lib.views.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

public abstract class BaseWheelView<T> extends FrameLayout {

    protected ArrayWheelAdapter adapter;

    private WheelViewChangeListener<T> listener;
    private WheelVerticalView wheelView;

    public BaseWheelView(@NonNull Context context) {
        super(context);
        init();
    }

    public BaseWheelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseWheelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setWheelViewChangeListener(WheelViewChangeListener<T> listener) {
        this.listener = listener;
    }

    private void init() {
        wheelView = new WheelVerticalView(getContext());
        addView(wheelView);

        // Must run before setViewAdapter, or the wheel would receive a null adapter; subclasses
        // run this before their own fields are initialised.
        setAdapter();

        wheelView.setViewAdapter(adapter);
        wheelView.setmSelectionDividerHeight(2);
        // A black strip one pixel high and 150 pixels wide, used as the selection divider.
        Bitmap bitmap = Bitmap.createBitmap(150, 1 , Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        wheelView.setSelectionDivider(new BitmapDrawable(getResources(), bitmap));

        wheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                if (listener != null)
                    listener.onChanged(getSelectedItem());
            }
        });
    }

    /**
     * Must assign adapter; it is called from the constructor.
     */
    protected abstract void setAdapter();


    public void clearItems(){
        adapter.clear();
        wheelView.invalidateItemsLayout(true);
    }

    public void addItem(T item){
        adapter.add(item);
    }

    public void addAll(ArrayList<T> items){
        adapter.addAll(items);
        wheelView.invalidateItemsLayout(true);
    }

    public T getSelectedItem(){
        return (T) adapter.getByIndex(wheelView.getCurrentItem());
    }

    /**
     * Compares items with equals and keeps the last matching index; with no match, the wheel moves
     * to index 0.
     */
    public void setSelectedItem(T item){
        int chosen = 0;
        for (int i = 0;i<adapter.getItemsCount();i++){
            if (adapter.getByIndex(i).equals(item)){
                chosen = i;
            }
        }
        wheelView.setCurrentItem(chosen);
    }

    public T getItem(int position){
        return (T) adapter.getByIndex(position);
    }

    public int count(){
        return adapter.getItemsCount();
    }
    public void setVisibleItems(int count){wheelView.setVisibleItems(count);}
    /**
     * An index of -1 is ignored, leaving the current selection unchanged.
     */
    public void setCurrentItem(int index){
        if(index==-1) return;
        wheelView.setCurrentItem(index);
    }

}
