/*
 * Extends ListView with touch handling for reordering and removing rows. On ACTION_DOWN,
 * onInterceptTouchEvent checks whether the touch hits a row's remove view or its drag handle; if
 * it does, it claims the gesture, and onTouchEvent finishes it. mRemovePosition, and mDragStart
 * with mDragCurrent, hold the gesture in progress. At most one of these gestures is set at a time,
 * and it is cleared when the gesture ends. Other touches fall through to normal ListView scrolling
 * and clicks.
 */
package com.alvovan.lib.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import it.alvovan.creator.R;

/**
 * A list whose rows can be reordered and removed. With dragging enabled, a row taken by its
 * drag_handle follows the finger: each time it passes a neighbour the DragListener hears of that
 * one step (from, to), and on release the DropListener hears of the whole move. A tap on a row's
 * click_remove view asks the RemoveListener to remove that row.
 */
public class DragSortListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * Dragging is on unless it is turned off; removal is on whenever a RemoveListener is set.
     */
    private boolean mDragEnabled = true;
    private DragListener mDragListener;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private int mDragStart = INVALID_POSITION;
    private int mDragCurrent = INVALID_POSITION;
    private int mRemovePosition = INVALID_POSITION;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    public void setDragListener(DragListener dragListener) {
        mDragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        mRemoveListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Every new gesture starts from a clean state, so a gesture that never reached
            // onTouchEvent leaves nothing behind.
            mDragStart = mDragCurrent = mRemovePosition = INVALID_POSITION;
            if (position != INVALID_POSITION) {
                // Remove is checked before drag, so a touch that hits both views removes the row.
                // Returning true takes the rest of the gesture away from the list and its
                // children.
                if (mRemoveListener != null && hits(position, R.id.click_remove, ev)) {
                    mRemovePosition = position;
                    return true;
                }
                if (mDragEnabled && hits(position, R.id.drag_handle, ev)) {
                    mDragStart = mDragCurrent = position;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRemovePosition != INVALID_POSITION) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                int position = mRemovePosition;
                mRemovePosition = INVALID_POSITION;
                // Fires on release wherever the finger ends. The position is cleared before the
                // call, so the listener sees no gesture in progress.
                mRemoveListener.remove(position);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mRemovePosition = INVALID_POSITION;
            }
            return true;
        }
        if (mDragStart == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Walks one row at a time toward the row under the finger: moving from row 2 to
                // row 5 gives drag(2,3), drag(3,4), drag(4,5). When the finger is over no row, the
                // position stays where it is.
                while (target != INVALID_POSITION && target != mDragCurrent) {
                    int next = mDragCurrent + (target > mDragCurrent ? 1 : -1);
                    if (mDragListener != null) {
                        mDragListener.drag(mDragCurrent, next);
                    }
                    mDragCurrent = next;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDropListener != null) {
                    // Reports the whole move, for example drop(2,5); a drag that never moved gives
                    // drop(2,2). A cancelled drag is still reported.
                    mDropListener.drop(mDragStart, mDragCurrent);
                }
                mDragStart = mDragCurrent = INVALID_POSITION;
                break;
        }
        return true;
    }

    /**
     * Whether the touch falls on the visible view with the given id inside the row at position.
     */
    private boolean hits(int position, int viewId, MotionEvent ev) {
        // Child views cover only the visible rows, so the adapter position is shifted by the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        View target = row == null ? null : row.findViewById(viewId);
        if (target == null || target.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        target.getHitRect(rect);
        View parent = (View) target.getParent();
        // getHitRect is relative to the view's parent. Adding each ancestor's offset up to the
        // list puts the rect in the list's coordinates, which the event's x and y also use.
        while (parent != null && parent != this) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }
}
