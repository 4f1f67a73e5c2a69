/*
 * Button that takes two presses through handleOnSkipClick. The first selects it and shows the
 * label; the second runs the given click listener and, unless setShouldToUnselect(false) was
 * called, unselects it. handleOnAnotherClick lets the owner drop the selection when something else
 * is pressed. Each select or unselect recolors the shared GradientDrawable background and reports
 * the new state to OnSelectingListener. The icon, the text and the icon's side come from XML
 * attributes.
 */
package com.alvovan.lib.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.utils.DisplayUitls;

public class DoubleTriggerButton extends ConstraintLayout {

    private TextView mLabel;
    private OnSelectingListener onSelectingListener;
    /**
     * Own selection flag; select and unselect do not touch the View's selected state.
     */
    private boolean isSelected = false;
    private boolean shouldToUnselect = true;

    private GradientDrawable mBackground;
    /**
     * Both constants read the same color resource; they are resolved during construction, after
     * the superclass constructor has run.
     */
    private final int UNSELECTED_COLOR = getResources().getColor(R.color.play_game_controls_background_color);
    private final int SELECTED_COLOR = getResources().getColor(R.color.play_game_controls_background_color);

    public DoubleTriggerButton(Context context) {
        super(context);
        init(null);
    }

    public DoubleTriggerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DoubleTriggerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void setLabel(int label) {
        mLabel.setText(label);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_skip_arrow, this);
        mLabel = findViewById(R.id.label);
        mBackground = (GradientDrawable) ContextCompat.getDrawable(AlvoVanApplication.getAppContext(), R.drawable.double_trigger_bg);
        // Applied to skip_root so that showing or hiding the label has no appear or disappear
        // animation; the CHANGE_DISAPPEARING and CHANGING animators keep their defaults.
        setLayoutTransition();
        // The view starts with SELECTED_COLOR even though isSelected starts false.
        setColor(SELECTED_COLOR);
        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        // Without attributes the label text, the icon and the margins keep what the inflated
        // layout gives them.
        if (attrs != null) {

            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DoubleTriggerButton);
            // Falls back to ic_next_player when src is absent; a missing position reads as -1.
            int resId = typedArray.getResourceId(R.styleable.DoubleTriggerButton_src, R.drawable.ic_next_player);
            String title = typedArray.getString(R.styleable.DoubleTriggerButton_android_text);
            int alignment = typedArray.getInt(R.styleable.DoubleTriggerButton_position, -1);

            mLabel.setText(title);
            LayoutParams params = (LayoutParams) mLabel.getLayoutParams();


            // Position 1 shows the icon on the right and gives the label a 10 dp left margin.
            // Position 2 and any other value, including -1, fall through to the left icon with a
            // 10 dp right margin.
            switch (alignment) {
                case 1:
                    imgLeft.setVisibility(View.GONE);
                    imgRight.setVisibility(View.VISIBLE);
                    imgRight.setImageResource(resId);
                    params.setMargins((int) DisplayUitls.dp2Px(10f), 0, 0, 0);
                    break;
                default:
                case 2:

                    imgLeft.setVisibility(View.VISIBLE);
                    imgRight.setVisibility(View.GONE);
                    imgLeft.setImageResource(resId);
                    params.setMargins(0, 0, (int) DisplayUitls.dp2Px(10f), 0);

                    break;
            }

            mLabel.setLayoutParams(params);

            typedArray.recycle();

        }
    }


    /**
     * Re-sets the background after recoloring, using the older setBackgroundDrawable below API 16;
     * it does nothing if the drawable failed to load.
     */
    private void setColor(int color) {
            if (mBackground != null) {

                mBackground.setColor(color);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    setBackgroundDrawable(mBackground);
                } else {
                    setBackground(mBackground);
                }
            }
    }

    private void setLayoutTransition() {
        final ConstraintLayout mRoot = findViewById(R.id.skip_root);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
        mRoot.setLayoutTransition(layoutTransition);
    }

    /**
     * The first press only selects and does not call onClickListener. With shouldToUnselect false,
     * every later press calls the listener while the button stays selected.
     */
    public void handleOnSkipClick(OnClickListener onClickListener) {
        if (!isSelected) {
            select();
        } else {
            if (shouldToUnselect) unselect();
            // When unselecting, the OnSelectingListener hears false before onClickListener runs.
            if (onClickListener != null) onClickListener.onClick(this);
        }
    }

    public void handleOnAnotherClick() {
        if (isSelected) {
            unselect();
        }
    }


    private void unselect() {
        mLabel.setVisibility(View.GONE);
        setColor(UNSELECTED_COLOR);
        isSelected = false;
        if (onSelectingListener != null) onSelectingListener.onAction(false);
    }

    private void select() {
        mLabel.setVisibility(View.VISIBLE);
        setColor(SELECTED_COLOR);
        isSelected = true;
        if (onSelectingListener != null) onSelectingListener.onAction(true);
    }

    public void setOnSelectingListener(OnSelectingListener onSelectingListener) {
        this.onSelectingListener = onSelectingListener;
    }

    public void setShouldToUnselect(boolean shouldToUnselect) {
        this.shouldToUnselect = shouldToUnselect;
    }

    public interface OnSelectingListener {
        void onAction(boolean isSelected);
    }
}
