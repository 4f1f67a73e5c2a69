/*
 * A vertical LinearLayout drawn as a rounded balloon with a coloured header strip and a downward
 * pointer, holding a header element followed by menu item elements. measureDimensions adds up the
 * header, pointer and item heights, overrides the measured size and rebuilds the pointer paths,
 * while every colour setter rebuilds the paints. show positions the menu through FrameLayout
 * margins so that the pointer tip lands on the given point, then grows the menu upward with an
 * animation. A finger release is mapped to an item by adding item heights below the header; that
 * item's click is posted and the menu collapses.
 */
package com.alvovan.lib.views.popovers.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.utils.AppUtils;

import java.util.ArrayList;

public class PopoverMenu extends LinearLayout {
    /**
     * Sizes handed to PopoverElement, which applies them in sp to its TextView. The header's
     * measuring paint doubles its size.
     */
    protected final int HEADER_TEXT_SIZE = 15;
    protected final int ITEM_TEXT_SIZE = 19;
    /**
     * Holds item elements only, in the order they were added. The header is a child view but is
     * not in this list. Touch handling and separator drawing walk the list in this order, starting
     * from the header's bottom edge and moving down.
     */
    protected ArrayList<PopoverElement> mMenus;
    protected PopoverElement mHeader;
    /**
     * Pixel size of one dp, read from resources. It is the unit for stroke widths and offsets.
     */
    protected int dp;
    protected int mHeaderBackgroundColor;
    protected int mBackgroundColor;
    protected int mBorderColor;
    protected int mTextColor;
    protected int mHeaderTextColor;
    protected int mBorderShadowColor;
    protected int mMeasuredHeight;
    /**
     * Menu width. It is 300 until show replaces it with the header's measured width.
     */
    protected int mMeasuredWidth = 300;
    protected int mPointerLength;
    protected Paint mPaint;
    protected Paint mPaintBg;
    protected Paint mPaintHBg;
    protected Paint mPaintHBgLight;
    protected Paint mPaintShadow;
    protected Paint mPaintBorder;
    protected int borderRadius = 15;
    /**
     * Set by measureDimensions and reset to zero when a collapse ends. show waits while it is
     * zero.
     */
    private int mHeaderHeight;
    private PopoverType type;

    public PopoverMenu(Context context) {
        super(context);
        initialize();
    }

