/*
 * RecyclerView that paints a shelf image behind each row of its grid and then draws the items. The
 * constructor picks a large-screen or phone shelf drawable by screen size and scales it once. The
 * width is 90% of the display, and the height is halved in portrait. dispatchDraw estimates the
 * row count from the attached children and stacks the scaled bitmap from the first child's top,
 * one child height apart.
 */
package it.alvovan.market.others;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.views.gamegrid.GridViewType;

import it.alvovan.market.R;

/**
 * The 'shelf' that keeps all the elements of the grid view
 */

public class NewBookCaseView extends RecyclerView {

    private int mShelfWidth;
    private int mShelfHeight;
    private Bitmap mShelfBackground;
    private Context mContext;
    /**
     * Scaled bitmap that is actually drawn. setBackground builds it from mShelfBackground, so
     * setBitmaps must run first.
     */
    private Bitmap background;


    public NewBookCaseView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        setBitmaps();
        setBackground();
        setUiIssues();
    }

    private void setUiIssues() {
        setClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void setBitmaps() {
        if(isScreenLarge()) {
            mShelfBackground = ImageUtils.decodeResource(mContext.getResources(), R.drawable.ic_shelf);
        }
        else {
            mShelfBackground = ImageUtils.decodeResource(mContext.getResources(), R.drawable.ic_shelf_phone);
        }
    }

    public void setBackground() {

        Point size = DisplayUitls.getDisplaySize(mContext);

        // A display 1080 px wide gives a 972 px shelf. A 300 px tall shelf drawable becomes 150 px
        // in portrait.
        mShelfWidth = (int) (0.90 * size.x);
        mShelfHeight = mShelfBackground.getHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // cut in mid in case of portrait mode
            mShelfHeight /= 2;
        }

        background = Bitmap.createScaledBitmap(mShelfBackground, mShelfWidth, mShelfHeight, false);
    }

    /**
     * Estimates columns as view width divided by the first child's measured width, using integer
     * division (1000 / 240 = 4).
     */
    private int getNumColumnsCompat() {
        int numColumns = 0;
        int childCount = getChildCount();

        if (childCount > 0) {
            final View firstView = getChildAt(0);
            final int columnWidth = firstView.getMeasuredWidth();
            if (columnWidth > 0)
                numColumns = getWidth() / columnWidth;
        }

        // Returning -1 instead of 0 avoids a division by zero in getNumRows. With no children, 0 /
        // -1 still gives 0 rows.
        if (numColumns <= 0) {
            numColumns = -1;
        }

        return numColumns;
    }

    private int getNumRows() {

        int childCount = getChildCount();

        if (childCount > 0) {
            RecyclerView.Adapter adapter = getAdapter();
            // An empty-screen item at position 0 means no shelves are drawn.
            int viewType = adapter.getItemViewType(0);
            final GridViewType gridViewType = GridViewType.fromId(viewType);
            if (gridViewType == GridViewType.EMPTY_SCREEN) {
                return 0;
            }
        }

        // Counts only attached children: 10 children in 4 columns gives ceil(2.5) = 3 rows.
        return (int) Math.ceil((float) childCount / getNumColumnsCompat());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int childCount = getChildCount();
        int top = childCount > 0?getChildAt(0).getTop():0;
        int columnHeight = childCount > 0?getChildAt(0).getBottom() - getChildAt(0).getTop():0;
        int rows = getNumRows();

        // Draw each row.
        for(int i = 0; i < rows; i++) {
            canvas.drawBitmap(background, 0, top + columnHeight * i, null);
        }

        // Shelves are drawn before super so the items paint over them.
        super.dispatchDraw(canvas);
    }


    // helper functions
    private  boolean isScreenLarge() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        // Keeps only the screen-size bits of the layout flags.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        return (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }
}
