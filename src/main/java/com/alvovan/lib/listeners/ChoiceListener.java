package com.alvovan.lib.listeners;

import java.io.Serializable;

/**
 * Told which value was chosen in a SingleChoiceDialog; kept in the dialog's arguments.
 */
public interface ChoiceListener extends Serializable {
    void onChoiceSelected(String value);
}
