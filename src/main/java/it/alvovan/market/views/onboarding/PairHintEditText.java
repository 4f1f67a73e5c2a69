/*
 * Combines a borderless, single-line EditText that fills a FrameLayout with a small TextView
 * pinned to the bottom-right corner as a second hint. Text, hint, listener, input-type and focus
 * calls are forwarded to the inner EditText. hintColor is read when the main hint or the hint
 * drawable is applied, so setSecondColor affects them only if it is called first. The second hint
 * can be text or a tinted drawable, and setting non-empty text removes the drawable.
 */
package it.alvovan.market.views.onboarding;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvovan.lib.utils.DisplayUitls;

public class PairHintEditText extends FrameLayout {


    EditText editText;
    TextView secondHint;
    String secondHintText = "";
    /**
     * Read at the time setHint or setSecondHintDrawable runs; later changes do not recolour hints
     * already applied.
     */
    int hintColor = Color.parseColor("#d0d0d0");


    public PairHintEditText(Context context) {
        super(context);
        init();
    }

    public PairHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PairHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    protected void init() {
        // A FrameLayout skips onDraw by default; this re-enables drawing for the container.
        setWillNotDraw(false);
        addViews();
    }

    private void addViews() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        editText = new EditText(getContext());
        editText.setSingleLine(true);
        // setBackground needs API 16, so older devices keep the default EditText background.
        if (Build.VERSION.SDK_INT >= 16)
            editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        addView(editText, params);
        LayoutParams secondHintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Insets the second hint 2dp from the bottom and right edges.
        secondHintParams.bottomMargin = (int) DisplayUitls.dp2Px(2);
        secondHintParams.rightMargin = (int) DisplayUitls.dp2Px(2);
        secondHint = new TextView(getContext());
        secondHintParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(secondHint, secondHintParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    /**
     * Each call adds another watcher without removing earlier ones, and reports the full text
     * after every change.
     */
    public void setOnTextChangedListener(final TextChanged listener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onTextChanged(s.toString());
            }
        });
    }


    public void setHint(String hint) {
        editText.setHint(hint);
        editText.setHintTextColor(hintColor);
    }


    public void setSecondHintText(String text) {
        secondHint.setText(text);
        // Non-empty text clears any compound drawable, so a text hint and a drawable hint never
        // show together; empty text leaves an existing drawable.
        if (!text.isEmpty())
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

    }

    public void setSecondHintDrawable(int drawableID) {
        // Decodes the resource and tints it with SRC_IN so that only its opaque pixels take
        // hintColor, then places it at the right edge.
        BitmapDrawable bmp = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawableID));
        bmp.getPaint().setColorFilter(new PorterDuffColorFilter(hintColor, PorterDuff.Mode.SRC_IN));
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, bmp, null);
    }


    public void setSecondColor(int color) {
        this.hintColor = color;
        secondHint.setTextColor(color);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public interface TextChanged {
        void onTextChanged(String string);
    }


    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Whatever type is set, the characters are also masked by the password transformation.
     */
    public void setInputType(int type) {
        editText.setInputType(type);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setOnHintClickListener(OnClickListener listener) {
        // Acts on ACTION_DOWN and consumes it; every other action returns false.
        secondHint.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onClick(v);
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Sent to the inner EditText, which fills the frame and receives the touches.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        editText.setOnTouchListener(l);
    }

    /**
     * Registered on both the container and the EditText, so one listener can get focus events from
     * either.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        super.setOnFocusChangeListener(l);
        editText.setOnFocusChangeListener(l);
    }
}
