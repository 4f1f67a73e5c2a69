/*
 * Builds a popup dialog for picking an avatar from OnBoardBot.ids. Chained setters store the item
 * size, dialog width and listener, and build must follow them because it reads those values to
 * create the title, divider and horizontally scrolling columns of two avatars each. A click
 * reports the avatar's index and dismisses the dialog. show(x, y) opens the dialog at a fixed
 * window position without dimming what is behind it.
 */
package it.alvovan.market.views.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.utils.DisplayUitls;

import it.alvovan.market.R;

public class PopoverAvatarChooser extends Dialog
{

    Context context;
    int itemSize, dialogWidth;
    OnClickListener listener;

    public PopoverAvatarChooser(@NonNull Context context)
    {
        super(context);
        this.context = context;
    }

    public PopoverAvatarChooser setItemSize(int size)
    {
        itemSize = size;
        return this;
    }

    public PopoverAvatarChooser setDialogWidth(int w)
    {
        dialogWidth = w;
        return this;
    }

    public PopoverAvatarChooser setOnItemClickListener(OnClickListener listener)
    {
        this.listener = listener;
        return this;
    }

    public PopoverAvatarChooser build()
    {
        // An eighth of itemSize per side; for example itemSize 80 gives a margin of 10, so each
        // avatar occupies 100 px.
        int margin = (int) (0.125 * itemSize);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout mainLay = new LinearLayout(context);
        mainLay.setOrientation(LinearLayout.VERTICAL);
        int spacing = (int) DisplayUitls.dp2Px(10);
        TextView chooseACar = new TextView(context);
        chooseACar.setText(R.string.choose_an_avatar);
        chooseACar.setTextColor(Color.BLUE);
        chooseACar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chooseParams = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        chooseParams.setMargins(0, spacing, 0, spacing);
        mainLay.addView(chooseACar, chooseParams);
        View line = new View(getContext());
        line.setBackgroundColor(Color.LTGRAY);
        mainLay.addView(line, new LinearLayout.LayoutParams(dialogWidth, 1));
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.canScrollHorizontally(1);
        LinearLayout variantsLay = new LinearLayout(context);
        variantsLay.setOrientation(LinearLayout.HORIZONTAL);
        // i advances twice per pass (++i and the loop step), pairing indices 0 and 1, then 2 and
        // 3, so ids needs an even length.
        for (int i = 0; i < OnBoardBot.ids.length; i++)
        {
            LinearLayout pairLay = new LinearLayout(context);
            pairLay.setOrientation(LinearLayout.VERTICAL);
            addAvatar(margin, i, pairLay);
            addAvatar(margin, ++i, pairLay);
            variantsLay.addView(pairLay);
        }
        scrollView.addView(variantsLay);
        // Height 2.5 × itemSize; for example 80 gives 200, exactly two 100 px avatar rows.
        mainLay.addView(scrollView, new LinearLayout.LayoutParams(dialogWidth, (int) (2.5 * itemSize)));
        setContentView(mainLay);
        scrollView.getLayoutParams().width = (dialogWidth);

        // Window height 3 × itemSize (240 for 80) leaves space for the title and divider above the
        // 200 px row area.
        getWindow().setLayout(dialogWidth, (itemSize * 3));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return this;
    }

    private void addAvatar(int margin, int i, LinearLayout pairLay)
    {
        ImageView iv = new ImageView(context);
        iv.setImageResource(OnBoardBot.ids[i]);
        // The tag carries the index that the click handler reports.
        iv.setTag(i);
        iv.setOnClickListener(
                (View v) ->
                {

                    // With no listener, a click does nothing and the dialog stays open.
                    if (listener == null)
                        return;
                    listener.onClick((int) v.getTag());
                    dismiss();
                });
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams
                (itemSize, itemSize);
        imageViewParams.setMargins(margin, margin, margin, margin);
        pairLay.addView(iv, imageViewParams);
    }

    /**
     * Shows the dialog and puts the owning activity back into full screen mode
     */
    @Override
    public void show()
    {
        super.show();
        if (context instanceof BaseActivity)
            ((BaseActivity) context).setFullScreen();
    }


    /**
     * Shows the dialog first so the window attributes exist; with NO_GRAVITY, x and y are offsets
     * from the top-left corner, and clearing the dim flag leaves the content behind undimmed.
     */
    public void show(int x, int y)
    {
        show();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = x;
        lp.y = y;
        lp.gravity = Gravity.NO_GRAVITY;
        lp
                .flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(lp);

    }

    /**
     * Receives the clicked avatar's index into OnBoardBot.ids.
     */
    public interface OnClickListener
    {
        void onClick(int position);
    }

}
