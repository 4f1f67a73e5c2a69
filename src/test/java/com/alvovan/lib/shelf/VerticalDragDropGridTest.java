package com.alvovan.lib.shelf;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalDragDropGridTest {

    /** Four cells in three columns; the last one stays in place, like the creator's "add photo". */
    private static class Cells implements DragDropGridAdapter {
        final List<String> names = new ArrayList<>(Arrays.asList("a", "b", "c", "add"));

        public int itemCount() { return names.size(); }
        public View view(int position, View.OnLongClickListener listener) {
            View cell = new View(RuntimeEnvironment.getApplication());
            cell.setTag(names.get(position));
            cell.setOnLongClickListener(listener);
            return cell;
        }
        public int rowCount() { return 2; }
        public int columnCount() { return 3; }
        public boolean shouldMoveItemAtIndex(int index) { return index < 3; }
        public void setItemPosition(int oldPosition, int newPosition) {
            names.add(newPosition, names.remove(oldPosition));
        }
    }

    @Test
    public void aCellHeldAndDraggedLandsWhereItIsDropped() {
        VerticalDragDropGrid scroll = new VerticalDragDropGrid(RuntimeEnvironment.getApplication());
        Cells cells = new Cells();
        scroll.setAdapter(cells);
        layOut(scroll);
        DragDropGrid grid = scroll.grid;
        View a = grid.getChildren().get(0);

        // cells are 100 x 75 (4:3); hold "a", drag it onto the third column, and onto "add" (which stays)
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 37, 0));
        a.performLongClick();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 110, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 250, 37, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 250, 37, 0));

        assertEquals(Arrays.asList("b", "c", "a", "add"), cells.names);
        List<Object> shown = new ArrayList<>();
        for (View cell : grid.getChildren()) shown.add(cell.getTag());
        assertEquals(cells.names, shown);
        layOut(scroll);
        assertEquals(200, a.getLeft());
    }

    @Test
    public void aTapOnACellGoesToTheClickListenerWithThatCell() {
        VerticalDragDropGrid scroll = new VerticalDragDropGrid(RuntimeEnvironment.getApplication());
        scroll.setAdapter(new Cells());
        List<Object> tapped = new ArrayList<>();
        scroll.setClickListener(cell -> tapped.add(cell.getTag()));
        layOut(scroll);

        // the second cell, then the empty place beside "add" in the second row
        for (float[] at : new float[][]{{150, 37}, {250, 110}}) {
            long t = SystemClock.uptimeMillis();
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
        assertEquals(Arrays.asList("b"), tapped);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
    }
}
