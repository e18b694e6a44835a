package com.tractionsoftware.gwt.user.client.ui;

import com.google.gwt.user.client.ui.TextArea;

/**
 * A TextArea that tells about its selected text through {@link HasTextSelection}.
 */
public class TextAreaWithSelection extends TextArea implements HasTextSelection {
}
