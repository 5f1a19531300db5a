package com.alvovan.lib.listeners;

import java.io.Serializable;

/**
 * Callback of SingleChoiceDialog with the chosen value; Serializable so that it travels in the dialog's arguments.
 */
public interface ChoiceListener extends Serializable {
    void onChoiceSelected(String choice);
}
