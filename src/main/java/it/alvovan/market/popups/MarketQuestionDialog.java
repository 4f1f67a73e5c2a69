/*
 * Reuses the library question dialog unchanged except for the layout, which the getLayout override
 * points at this app's own resource.
 */
package it.alvovan.market.popups;

import com.alvovan.lib.dialogs.QuestionDialog;

import it.alvovan.market.R;

public class MarketQuestionDialog extends QuestionDialog {

    @Override
    protected int getLayout() {
        return R.layout.question_dialog_layout;
    }

}
