/*
 * Shows five user type icons, lets exactly one be selected, and stores the choice through
 * AgeLanguageUtils before advancing the onboarding. Each icon is registered with its view id and
 * circle color in typeIconIds. A click highlights that icon, clears the others and enables the
 * next button. The next button starts disabled and moves on only when a stored type exists.
 */
package it.alvovan.market.views.onboarding.screens;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.enums.UserType;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.DisplayUitls;
import com.alvovan.lib.views.SelectableTextImageViewTest;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;

import java.util.ArrayList;

public class OnBoardPageUserType extends Fragment {

    ViewGroup rootView;
    ArrayList<Integer> typeIconIds;
    private View nextBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is chosen by the current orientation; both layouts must contain the five icon
        // ids and next_button.
        rootView = (ViewGroup) inflater.inflate((DisplayUitls.isLandscapeOrientation(getContext()) ? (R.layout.onboarding_page1_usertype_landscape) : (R.layout.onboarding_page1_usertype_portrait)), container, false);
        typeIconIds = new ArrayList<>();

        setClickListener(R.id.teacher_icon, UserType.TEACHER.getId(), Color.BLUE);
        setClickListener(R.id.parent_icon, UserType.PARENT.getId(), Color.GREEN);
        setClickListener(R.id.student_icon, UserType.STUDENT.getId(), Color.rgb(128, 0, 128));
        setClickListener(R.id.therapist_icon, UserType.SLP.getId(), Color.YELLOW);
        setClickListener(R.id.someone_icon, UserType.OTHER.getId(), Color.rgb(255, 165, 0));
        setNextClickListener();

        Tinalytics.track(new Events.OnBoardingUserTypePresented());
        return rootView;
    }

    private void setNextClickListener() {
        nextBtn = rootView.findViewById(R.id.next_button);
        nextBtn.setOnClickListener(v -> nextClicked());
        // Stays disabled until an icon is picked.
        nextBtn.setEnabled(false);
    }

    private void nextClicked() {
        // Ignored unless a user type has been stored; otherwise the screen is marked passed and
        // the controller advances.
        if (!AgeLanguageUtils.isUserTypeExists()) return;
        OnBoardingController.getInstance().setPropertyChanged();
        AgeLanguageUtils.userTypeScreenPassed();
        OnBoardingController.getInstance().proceedToNextScreen();
    }

    private void setClickListener(int textImageviewID, int type, int color) {
        SelectableTextImageViewTest itemView = (SelectableTextImageViewTest) rootView.findViewById(textImageviewID);
        // Ids collected here are walked in setSelectedType to keep the selection exclusive.
        typeIconIds.add(itemView.getId());
        itemView.setCircleColor(color);
        itemView.setOnClickListener(v -> {
            setSelectedType(v, type);
        });
    }

    private void setSelectedType(View view, int type) {

        nextBtn.setEnabled(true);
        // setBackground exists from Jelly Bean on; older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nextBtn.setBackground(getResources().getDrawable(R.drawable.roundedbutton_tt_green_color));
        } else {
            nextBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedbutton_tt_green_color));
        }

        // Comparing view ids selects only the clicked icon and clears every other registered one.
        for (Integer id : typeIconIds) {
            SelectableTextImageViewTest itemView = (SelectableTextImageViewTest) rootView.findViewById(id);
            if (!(id == view.getId())) {
                itemView.removeSelection();
            } else {
                itemView.setSelection();
            }
        }
        AgeLanguageUtils.setSelectedType(type);
    }
}
