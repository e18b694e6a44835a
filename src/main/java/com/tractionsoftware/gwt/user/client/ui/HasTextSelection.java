package com.tractionsoftware.gwt.user.client.ui;

/**
 * A text widget whose selected text can be read and set.
 */
public interface HasTextSelection {

    /** Selects all of the text. */
    void selectAll();

    /** The number of characters selected. */
    int getSelectionLength();

    /** The selected text. */
    String getSelectedText();
}
