/*
 * Shows the onboarding screen where the user picks a content language and an age group. The
 * fragment inflates its layout, finds its views, then configures an AgeLanguageView through a
 * listener that builds the wheels from the server's publish options. The next button stays
 * disabled until a real age is chosen; clicking it saves both choices, marks the screen as passed
 * and moves onboarding on.
 */
package it.alvovan.market.views.onboarding.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovan.lib.fragments.AgeLanguageView;
import com.alvovan.lib.managers.Events;
import com.alvovan.lib.managers.Tinalytics;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.LocalesResolver;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.CustomProgressBar;
import com.alvovan.lib.views.wheel.AgeWheelView;
import com.alvovan.lib.views.wheel.CountryWheelView;

import it.alvovan.market.R;
import it.alvovan.market.views.onboarding.OnBoardingController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnBoardPageAgeLanguage extends Fragment {
    /**
     * Sentinel for "no age picked": it is the default age group, the value of the "---" wheel
     * entry, and the test that keeps the next button disabled.
     */
    private final int AGE_NOT_SELECTED = -501;
    AgeLanguageView ageLanguageView;
    TextView choose_age_subtitle;
    View nextButton;
    ViewGroup rootView;
    private Map<String, List<Pair<Integer, String>>> languageToAges = new HashMap<>();
    private CustomProgressBar progressBar;

    public OnBoardPageAgeLanguage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge("in");
        rootView = (ViewGroup) inflater.inflate(R.layout.onboarding_page2_countryage, container, false);
        nextButton = rootView.findViewById(R.id.next_button);
        // findViews must run before fillViews, which uses the views it sets, and nextButton must
        // be found first because fillViews hands it to the age-language view.
        findViews();
        fillViews();
        Tinalytics.track(new Events.OnBoardingAgeLanguagePresented());
        return rootView;
    }


    private void fillViews() {
        ageLanguageView.setAgeLanguageListenerAndSetupView(AGE_NOT_SELECTED, new AgeLanguageView.AgeLanguageListener() {
            @Override
            public void onButtonClicked() {
                LogUtils.log("in, zage=" + ageLanguageView.getPreferredAge());
                // The progress bar is only shown here; the move to the next screen follows right
                // after.
                progressBar.show();
                AgeLanguageUtils.setSelectedLanguage(ageLanguageView.getPreferredLanguage());
                AgeLanguageUtils.setSelectedAge(ageLanguageView.getPreferredAge());
                AgeLanguageUtils.ageLangScreenPassed();
                // The change is flagged before proceeding so the controller sees it when it moves
                // on.
                OnBoardingController.getInstance().setPropertyChanged();
                OnBoardingController.getInstance().proceedToNextScreen();

            }

            @Override
            public void onAgeWheelScrolled(AgeWheelView wheel, AgeWheelView.AgeValue age) {
                // Any age other than the sentinel, including -1 for all ages, enables the button
                // and gives it the active green background.
                boolean enabled = ageLanguageView.getPreferredAge() != AGE_NOT_SELECTED;
                nextButton.setEnabled(enabled);
                nextButton.setBackgroundResource(enabled ? R.drawable.roundedbutton_tt_green_color : R.drawable.roundedbutton_tt_green_color_disabled);

            }

            @Override
            public Integer requestDefaultLanguage() {
                return null;
            }

            @Override
            public Integer requestDefaultAgeGroup() {
                // Starting on the sentinel makes the wheel open on "---", so the user has to
                // choose an age.
                return AGE_NOT_SELECTED;
            }

            @Override
            public void onAgeLanguageUpdated() {
            }

            @Override
            public void onLanguageWheelScrolled(AgeWheelView ageWheel, CountryWheelView.CountryValue language) {
            }

            @Override
            public void onLanguagesListSorted(List<CountryWheelView.CountryValue> sortedLocales) {
            }

            @Override
            public void onPublishOptionsReceived(List<CountryWheelView.CountryValue> sortedLocales, CountryWheelView countryWheel, AgeWheelView ageWheel, PublishOptionsResponse publishOptions) {
                for (PublishOptionsResponse.IDTitle language : publishOptions.data.languages) {
                    // A language missing its title, id or description is skipped instead of being
                    // added with null fields.
                    if ((language != null) && (language.title != null) && (language.id != null) && (language.description != null)) {
                        sortedLocales.add(new CountryWheelView.CountryValue(language.title, language.id, language.description));
                    }
                }
            }

            @Override
            public void onReadyToInitAges(List<CountryWheelView.CountryValue> sortedLanguages, AgeWheelView ageWheel, CountryWheelView countryWheel, PublishOptionsResponse publishOptions, int lastSelectedAge) {

                // Wheel order is fixed: "---", then all ages as -1, then the server's age groups
                // in the order received.
                ageWheel.addItem(new AgeWheelView.AgeValue("---", AGE_NOT_SELECTED));
                ageWheel.addItem(new AgeWheelView.AgeValue(getString(R.string.all_ages), -1));
                for (PublishOptionsResponse.IDTitle age : publishOptions.data.age_groups) {
                    AgeWheelView.AgeValue ageValue = new AgeWheelView.AgeValue(age.getTitle(), age.id);
                    ageWheel.addItem(ageValue);
                }

                // Upper-cased on both sides so the match ignores case: a device country "it"
                // selects the first language whose code is "IT" or "it".
                String deviceCountry = LocalesResolver.getCountry(getContext()).toUpperCase();

                // Only the first matching language is selected; with no match the wheel keeps its
                // current item.
                for (CountryWheelView.CountryValue language : sortedLanguages) {
                    if (language.getCountryCode().toUpperCase().equals(deviceCountry)) {
                        countryWheel.setCurrentItem(sortedLanguages.indexOf(language));
                        break;
                    }
                }
            }
        });
        ageLanguageView.replaceButtonWithExternal(nextButton, true);

        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablets get their own subtitle text; other devices keep the one from the layout.
            choose_age_subtitle.setText(getString(R.string.onboarding_personalize_subtext_tablet));
        }
        // The note about adding kids later is hidden on every device.
        rootView.findViewById(R.id.you_can_add_kids_later).setVisibility(View.GONE);
    }

    private void findViews() {
        ageLanguageView = rootView.findViewById(R.id.age_language_view);
        choose_age_subtitle = rootView.findViewById(R.id.onboarding_choose_age_text);
        progressBar = rootView.findViewById(R.id.market_progress_bar);

    }
}
