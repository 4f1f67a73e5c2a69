/*
 * A compound view with two wheels, one for language and one for age group, which saves the user's
 * choice when a button is clicked. The host must pass an AgeLanguageListener through
 * setAgeLanguageListenerAndSetupView before anything else, because every callback dereferences it.
 * setupView loads publish options asynchronously. When they arrive, the listener fills the
 * language list, the view sorts it into the wheel and picks default entries, and the listener sees
 * each step. On click, the selection is stored through AgeLanguageUtils. For a logged-in,
 * non-onboarding click, it is also put on the current account and sent to the server.
 */
package com.alvovan.lib.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.PublishOptionsListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.common.ServerError;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.AgeLanguageUtils;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.views.wheel.AgeWheelView;
import com.alvovan.lib.views.wheel.CountryWheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AgeLanguageView extends RelativeLayout {

    private CountryWheelView countryWheel;
    private AgeWheelView ageWheel;
    private Button nextButton;
    private AgeLanguageListener listener;

    public AgeLanguageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor calls this, so the wheels and the button are resolved before any public
     * method can use them. The layout is attached to this view itself.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.age_language_fragment, this, true);
        countryWheel = (CountryWheelView) this.findViewById(R.id.country_wheel);
        ageWheel = (AgeWheelView) this.findViewById(R.id.age_wheel);
        nextButton = (Button) this.findViewById(R.id.age_language_default_nextbutton);
    }

    public AgeLanguageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AgeLanguageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AgeLanguageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * Stores the listener first, because setupView registers lambdas that call it and the
     * publish-options callback needs it as well.
     */
    public void setAgeLanguageListenerAndSetupView(Integer defaultAgeGroup, AgeLanguageListener listener) {
        this.listener = listener;
        setupView();
    }

    /**
     * The built-in button is hidden. The external view's click passes keepAccount as the
     * onboarding flag, so true only stores the choice locally and never reaches the account update
     * or onAgeLanguageUpdated.
     */
    public void replaceButtonWithExternal(View button, boolean keepAccount) {
        nextButton.setVisibility(GONE);
        if(button!=null) {
            button.setOnClickListener(v -> nextButtonClick(keepAccount));
        }
    }

    public void setSelectedLanguage(int language){
        countryWheel.setCurrentItem(language);
    }

    /**
     * Returns the id field of the selected CountryValue, not its position in the wheel.
     */
    public int getPreferredLanguage(){
        return ((CountryWheelView.CountryValue) countryWheel.getSelectedItem()).id;
    }

    public int getPreferredAge(){
        return ((AgeWheelView.AgeValue) ageWheel.getSelectedItem()).id;
    }

    /**
     * Wheel filling happens later, in handlePublishOptions, once the response arrives. When
     * offline, nothing is added, so the wheels keep whatever items they already have.
     */
    public void setupView() {
        PublishOptionsManager.loadPublishOptions(new PublishOptionsListener() {
            @Override
            public void onResponse(PublishOptionsResponse response) {
                handlePublishOptions(countryWheel, ageWheel, response);
            }
            @Override
            public void onOffline() {

            }
        });

        // The age wheel is passed along with the language value so the host can adjust ages when
        // the language changes.
        countryWheel.setWheelViewChangeListener(value1 -> listener.onLanguageWheelScrolled(ageWheel, value1));

        ageWheel.setWheelViewChangeListener(value -> listener.onAgeWheelScrolled(ageWheel, value));

        // The built-in button always counts as a non-onboarding click, so a logged-in user's
        // choice is sent to the server.
        nextButton.setOnClickListener(view ->  nextButtonClick(false));
    }

    /**
     * Does nothing unless both wheels exist and have a selection. Otherwise the age and language
     * ids are first saved locally in that order.
     */
    public void nextButtonClick(boolean isOnBoarding){
        if (countryWheel != null && countryWheel.getSelectedItem() != null) {
            if (ageWheel != null && ageWheel.getSelectedItem() != null) {
                AgeLanguageUtils.setSelectedAge(((AgeWheelView.AgeValue) ageWheel.getSelectedItem()).id);
                AgeLanguageUtils.setSelectedLanguage(((CountryWheelView.CountryValue) countryWheel.getSelectedItem()).id);

                if (!isOnBoarding) {
                    Account account = LoginManager.getInstance().getCurrentAccount();

                    // When no user is logged in, onAgeLanguageUpdated fires at once. When one is,
                    // the in-memory account is changed first, and onAgeLanguageUpdated fires only
                    // if the server call succeeds. A failure is just logged.
                    if (account != null && LoginManager.getInstance().isLoggedIn()) {

                        account.setPreferredLanguage(((CountryWheelView.CountryValue) countryWheel.getSelectedItem()).id);
                        account.setPreferredAgeGroup(((AgeWheelView.AgeValue) ageWheel.getSelectedItem()).id);

                        RequestsManager.getInstance().updateAgeLanguage("Onboarding_profile_update", new RequestListener() {
                            @Override
                            public void onRequestSucceed(Object response) {
                                LoginManager.getInstance().setCurrentAccount(account);
                                listener.onAgeLanguageUpdated();
                            }

                            @Override
                            public void onError(ServerError error) {
                                LogUtils.loge("zprofile update error " + error.getMessage());
                            }
                        });
                    } else {
                        listener.onAgeLanguageUpdated();
                    }
                }
                // Runs right after the request is started, not after it finishes, so
                // onButtonClicked can come before onAgeLanguageUpdated.
                listener.onButtonClicked();
            }
        }
    }

    /**
     * The listener fills the empty list from the response. The list is then sorted, reported, and
     * added to the wheel in that order. A language is selected next, and its index goes to
     * onReadyToInitAges. The default age is picked last, after the host has had that call.
     */
    private void handlePublishOptions(CountryWheelView countryWheel, AgeWheelView ageWheel, PublishOptionsResponse publishOptionsResponse){

        /** sort the languages alphabetically **/
        List<CountryWheelView.CountryValue> sortedArray = new ArrayList<>();
        listener.onPublishOptionsReceived(sortedArray, countryWheel, ageWheel, publishOptionsResponse);
        // String.compareTo is case-sensitive, so capitals sort first: "Zulu" comes before
        // "arabic".
        Collections.sort(sortedArray, (o1, o2) -> o1.name.compareTo(o2.name));

        listener.onLanguagesListSorted(sortedArray);

        for (CountryWheelView.CountryValue value : sortedArray) {
            countryWheel.addItem(value);
        }
        int currentItemPosition = selectLanguageIfAvailable(sortedArray, countryWheel);
        listener.onReadyToInitAges(sortedArray, ageWheel, countryWheel, publishOptionsResponse, currentItemPosition);

        selectAgeIfAvailable(ageWheel);
    }


    /**
     * Scans every item, and the last one whose id matches wins. A match is selected, and the
     * scroll callback is posted to the main looper, so it runs after the current work ends. With
     * no match, item 0 is selected and no callback fires.
     */
    public void selectAgeIfAvailable(AgeWheelView ageWheel) {
        AgeWheelView.AgeValue val = null;
        int ageId = getAgeGroup(listener.requestDefaultAgeGroup());
        for (int i = 0; i < ageWheel.count(); i++) {
            if (ageWheel.getItem(i).id == ageId)
                val = ageWheel.getItem(i);
        }
        if (val != null) {
            ageWheel.setSelectedItem(val);
            if(listener != null) {
                AgeWheelView.AgeValue finalVal = val;
                new Handler(Looper.getMainLooper()).post(() -> listener.onAgeWheelScrolled(ageWheel, finalVal));
            }
        } else {
            ageWheel.setSelectedItem(ageWheel.getItem(0));
        }
    }

    /**
     * A non-null host default always beats the id stored in AgeLanguageUtils.
     */
    private int getAgeGroup(Integer defaultAgeGroup) {
        int ageId;
        if(defaultAgeGroup != null) {
            ageId = defaultAgeGroup;
        } else {
            ageId = AgeLanguageUtils.getAgeId();
        }

        return ageId;
    }

    /**
     * Takes the host default or the stored id, then returns the index of the last matching value
     * in the list. Example: ids [7, 3, 9] with id 3 return 1 and select that value. With id 5
     * there is no match, so it returns 0 and the wheel's item 0 is selected.
     */
    public int selectLanguageIfAvailable(List<CountryWheelView.CountryValue> values, CountryWheelView countryWheel) {
        CountryWheelView.CountryValue val = null;
        int id;
        Integer defaultLanguage = listener.requestDefaultLanguage();
        if(defaultLanguage != null) {
            id = defaultLanguage;
        } else {
            id = AgeLanguageUtils.getLanguageId();
        }
        int j = 0;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).id == id) {
                val = values.get(i);
                j = i;
            }
        }
        if (val != null)
            countryWheel.setSelectedItem(val);
        else
            countryWheel.setSelectedItem(countryWheel.getItem(0));
        return j;
    }

    /**
     * Returning null from either request method makes the view use the ids stored in
     * AgeLanguageUtils.
     */
    public interface AgeLanguageListener {
        void onLanguageWheelScrolled(AgeWheelView ageWheel, CountryWheelView.CountryValue value);

        void onAgeWheelScrolled(AgeWheelView ageWheel, AgeWheelView.AgeValue value);

        void onButtonClicked();

        void onAgeLanguageUpdated();

        void onPublishOptionsReceived(List<CountryWheelView.CountryValue> sortedArray, CountryWheelView countryWheel, AgeWheelView ageWheel, PublishOptionsResponse response);

        void onReadyToInitAges(List<CountryWheelView.CountryValue> sortedArray, AgeWheelView ageWheel, CountryWheelView countryWheel, PublishOptionsResponse response, int position);

        void onLanguagesListSorted(List<CountryWheelView.CountryValue> values);

        Integer requestDefaultLanguage();

        Integer requestDefaultAgeGroup();
    }

}
