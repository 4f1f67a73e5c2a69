package com.alvovan.lib.newdrawing.shapes.drawers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.AppUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.views.popovers.PopoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java8.util.stream.IntStreams;

public class TooltipDrawer extends RelativeLayout implements Drawer {

    /**
     * Gap in pixels between the anchor and the popover or its arrow.
     */
    private static final int DEFAULT_MARGIN = 10;
    /**
     * These are bit flags; PopoverArrowDirectionAny is 1 | 2 | 4 | 8.
     */
    public static final int PopoverArrowDirectionUp = 1;
    public static final int PopoverArrowDirectionDown = 2;
    public static final int PopoverArrowDirectionLeft = 4;
    public static final int PopoverArrowDirectionRight = 8;
    public static final int PopoverArrowDirectionAny = 15;
    private static final String TAG = "TooltipDrawer";
    public static int defaultPopoverArrowUpDrawable = R.drawable.icon_popover_arrow_up;
    public static int defaultPopoverArrowDownDrawable = R.drawable.icon_popover_arrow_down;
    public static int defaultPopoverArrowLeftDrawable = R.drawable.icon_popover_arrow_left;
    public static int defaultPopoverArrowRightDrawable = R.drawable.icon_popover_arrow_right;

    private int popoverArrowUpDrawable;
    private int popoverArrowDownDrawable;
    private int popoverArrowLeftDrawable;
    private int popoverArrowRightDrawable;

    /**
     * The animation's pivot X.
     */
    @SuppressWarnings("FieldCanBeLocal")
    float pivotX = 0.5f;

    /**
     * The animation's pivot Y.
     */
    @SuppressWarnings("FieldCanBeLocal")
    float pivotY = 0.5f;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    int mtoolTipDist = 40;

    /**
     * The rect of the layout the popover is shown in.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Rect popoverLayoutRect;
    private Map<Integer, Rect> possibleRects;

    /**
     * The content size for view.
     */
    private Point contentSizeForViewInPopover = new Point(0, 0);
    /**
     * The real content size, with paddings
     */
    private Point realContentSize = new Point(0, 0);
    private ShapeState shape;

    private View view;
    private TextView textView;

    /**
     * The popover view.
     */
    RelativeLayout popoverView;

    public TooltipDrawer(Context context, AttributeSet attrs) {
        this(context, (ShapeState) null);
    }

