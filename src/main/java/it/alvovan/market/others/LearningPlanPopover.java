package it.alvovan.market.others;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.ViewGroup;

import com.alvovan.lib.dialogs.AbstractPopover;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.utils.PublishOptionsManager;
import com.alvovan.lib.views.wheel.AgeWheelView;
import com.alvovan.lib.views.wheel.CountryWheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Popover whose age wheel shows only the age groups that curricula offer for the selected
 * language.
 */
public class LearningPlanPopover extends AbstractAgeLanguagePopover {


    private String mCurrIndex;
    private int x;
    private int y;

    public LearningPlanPopover(Context context) {
        super(context);
    }

    /**
     * Maps a language title to its (age group id, age group title) pairs. Keys come from
     * descToTitle and are also the CountryValue names, so lookups by country.name match. The map
     * is never cleared, so a second onPublishOptionsReceived call appends the same ages again.
     */
    private Map<String, List<Pair<Integer, String>>> languageToAges = new HashMap<>();

    @Override
    public void onLanguageWheelScrolled(AgeWheelView ageWheelView, CountryWheelView.CountryValue country) {
        // need to change the ages view respectively to the languages view.
        int currSize = ageWheelView.count();
        // The ages are rebuilt from scratch for the chosen language. country.name must be a key of
        // languageToAges, because createAgeList iterates the looked-up list and a null list
        // throws.
        ageWheelView.clearItems(); // reset
        ageWheelView.refreshDrawableState();

        // Create age list for the current language.
        createAgeList(ageWheelView, languageToAges.get(country.name));

        // if size has been changed, we need to reset the wheel.
        if(ageWheelView.count() < currSize) {
            // The selection resets only when the list shrinks. For example, going from 4 ages to 2
            // resets it, while going from 2 to 4 keeps the index.
            ageWheelView.setCurrentItem(0);
        }
    }

    private void createAgeList(AgeWheelView ageWheelView, List<Pair<Integer, String>> ages) {

        // Pairs with a null age group id are skipped.
        for(Pair<Integer,String> value : ages) {
            if(value != null && value.first != null)
                ageWheelView.addItem(new AgeWheelView.AgeValue(value.second, value.first));
        }
    }

    /**
     * Stores the curriculum id as a string; the default-language and default-age lookups use it to
     * preselect that curriculum. Null or empty means no default.
     */
    public void safeShowPopover(String currIndex, ViewGroup container, int x, int y, AbstractPopover.OnFinishListener finishListener) {
        mCurrIndex = currIndex;
        safeShowPopover(container, x, y, finishListener);
    }

    @Override
    public Integer requestDefaultLanguage() {

        PublishOptionsResponse publishOptions = PublishOptionsManager.getPublishOptions();
        if(publishOptions == null || mCurrIndex == null || mCurrIndex.equals(""))
            return null;

        // mCurrIndex must be numeric, or Integer.valueOf throws NumberFormatException.
        int currIndex = Integer.valueOf(mCurrIndex);
        for(PublishOptionsResponse.Curriculum curriculum : publishOptions.data.curriculums) {
            if(curriculum.id == currIndex){
                // Returns the language of the first curriculum whose id matches. If none matches,
                // the method falls through to null.
                return curriculum.language_id;
            }
        }

        return null;
    }

    @Override
    public Integer requestDefaultAgeGroup() {

        PublishOptionsResponse publishOptions = PublishOptionsManager.getPublishOptions();
        if(publishOptions == null || mCurrIndex == null || mCurrIndex.equals(""))
            return null;

        // Same parsing rule as requestDefaultLanguage: the value must be numeric.
        int currIndex = Integer.valueOf(mCurrIndex);
        for(PublishOptionsResponse.Curriculum curriculum : publishOptions.data.curriculums) {
            if(curriculum.id == currIndex){
                // Returns the age group of the first curriculum whose id matches.
                return curriculum.age_group_id;
            }
        }

        return null;
    }

    /***
     * Called when the options of our datasource (age group ,languages, curriculums...) are received.
     *It's your responsibility to fill the data inside the languages wheel view.
     * @param data The publish options datasource of the countries wheel view
     * @param countryWheelView The wheel view which hold our countries.
     * @param ageWheelView The age wheel view.
     * @param publishOptions The publish options that came from the server.
     */
    @Override
    public void onPublishOptionsReceived(List<CountryWheelView.CountryValue> data, CountryWheelView countryWheelView,
                                         AgeWheelView ageWheelView, PublishOptionsResponse publishOptions) {

        String currLang;

        // Each curriculum with a name, id and age group adds one (id, title) pair under its
        // language. The first curriculum of a language also adds its CountryValue, so data has one
        // entry per language, in first-seen order. locale must be non-null.
        for (PublishOptionsResponse.Curriculum curriculum : publishOptions.data.curriculums) {
            if (curriculum != null && curriculum.name != null) {
                if(curriculum.id != null && curriculum.age_group != null) {
                    // The locale is upper-cased to match the descToTitle keys. An unmapped locale
                    // yields null, and all such curricula share the null key.
                    currLang =  publishOptions.descToTitle.get(curriculum.locale.toUpperCase());
                    // This is a new language;
                    if(languageToAges.get(currLang) == null) {
                        languageToAges.put(currLang, new ArrayList<Pair<Integer,String>>());
                        CountryWheelView.CountryValue newCountry = new CountryWheelView.CountryValue(currLang, curriculum.language_id, curriculum.locale.toUpperCase());
                        data.add(newCountry);
                    }
                    // push each age to the map.
                    languageToAges.get(currLang).add(new Pair<>(curriculum.age_group_id, curriculum.age_group));
                }
            }
        }
    }

    /**
     * Called when both the countries wheel view and the ages wheel view initiated.
     * @param countriesDataSource The wheel view datasource, which hold all the languages
     * @param ageWheelView The wheel view responsible for the ages
     * @param languageWheelView The wheel view responsible for the languages
     * @param publishOptions The options that came from the server. (curriculums, age groups, languaues...)
     * @param currCountry The language we want to init the ages with (it can be 0 if we just start up the activity)
     */
    @Override
    public void onReadyToInitAges(List<CountryWheelView.CountryValue> countriesDataSource, AgeWheelView ageWheelView,
                                  CountryWheelView languageWheelView, PublishOptionsResponse publishOptions,
                                  int currCountry) {
        // Guards the index. For example, when no curriculum was received the list is empty and the
        // age wheel stays empty.
        if(countriesDataSource.size() > currCountry) {
            createAgeList(ageWheelView, languageToAges.get(countriesDataSource.get(currCountry).name));
        }
    }

    /**
     * Called when this fragment has sorted it's wheel view datasource of language.
     * (For example : Eng, Hebrew, Spanish...)
     * Sometimes you'd want to add some uniption things to that list (a tab called all geners for example)
     * So you can override that and set it.
     * Any changes made to the given datasource will reflect in the language wheel view.
     * @param data The current data of the language wheel view.
     */
    @Override
    public void onLanguagesListSorted(List<CountryWheelView.CountryValue> data) {

    }

    /**
     * No-op: picking an age changes nothing else here.
     */
    @Override
    public void onAgeWheelScrolled(AgeWheelView ageWheelView, AgeWheelView.AgeValue age){

    }
}
