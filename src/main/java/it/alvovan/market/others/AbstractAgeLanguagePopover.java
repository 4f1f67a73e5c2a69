/*
 * Base popover that inflates the age/language layout and registers itself as that view's
 * age-language listener, so selections flow back through these callbacks. An update reports finish
 * to the finish listener; the view's button hides the popover.
 */
package it.alvovan.market.others;

import android.content.Context;

import com.alvovan.lib.dialogs.AbstractPopover;
import com.alvovan.lib.fragments.AgeLanguageView;

import it.alvovan.market.R;

public abstract class AbstractAgeLanguagePopover extends AbstractPopover implements AgeLanguageView.AgeLanguageListener {
    AbstractAgeLanguagePopover(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.age_language_popover_layout;
    }

    /***
     * Initializing any views needed for the popup.
     */
    @Override
    public void setupPopoverViews() {
        AgeLanguageView ageLanguageView = mPopoverView.findViewById(R.id.my_age_language_view);
        ageLanguageView.setAgeLanguageListenerAndSetupView(null, this);
    }

    @Override
    public void onAgeLanguageUpdated(){
        if(listener != null)
            listener.onFinish();
    }

    @Override
    public void onButtonClicked() {
        safeHidePopover();
    }

    @Override
    public Integer requestDefaultAgeGroup() {
        // Null requests no preset age group; subclasses override this to preselect one.
        return null;
    }
}
