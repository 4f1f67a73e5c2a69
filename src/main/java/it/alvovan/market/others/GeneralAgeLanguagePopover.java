package it.alvovan.market.others;

import android.content.Context;

import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.views.wheel.AgeWheelView;
import com.alvovan.lib.views.wheel.CountryWheelView;

import java.util.List;

/**
 * Popover listing every language and age group from the publish options. Each list is headed by an
 * "All" entry with id -1.
 */
public class GeneralAgeLanguagePopover extends AbstractAgeLanguagePopover {

    public GeneralAgeLanguagePopover(Context context) {
        super(context);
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
        // A language is added only when it has a title, an id and a description.
        for (PublishOptionsResponse.IDTitle idTitle : publishOptions.data.languages) {
            if (idTitle != null && idTitle.title != null) {
                if(idTitle.id != null && idTitle.description != null) {
                    CountryWheelView.CountryValue newCountry = new CountryWheelView.CountryValue(idTitle.title, idTitle.id, idTitle.description);
                    data.add(newCountry);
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

        // "All Ages" is added before the server age groups so it sits at index 0. currCountry is
        // not read, so the age list is the same for every language.
        ageWheelView.addItem(new AgeWheelView.AgeValue("All Ages", -1));
        for (PublishOptionsResponse.IDTitle idTitle : publishOptions.data.age_groups) {
            AgeWheelView.AgeValue age = new AgeWheelView.AgeValue(idTitle.getTitle(), idTitle.id);
            ageWheelView.addItem(age);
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
        // Inserted after sorting, at index 0, so "All Languages" stays first instead of being
        // sorted among the real languages. Its id -1 matches the "All Ages" entry.
        data.add(0, new CountryWheelView.CountryValue("All Languages", -1, "ALL"));
    }

    /**
     * No-op: the age list does not depend on the language, so nothing needs rebuilding.
     */
    @Override
    public void onLanguageWheelScrolled(AgeWheelView ageWheelView, CountryWheelView.CountryValue country) {

    }

    /**
     * No-op: picking an age changes nothing else here.
     */
    @Override
    public void onAgeWheelScrolled(AgeWheelView ageWheelView, AgeWheelView.AgeValue age) {

    }

    @Override
    public Integer requestDefaultLanguage() {
        // Returns null, so no default language is supplied.
        return null;
    }
}
