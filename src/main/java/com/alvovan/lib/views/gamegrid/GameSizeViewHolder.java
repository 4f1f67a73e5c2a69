package com.alvovan.lib.views.gamegrid;

import android.view.View;
import android.widget.TextView;

public class GameSizeViewHolder {
    private View rootView;
    private TextView sizeTextView;

    public GameSizeViewHolder(View rootView, int sizeTextViewId) {
        this.rootView = rootView;
        // The id must belong to a view inside rootView; otherwise sizeTextView stays null and
        // setGameSize throws.
        sizeTextView = (TextView) rootView.findViewById(sizeTextViewId);
    }

    public void setVisible(boolean visible) {
        // View.INVISIBLE instead of View.GONE keeps the space for this View when hidden
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * set the text to be GameSize
     *
     * @param size the game size text
     */
    public void setGameSize(String size) {
        sizeTextView.setText(size);
    }

}
