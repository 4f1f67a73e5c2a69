package it.alvovan.market.adapters;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a mostly sideways drag keep its gesture inside a vertically scrolling parent. It always
 * returns false, so the view still handles every event itself.
 */
public class ContentRowTouchListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    private boolean scrollFlag;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!scrollFlag) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Claims the gesture once the finger has moved over 20 px sideways and under
                    // 20 px up or down from the down point (dx 25 and dy 10 qualify). Later moves
                    // are ignored until ACTION_UP or ACTION_CANCEL.
                    if (Math.abs(event.getY() - downY) < 20 && Math.abs(event.getX() - downX) > 20) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollFlag = true;
                    }
                    break;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scrollFlag = false;
        }

        return false;
    }

}