    public PopoverMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PopoverMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }


    protected void initialize() {
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        // The header is created before mMenus, so it becomes the first child without counting as
        // an item.
        initHeader();
        mMenus = new ArrayList<>(1);
        mPaint = new Paint();
        mPointerLength = getResources().getDimensionPixelSize(R.dimen.pointer_length);
        // dp is read before the colour setters because each setter rebuilds the paints, and their
        // stroke widths depend on dp.
        dp = getResources().getDimensionPixelSize(R.dimen.single_dp);


        setBackgroundPaintColor(Color.rgb(186, 237, 254));
        setHeaderBackgroundColor(Color.rgb(66, 201, 246));
        setHeaderTextColor(Color.rgb(0, 78, 103));
        setTextColor(Color.rgb(0, 78, 103));
        setBorderColor(Color.WHITE);
        setBorderShadowColor(Color.argb(150, 129, 181, 197));
        setupPaints();
    }

    private void initHeader() {
        mHeader = new PopoverElement(getContext(), HEADER_TEXT_SIZE, Typeface.createFromAsset(getContext().getAssets(), AppUtils.getPopoverMenuFontName(getContext())), MenuType.HEADER_MENU_ITEM);
        mHeader.setTag("Header");
        addMenuView(mHeader);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so views beneath the menu receive none. Only a finger release
        // picks an item.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;//don't touch bellow
        }
        int yCor = (int) event.getY();
        int prevHeight = mHeaderHeight;
        if (yCor < mHeaderHeight) {
            //header was touched, nothing to click
            return true;
        }
        // Each item spans from the running total to that total plus its height. Example: a header
        // of 60 and two items of 80 give spans of 60 to 140 and 140 to 220, so y 100 picks the
        // first item; y 140 falls in both and the first wins.
        for (PopoverElement menu : mMenus) {
            if (yCor >= prevHeight && yCor <= prevHeight + menu.measureHeight()) {
                final PopoverElement element = menu;
                final PopoverMenu parent = this;
                // The click is posted so the listener runs after this event is handled, while the
                // collapse starts at once.
                post(() -> element.click(parent));
                animateViewCollapse();
                return true;
            }
            prevHeight = (int) (prevHeight + menu.measureHeight());

        }
        return true;
    }

    public void setBackgroundPaintColor(int color) {
        mBackgroundColor = color;
        setupPaints();
    }

    public void setHeaderBackgroundColor(int color) {
        mHeaderBackgroundColor = color;
        setupPaints();
    }

    public void setHeaderTextColor(int color) {
        mHeaderTextColor = color;
        setupPaints();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        setupPaints();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        setupPaints();
    }

    public void setBorderShadowColor(int color) {
        mBorderShadowColor = color;
        setupPaints();
    }

    public void measureDimensions() {
        // A GONE menu is not measured, so its header height keeps its old value, which is zero
        // after a collapse.
        if (getVisibility() == GONE) {
            return;
        }

        // Example: a header of 60, a pointer of 20 and two items of 80 give a height of 240.
        mMeasuredHeight = mHeaderHeight = (int) mHeader.measureHeight();
        mMeasuredHeight += mPointerLength;

        for (PopoverElement elem : mMenus) {
            // Pushes the menu width into each item, which also stops the item from measuring its
            // own width.
            elem.setMeasuredWidth(mMeasuredWidth);
            mMeasuredHeight += elem.measureHeight();
        }

        // Replaces the LinearLayout's result. The pointer paths are rebuilt because their
        // coordinates depend on the new height.
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        setupPaths();
    }

    /**
     * Used for the header only; the header is laid out as a child but is not added to mMenus.
     */
    private void addMenuView(PopoverElement elem) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elem.measureHeight();

        addView(elem, params);
    }

    public void addMenuItem(String text, OnClickListener listener) {
        addMenuItem(text, MenuType.PLAIN_MENU_ITEM, listener);
    }

    public void addMenuItem(String text, MenuType type, OnClickListener listener) {
        // The typeface is loaded from assets again for each item, using the font name from
        // AppUtils.
        PopoverElement elem = new PopoverElement(getContext(), text, ITEM_TEXT_SIZE, listener, Typeface.createFromAsset(getContext().getAssets(), AppUtils.getPopoverMenuFontName(getContext())), type);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elem.measureHeight();

        addView(elem, params);
        mMenus.add(elem);
    }

    /**
     * Removes the item views and empties the list; the header stays.
     */
    public void clear() {
        for (PopoverElement element : mMenus) {
            removeView(element);
        }
        mMenus.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The LinearLayout measures the children first, then the size is overridden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureDimensions();
    }

    public void setHeaderText(String text) {
        mHeader.setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while animStart is set. show and the start of a collapse set it, and
        // any animation frame clears it.
        if (animStart) {
            return;
        }

        // The body leaves 2 dp at the right and bottom for the shadow, and one pointer length at
        // the bottom for the pointer.
        RectF measuredRect = new RectF(0, 0, mMeasuredWidth - dp * 2, mMeasuredHeight - mPointerLength - dp * 2);
        RectF headerRect = new RectF(0, 0, mMeasuredWidth - dp, mHeaderHeight);


        canvas.drawRoundRect(measuredRect, borderRadius, borderRadius, mPaintBg);
        canvas.drawRoundRect(headerRect, borderRadius, borderRadius, mPaintHBg);
        // The shadow is the body outline shifted 2 dp right and down. It is stroked before the
        // border, so the border covers the overlap.
        RectF shadowRect = new RectF(measuredRect);
        shadowRect.top += dp * 2;
        shadowRect.left += dp * 2;
        shadowRect.bottom += dp * 2;
        shadowRect.right += dp * 2;
        canvas.drawRoundRect(shadowRect, borderRadius, borderRadius, mPaintShadow);
        canvas.drawRoundRect(measuredRect, borderRadius, borderRadius, mPaintBorder);

        // Separators: a 2 dp line at the header's bottom, then a 1 dp line at each item's top
        // edge. The first item's line lies on top of the header's line.
        int startHeight = (int) mHeader.measureHeight();
        canvas.drawLine(dp * 2, startHeight, mMeasuredWidth - dp * 3, startHeight, mPaintHBg);
        for (PopoverElement menu : mMenus) {
            canvas.drawLine(dp * 2, startHeight, mMeasuredWidth - dp * 3, startHeight, mPaintHBgLight);
            startHeight += menu.measureHeight();
        }

        // The pointer is drawn over the body, and super draws the child text views last.
        drawBottomPointer(canvas);

        super.onDraw(canvas);
    }

    /**
     * Rebuilt by setupPaths on every measure pass while the menu is not GONE.
     */
    Path bgpath;
    Path borderpath;
    Path shadowpath;

    private void drawBottomPointer(Canvas canvas) {
        canvas.drawPath(bgpath, mPaintBg);
        canvas.drawPath(borderpath, mPaintBorder);

        canvas.drawPath(shadowpath, mPaintShadow);
    }

    /**
     * Builds the pointer triangle centred at half the width plus xcorrection. Its tip is 2 dp
     * above the bottom, and its base is one pointer length higher.
     */
    private void setupPaths() {
        //path for background shape
        bgpath = new Path();
        // Example: a width of 300, height of 240, pointer of 20, dp of 2 and no correction start
        // the path at (130, 216), reach the tip at (150, 236), then go to (170, 214).
        bgpath.moveTo(mMeasuredWidth / 2 - mPointerLength + xcorrection, mMeasuredHeight - mPointerLength - dp * 2);
        bgpath.lineTo(mMeasuredWidth / 2 + xcorrection, mMeasuredHeight - dp * 2);
        bgpath.lineTo(mMeasuredWidth / 2 + mPointerLength + xcorrection, mMeasuredHeight - mPointerLength - dp * 3);
        bgpath.lineTo(mMeasuredWidth / 2 - mPointerLength + xcorrection, mMeasuredHeight - mPointerLength - dp * 3);
        //end of path for background shape

        //path for border
        borderpath = new Path();
        // The border traces only the two slanted edges, leaving the base open where the pointer
        // joins the body.
        borderpath.moveTo(mMeasuredWidth / 2 - mPointerLength + xcorrection, mMeasuredHeight - mPointerLength - dp * 2);
        borderpath.lineTo(mMeasuredWidth / 2 + xcorrection, mMeasuredHeight - dp * 2);
        borderpath.lineTo(mMeasuredWidth / 2 + mPointerLength + xcorrection, mMeasuredHeight - mPointerLength - dp * 3);
        //end of path for border

        //path for shadow
        shadowpath = new Path();
        // The shadow outline is offset by about one dp along the right slanted edge and under the
        // tip.
        shadowpath.moveTo(mMeasuredWidth / 2 - mPointerLength - dp + xcorrection, mMeasuredHeight - mPointerLength - dp);
        shadowpath.lineTo(mMeasuredWidth / 2 - dp + xcorrection, mMeasuredHeight);
        shadowpath.lineTo(mMeasuredWidth / 2 + dp + xcorrection, mMeasuredHeight);
        shadowpath.lineTo(mMeasuredWidth / 2 + mPointerLength + xcorrection, mMeasuredHeight - mPointerLength + dp);
        shadowpath.lineTo(mMeasuredWidth / 2 + mPointerLength - dp * 2 + xcorrection, mMeasuredHeight - mPointerLength + dp);
        shadowpath.lineTo(mMeasuredWidth / 2 + dp * 2 + xcorrection, mMeasuredHeight - dp);
    }

    /**
     * Called by every colour setter, so all paints are recreated with the current colours and dp.
     */
    private void setupPaints() {
        //paint for Background
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBg.setColor(mBackgroundColor);
        //end paint for Background

        //paint for Bg of header
        mPaintHBg = new Paint();
        mPaintHBg.setAntiAlias(true);
        mPaintHBg.setStrokeWidth(dp * 2);
        mPaintHBg.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintHBg.setColor(mHeaderBackgroundColor);
        //end paint for Bg of header

        //light paint for Bg of header
        mPaintHBgLight = new Paint();
        // Same colour as the header paint with half its stroke width, used for the item
        // separators.
        mPaintHBgLight.setAntiAlias(true);
        mPaintHBgLight.setStrokeWidth(dp);
        mPaintHBgLight.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintHBgLight.setColor(mHeaderBackgroundColor);
        //end paint for Bg of header

        //paint for shadow
        mPaintShadow = new Paint();
        mPaintShadow.setStrokeWidth(dp * 2);
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.STROKE);
        mPaintShadow.setColor(mBorderShadowColor);
        //end paint for shadow

        //paint for border
        mPaintBorder = new Paint();
        mPaintBorder.setStrokeWidth(dp * 2);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setColor(mBorderColor);
        //end paint for border
    }

    /**
     * The type is cleared at once, before the collapse animation finishes.
     */
    public void hide() {
        animateViewCollapse();
        setType(null);
    }

    public void hideInstantly() {
        // Undoes the height of 1 that the animations put into the layout params.
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        requestLayout();
        setVisibility(GONE);
        setType(null);
    }

    private boolean animStart;

    public void show(final int x, final int y, final PopoverType type) {
        // Delay the first show to allow size to be computed
        if (mHeaderHeight == 0) {
            setVisibility(View.INVISIBLE);
            final PopoverMenu _this = this;
            postDelayed(() -> _this.show(x, y, type), 50);
            return;
        }

        // The menu takes the header's width, which is the text width plus 20 dp.
        this.mMeasuredWidth = (int) mHeader.measureWidth();

        this.animStart = true;
        this.x = x;
        this.y = y;

        // The parent must lay this view out with FrameLayout params.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // The left margin centres the menu on x, and the top margin puts the bottom edge, where
        // the pointer tip sits, at y.
        layoutParams.setMargins(x - mMeasuredWidth / 2, y - mMeasuredHeight, (mMeasuredWidth / 2) + x, y);
        requestLayout();

        // Stays transparent until the first expand frame.
        setAlpha(0);
        setVisibility(View.VISIBLE);

        // Runs after the layout request, when the measured height is current.
        post(() -> {
            layoutParams.setMargins(x - mMeasuredWidth / 2, y - mMeasuredHeight, (mMeasuredWidth / 2) + x, y);
            xcorrection = 0;
            // When the menu would leave the display, it is centred on the display and xcorrection
            // moves the pointer so its tip stays at x. Example: with a display of 1080, width of
            // 300 and x of 100, the left margin of -50 becomes 390 and xcorrection becomes -440,
            // so the pointer sits at 390 + 150 - 440 = 100.
            if (layoutParams.leftMargin < 0) {
                xcorrection = layoutParams.leftMargin - (getDisplayWidth() - mMeasuredWidth) / 2;
                layoutParams.leftMargin = (getDisplayWidth() - mMeasuredWidth) / 2;
            }
            // Example: x 1000 gives a left margin of 850 and a right edge at 1150. The margin
            // becomes 390 and xcorrection becomes 1150 - 1080 + 390 = 460, which puts the pointer
            // at 1000.
            if (layoutParams.leftMargin + mMeasuredWidth > getDisplayWidth()) {
                xcorrection = layoutParams.leftMargin + mMeasuredWidth - getDisplayWidth() + (getDisplayWidth() - mMeasuredWidth) / 2;
                layoutParams.leftMargin = (getDisplayWidth() - mMeasuredWidth) / 2;
            }
            // The layout request reaches this menu and triggers a measure pass, which rebuilds the
            // pointer paths with the new xcorrection.
            mHeader.requestLayout();
            postAnimateViewExpand();
        });
        setType(type);
    }

    /**
     * xcorrection is the pointer's horizontal shift from the menu's centre, read by setupPaths.
     */
    int x, y, xcorrection;

    public void show(int x, int y) {
        show(x, y, null);
    }

    public PopoverType getType() {
        return type;
    }

    public void setType(PopoverType type) {
        this.type = type;
    }

    /**
     * Posted so the expansion begins after the layout queued in show.
     */
    private void postAnimateViewExpand() {
        final PopoverMenu _this = this;
        post(() -> _this.animateViewExpand());
    }

    /**
     * Width of the default display in pixels, used to keep the menu on screen.
     */
    private int getDisplayWidth() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }


    private void changeVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(visibility);
        }
    }

    /**
     * Animation length in milliseconds.
     */
    private static final int ANIM_DURATION = 300;

    private void animateViewExpand() {

        // The target is the height from the latest measure pass: header, pointer and items.
        final int targetHeight = getMeasuredHeight();

        final int origx = getLeft();
        final int origy = getTop();

        getLayoutParams().height = 1;
        final PopoverMenu menu = this;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame keeps the bottom edge in place and moves the top edge up. Example: a
                // target of 240 at time 0.5 gives a height of 120 and a top 120 px below the
                // original top.
                final int newHeight = interpolatedTime == 1 ? targetHeight : (int) (targetHeight * interpolatedTime);
                // The first frame makes the menu opaque, and clearing animStart lets onDraw paint.
                if (PopoverMenu.this.getAlpha() == 0.0f) {
                    PopoverMenu.this.setAlpha(1.0f);
                }
                animStart = false;
                menu.layout(origx, origy + targetHeight - newHeight, mMeasuredWidth + origx, origy + targetHeight);
                // Past 0.9 the animation is cleared and normal layout resumes. measureDimensions
                // restores the full size even though the layout params still hold a height of 1.
                if (interpolatedTime > 0.9) {
                    clearAnimation();
                    requestLayout();
                    mHeader.clearAnimation();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(ANIM_DURATION);
        a.setFillAfter(true);

        startAnimation(a);
    }

    private void animateViewCollapse() {
        final int targetHeight = getMeasuredHeight();

        final int origx = getLeft();
        final int origy = getTop();

        getLayoutParams().height = 1;
        final PopoverMenu menu = this;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // As time passes, the top edge moves down toward the fixed bottom, shrinking the
                // visible height.
                final int newHeight = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int) (targetHeight - targetHeight * interpolatedTime);
                animStart = false;
                menu.layout(origx, origy + targetHeight - newHeight, mMeasuredWidth + origx, origy + targetHeight);
                // Past 0.8 the menu goes GONE. Zeroing mHeaderHeight makes the next show wait for
                // a new measure pass.
                if (interpolatedTime > 0.8) {
                    setVisibility(GONE);
                    clearAnimation();
                    requestLayout();
                    mHeaderHeight = 0;
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(ANIM_DURATION);
        a.setFillAfter(true);

        startAnimation(a);
        // Set after the animation starts, so drawing stays off until a collapse frame clears it.
        animStart = true;
    }

    /**
     * INVISIBLE, as during a deferred show, counts as not visible.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