    public TooltipDrawer(Context context, ShapeState shape) {
        super(context);
        this.shape = shape;
        // Inflated without a root, so it is attached only when initPopoverView puts it inside
        // popoverView.
        view = inflate(context, R.layout.tooltip_popover_layout, null);
        initPopoverView(view);
        textView = ((TextView) popoverView.findViewById(R.id.tooltip_text_view));
        textView.setText(shape.getShape().getTooltipText());
        // Initial measurement caps the width at 320dp with unbounded height.
        // setContentSizeForViewInPopover then adds the popover padding.
        view.measure(MeasureSpec.makeMeasureSpec((int) AppUtils.convertDpToPixel(320), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setContentSizeForViewInPopover(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public ShapeState getShape() {
        return shape;
    }

    @Override
    public void removeAllViews() {
        // Overridden to detach this drawer from its parent rather than to clear its children. It
        // does nothing when the parent is not a ViewGroup.
        if (this.getParent() instanceof ViewGroup) {
            ((ViewGroup) (this.getParent())).removeView(this);
        }
    }


    @Override
    public void addAllViews(ViewGroup viewGroup) {
        showPopoverFromRectInViewGroup(viewGroup);
    }

    @Override
    public void bringAdditionToFront() {
        bringToFront();
    }

    @Override
    public void bringTopToFront() {
        //DO NOTHING
    }

    @Override
    public void bringSpotToFront() {
//DO NOTHING
    }

    @Override
    public void finilize() {
//DO NOTHING
    }

    /**
     * Gets the global display rectangle of the specified view.
     *
     * @param v The view to measure.
     * @return The global display rectangle.
     */
    public static Rect getFrameForView(View v, int marginY, int marginX) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Margins are applied only when both are non-negative. For example, marginY 5 with marginX
        // -1 offsets neither.
        if (marginY >= 0 && marginX >= 0) {
            return new Rect(location[0] + marginX, location[1] + marginY,
                    location[0] + v.getWidth() + marginX, location[1] + v.getHeight() + marginY);
        }
        return new Rect(location[0], location[1], location[0] + v.getWidth(),
                location[1] + v.getHeight());
    }

    /**
     * Initializes the popover view.
     *
     * @param popoverContentView The view to be displayed on the popover view.
     */
    private void initPopoverView(View popoverContentView) {
        Drawable bkg = getResources().getDrawable(R.drawable.tooltip_bg).mutate();
        // Only ShapeDrawable and GradientDrawable backgrounds are tinted with the shape colour;
        // other drawable types are used unchanged.
        if(bkg instanceof ShapeDrawable){
            ((ShapeDrawable)bkg).getPaint().setColor(shape.getColor());
        }else if(bkg instanceof GradientDrawable){
            ((GradientDrawable) bkg).setColor(shape.getColor());
        }

        // Arrow images come from PopoverView's defaults, not from this class's static fields.
        this.popoverArrowUpDrawable = PopoverView.defaultPopoverArrowUpDrawable;
        this.popoverArrowDownDrawable = PopoverView.defaultPopoverArrowDownDrawable;
        this.popoverArrowLeftDrawable = PopoverView.defaultPopoverArrowLeftDrawable;
        this.popoverArrowRightDrawable = PopoverView.defaultPopoverArrowRightDrawable;

        popoverView = new RelativeLayout(getContext());
        popoverView.setBackgroundDrawable(bkg);
        popoverView.addView(popoverContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Adds the popover view on a given rect.
     *
     * @param rect The rect to display the popover on.
     */
    private void addPopoverInRect(Rect rect) {
        // Rect coordinates become margins inside this layout.
        LayoutParams params = new LayoutParams(rect.width(), rect.height());
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        this.addView(popoverView, params);
    }

    /**
     * Adds the arrow view on the correct location according to the given rectangles.
     *
     * @param anchorRect  The current rect.
     * @param direction   The arrow direction.
     * @param popoverRect The popover rect.
     */
    @SuppressWarnings("deprecation")
    private void addArrow(Rect anchorRect, Integer direction, Rect popoverRect) {

        ImageView arrow = new ImageView(getContext());

        int x = 0, y = 0, width = 0, height = 0;
        Drawable arrowDrawable = null;

        // Unboxes direction. If it matches none of the four, the arrow has no drawable and zero
        // size.
        if (direction == PopoverArrowDirectionUp) {
            Bitmap bitmap = ImageUtils.decodeResource(getResources(), this.popoverArrowUpDrawable);
            bitmap = changeBitmapColor(bitmap, shape.getColor());
            arrowDrawable = new BitmapDrawable(getResources(), bitmap);
            width = arrowDrawable.getIntrinsicWidth();
            height = arrowDrawable.getIntrinsicHeight();
            x = (int) (anchorRect.centerX() - width / 2 - popoverLayoutRect.left);
            // The arrow's bottom ends at anchor.bottom + DEFAULT_MARGIN, which is where
            // getRectForArrowUp puts the popover's top.
            y = anchorRect.bottom - popoverLayoutRect.top - height + DEFAULT_MARGIN;
        } else if (direction == PopoverArrowDirectionDown) {
            Bitmap bitmap = ImageUtils.decodeResource(getResources(), this.popoverArrowDownDrawable);
            bitmap = changeBitmapColor(bitmap, shape.getColor());
            arrowDrawable = new BitmapDrawable(getResources(), bitmap);
            width = arrowDrawable.getIntrinsicWidth();
            height = arrowDrawable.getIntrinsicHeight();
            x = (int) (anchorRect.centerX() - width / 2 - popoverLayoutRect.left);
            // The arrow's top starts at anchor.top - DEFAULT_MARGIN, which is the popover's bottom
            // edge from getRectForArrowDown.
            y = (anchorRect.top - popoverLayoutRect.top) - DEFAULT_MARGIN;
        } else if (direction == PopoverArrowDirectionLeft) {
            Bitmap bitmap = ImageUtils.decodeResource(getResources(), this.popoverArrowLeftDrawable);
            bitmap = changeBitmapColor(bitmap, shape.getColor());
            arrowDrawable = new BitmapDrawable(getResources(), bitmap);
            width = arrowDrawable.getIntrinsicWidth();
            height = arrowDrawable.getIntrinsicHeight();
            // popoverRect is already in layout coordinates, so no popoverLayoutRect offset is
            // subtracted for the horizontal arrows.
            x = (int) (popoverRect.left - width);
            y = (int) (anchorRect.centerY() - height / 2 - popoverLayoutRect.top);
        } else if (direction == PopoverArrowDirectionRight) {
            Bitmap bitmap = ImageUtils.decodeResource(getResources(), this.popoverArrowRightDrawable);
            bitmap = changeBitmapColor(bitmap, shape.getColor());
            arrowDrawable = new BitmapDrawable(getResources(), bitmap);
            width = arrowDrawable.getIntrinsicWidth();
            height = arrowDrawable.getIntrinsicHeight();
            x = (int) (popoverRect.right);
            y = (int) (anchorRect.centerY() - height / 2 - popoverLayoutRect.top);
        }

        arrow.setImageDrawable(arrowDrawable);
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        // The ScaleAnimation constructors used for showing and dismissing take these as absolute
        // pixel positions, so both animations pivot on the arrow's top-left corner. addArrow must
        // therefore run before either animation is built; until then the pivot stays at half a
        // pixel.
        this.pivotX = x;
        this.pivotY = y;

        this.addView(arrow, params);
    }

    /**
     * Gets the best rect for popover with up arrow.
     * Check how to fit the popover best into the view with an arrow in the top side of the popover rect.
     *
     * @param anchorRect The anchor rect.
     * @return The best rect for popover with passed view size (view will be enlarge if possible to fit the space).
     */
    private Rect getRectForArrowUp(Rect anchorRect) {
        int width = 0;
        if (popoverLayoutRect.width() >= 0) {
            width = popoverLayoutRect.width();
        }
        int height = 0;
        // This is the room below the anchor. For example, layout height 1000, anchor bottom 400
        // and top 0 give 1000 - 410 = 590.
        if (popoverLayoutRect.height() - (anchorRect.bottom + DEFAULT_MARGIN - popoverLayoutRect.top) >= 0) {
            height = popoverLayoutRect.height() - (anchorRect.bottom + DEFAULT_MARGIN - popoverLayoutRect.top);
        }

        if (realContentSize.x > 0 && realContentSize.x < width) {
            width = realContentSize.x;
        }
        int contentHeight = getContentY(width);
        if (contentHeight > 0 && contentHeight < height) {
            height = contentHeight;
        }

        int x = 0;
        // Centres the popover on the anchor, then clamps it inside the layout. For example, layout
        // width 800 and width 300 with anchor centre 750 give x 600, clamped to 500; an anchor
        // centre of 100 gives -50, clamped to 0.
        x = (anchorRect.centerX() - popoverLayoutRect.left - width / 2);
        if (x >= 0) {
            if (x + width > popoverLayoutRect.width()) {
                x = popoverLayoutRect.width() - width;
            }
        } else {
            x = 0;
        }

        // Puts the popover's top edge DEFAULT_MARGIN below the anchor's bottom.
        int y = (anchorRect.bottom + DEFAULT_MARGIN - popoverLayoutRect.top);
        Rect rect = new Rect(x, y, x + width, y + height);

        return rect;
    }

    /**
     * Gets the best rect for popover with down arrow.
     * Check how to fit the popover best into the view with an arrow in the bottom side of the popover rect.
     *
     * @param anchorRect The anchor rect.
     * @return The best rect for popover with passed view size (view will be enlarge if possible to fit the space).
     */
    private Rect getRectForArrowDown(Rect anchorRect) {
        int width = 0;
        if (popoverLayoutRect.width() >= 0) {
            width = popoverLayoutRect.width();
        }
        int height = 0;
        if (anchorRect.top - DEFAULT_MARGIN - popoverLayoutRect.top >= 0) {
            height = anchorRect.top - DEFAULT_MARGIN - popoverLayoutRect.top;
        }

        if (realContentSize.x > 0 && realContentSize.x < width) {
            width = realContentSize.x;
        }
        int contentY = getContentY(width);
        if (contentY > 0 && contentY < height) {
            height = contentY;
        }

        int x = 0;
        x = (anchorRect.centerX() - popoverLayoutRect.left - width / 2);
        if (x >= 0) {
            if (x + width > popoverLayoutRect.width()) {
                x = popoverLayoutRect.width() - width;
            }
        } else {
            x = 0;
        }
        // Puts the popover's bottom edge DEFAULT_MARGIN above the anchor's top.
        int y = (anchorRect.top - DEFAULT_MARGIN - popoverLayoutRect.top - height);
        Rect rect = new Rect(x, y, x + width, y + height);

        return rect;
    }

    /**
     * Gets the best rect for popover with right arrow.
     * Check how to fit the popover best into the view with an arrow in the right side of the popover rect.
     *
     * @param anchorRect The anchor rect.
     * @return The best rect for popover with passed view size (view will be enlarge if possible to fit the space).
     */
    private Rect getRectForArrowRight(Rect anchorRect) {
        int width = 0;
        // This is the room left of the anchor; the margin is subtracted when x is computed.
        if (anchorRect.left - popoverLayoutRect.left >= 0) {
            width = anchorRect.left - popoverLayoutRect.left;
        }

        int height = 0;
        if (popoverLayoutRect.height() >= 0) {
            height = popoverLayoutRect.height();
        }

        if (realContentSize.x > 0 && realContentSize.x < width) {
            width = realContentSize.x;
        }

        int contentY = getContentY(width);
        if (contentY > 0 && contentY < height) {
            height = contentY;
        }

        int x = (anchorRect.left - DEFAULT_MARGIN - popoverLayoutRect.left - width);
        int y = 0;
        y = (anchorRect.centerY() - popoverLayoutRect.top - height / 2);
        if (y >= 0) {
            if (y + height > popoverLayoutRect.height()) {
                y = popoverLayoutRect.height() - height;
            }
        } else {
            y = 0;
        }
        // The right edge is anchor.left - 2 * DEFAULT_MARGIN. For example, anchor.left 500 and
        // width 300 give x 190 and right 480, and the right arrow is drawn from x 480.
        Rect rect = new Rect(x, y, x + width - DEFAULT_MARGIN, y + height);

        return rect;
    }

    /**
     * Gets the best rect for popover with left arrow.
     * Check how to fit the popover best into the view with an arrow in the left side of the popover rect.
     *
     * @param anchorRect The anchor rect.
     * @return The best rect for popover with passed view size (view will be enlarge if possible to fit the space).
     */
    private Rect getRectForArrowLeft(Rect anchorRect) {
        int width = 0;
        // A left-arrow popover may use at most half of the layout width.
        if (popoverLayoutRect.width() / 2 >= 0) {
            width = popoverLayoutRect.width() / 2;
        }
        int height = 0;
        if (popoverLayoutRect.height() >= 0) {
            height = popoverLayoutRect.height();
        }

        if (realContentSize.x > 0 && realContentSize.x < width) {
            width = realContentSize.x;
        }
        int contentY = getContentY(width);
        if (contentY > 0 && contentY < height) {
            height = contentY;
        }

        int x = (anchorRect.right - popoverLayoutRect.left);
        int y = 0;
        y = (anchorRect.centerY() - popoverLayoutRect.top - height / 2);
        if (y >= 0) {
            if (y + height > popoverLayoutRect.height()) {
                y = popoverLayoutRect.height() - height;
            }
        } else {
            y = 0;
        }

        // The margin is taken from the left side only, so the popover spans anchor.right + 10 to
        // anchor.right + width.
        Rect rect = new Rect(x + DEFAULT_MARGIN, y, x + width, y + height);

        return rect;
    }

    /**
     * Gets the content y.
     *
     * @param width The width.
     * @return The content y for a specific width.
     */
    private int getContentY(int width) {
        int contentY = 0;

        // Fixes the text width so the measured height reflects wrapping at that width. A wider
        // width gives fewer lines and a smaller contentY.
        textView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // Side effect: this overwrites realContentSize.x with the width measured at the given
        // width plus horizontal padding. The next getRectFor* call then clamps its width against
        // this value, not the initial 320dp measurement.
        realContentSize.x = view.getMeasuredWidth() + popoverView.getPaddingLeft() + popoverView.getPaddingRight();
        contentY = view.getMeasuredHeight() + popoverView.getPaddingTop() + popoverView.getPaddingBottom();

        return contentY;
    }

    /**
     * Gets the best rect for a popover size and an arrow direction.
     *
     * @param anchorRect The anchor rect.
     * @param direction  The arrow direction.
     * @return The best rect for the passed direction.
     */
    @SuppressLint("UseSparseArrays")
    private Rect getBestRect(Rect anchorRect, int direction) {
        Rect rect = null;

        // Bits are tested in the order Up, Down, Right. With PopoverArrowDirectionAny (15) Up
        // wins, and a direction with none of the four bits falls through to Left.
        if ((direction & PopoverArrowDirectionUp) != 0) {
            rect = getRectForArrowUp(anchorRect);
        } else if ((direction & PopoverArrowDirectionDown) != 0) {
            rect = getRectForArrowDown(anchorRect);
        } else if ((direction & PopoverArrowDirectionRight) != 0) {
            rect = getRectForArrowRight(anchorRect);
        } else {
            rect = getRectForArrowLeft(anchorRect);
        }

        return rect;
    }

    /**
     * Sets the content size for view in popover, the view will inflate at that size eventually.
     *
     * @param width  The width.
     * @param height The height.
     */
    private void setContentSizeForViewInPopover(int width, int height) {
        contentSizeForViewInPopover = new Point(width, height);
        realContentSize = new Point(contentSizeForViewInPopover);
        realContentSize.x += popoverView.getPaddingLeft() + popoverView.getPaddingRight();
        realContentSize.y += popoverView.getPaddingTop() + popoverView.getPaddingBottom();
    }

    /**
     * Presents the popover next to the shape in a given view group, with animation.
     *
     * @param viewGroup The view group the popover is added to.
     */
    private void showPopoverFromRectInViewGroup(final ViewGroup viewGroup) {
        // The shape's bounding rect, used as anchor
        Rect sourceFrame = new Rect(shape.getTopLeftPoint().getIntX(), shape.getTopLeftPoint().getIntY(), shape.getBottomRightPoint().getIntX(), shape.getBottomRightPoint().getIntY());
        // popoverLayoutRect must be set here, before getBestRect and addArrow read it. With left
        // and top at 0, the "- popoverLayoutRect.left/top" offsets elsewhere are zero.
        popoverLayoutRect = new Rect(0, 0, viewGroup.getWidth(), viewGroup.getHeight());

        // The distances below are measured from this polygon point, taken for the layout centre,
        // to the midpoints of the left, right, top and bottom edges of the anchor rect, in that
        // order.
        com.alvovan.lib.repository.model.Point nearestPoint = shape.getPolygon().nearestPointTo(popoverLayoutRect.exactCenterX(), popoverLayoutRect.exactCenterY());
        List<Double> pointDistances = new ArrayList<>();
        pointDistances.add(pointLength(pointSub(nearestPoint, new com.alvovan.lib.repository.model.Point(sourceFrame.left, sourceFrame.exactCenterY()))));
        pointDistances.add(pointLength(pointSub(nearestPoint, new com.alvovan.lib.repository.model.Point(sourceFrame.right, sourceFrame.exactCenterY()))));
        pointDistances.add(pointLength(pointSub(nearestPoint, new com.alvovan.lib.repository.model.Point(sourceFrame.exactCenterX(), sourceFrame.top))));
        pointDistances.add(pointLength(pointSub(nearestPoint, new com.alvovan.lib.repository.model.Point(sourceFrame.exactCenterX(), sourceFrame.bottom))));
        // Picks the index of the smallest distance; on a tie the strict ">" keeps the earlier
        // index, so the left midpoint beats the right, the right beats the top, and so on. The
        // popover then goes on the side of the shape facing the layout centre.
        int directionIndex = IntStreams.range(0, pointDistances.size()).reduce((left, right) -> pointDistances.get(left) > pointDistances.get(right) ? right : left).getAsInt();
        // The order of directions below matches the order of the distances above.
        int direction = new int[] {PopoverArrowDirectionRight, PopoverArrowDirectionLeft, PopoverArrowDirectionDown, PopoverArrowDirectionUp}[directionIndex];


        // Add the popover view (bkg and border)
        viewGroup.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This is computed after this layout is added with MATCH_PARENT, so rects in view group
        // coordinates map directly to margins inside this layout.
        Rect popoverContentRect = getBestRect(sourceFrame, direction);
        // Add the popover in the best rect
        addPopoverInRect(popoverContentRect);
        // Add the arrow
        addArrow(sourceFrame, direction, popoverContentRect);

            // Create the scale-in animation
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, pivotX, pivotY);
        scaleAnimation.setInterpolator(getContext(), android.R.interpolator.overshoot);
        scaleAnimation.setDuration(300);

            // Set animation listener
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Start eventually the animation of the popover
            startAnimation(scaleAnimation);
    }

    /**
     * Euclidean length; for example, (3, 4) gives 5.
     */
    private double pointLength(com.alvovan.lib.repository.model.Point point) {
        return Math.sqrt(pointDot(point, point));
    }

    private double pointDot(com.alvovan.lib.repository.model.Point point1, com.alvovan.lib.repository.model.Point point2) {
        return point1.getX() * point2.getX() + point1.getY() * point2.getY();
    }

    private com.alvovan.lib.repository.model.Point pointSub(com.alvovan.lib.repository.model.Point point1, com.alvovan.lib.repository.model.Point point2) {
        return new com.alvovan.lib.repository.model.Point(point1.getX() - point2.getX(), point1.getY() - point2.getY());
    }


    /**
     * Dismisses the popover.
     */
    public void dissmissPopover() {
            // Create an animation
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, pivotX, pivotY);
            scaleAnimation.setInterpolator(getContext(), android.R.interpolator.accelerate_quad);
            scaleAnimation.setDuration(250);

            // Set listener
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view would return to full scale once the animation
                    // ends. GONE hides it until the removal posted below runs, 50 ms later on this
                    // thread's looper, outside this callback.
                    setVisibility(GONE);
                    new Handler().postDelayed(() -> {
                        // Remove the views eventually
                        popoverView.removeAllViews();
                        // This is the overridden removeAllViews, so it detaches this layout from
                        // its parent. The line above clears the popover's own children.
                        removeAllViews();
                    }, 50);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Start dismiss animation
            startAnimation(scaleAnimation);
    }

    private Bitmap changeBitmapColor(Bitmap scrBitmap, int color) {
        Bitmap bitmap = null;
        try {
            // The result drops the last pixel row and column. For example, a 40x20 bitmap gives
            // 39x19.
            bitmap = Bitmap.createBitmap(scrBitmap.getWidth() - 1, scrBitmap.getHeight() - 1, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            // The Bitmap's pixel will be pixel * color
            ColorFilter filter = new LightingColorFilter(color, 1);
            p.setColorFilter(filter);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(scrBitmap, 0, 0, p);
        } catch (Exception e) {
            Log.e(TAG, "changeBitmapColor", e);
        }

        // Null if createBitmap throws. If a later step throws, the bitmap is returned undrawn.
        return bitmap;
    }

}
