/*
 * Describes what LabelEditorController needs from a concrete label editor: the widgets it shows
 * and hides, an edit anchor and label element that may be null, and the cancel and submit
 * notifications it sends.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.ui.Throbber;

public interface LabelEditorView
{
    public UIObject getEditorDisplay();
    public LabelNamePillBox getPillbox();
    public Anchor getDoneButton();
    public Anchor getCancelButton();
    public InlineLabel getStatusDisplay();
    public Throbber getThrobber();

    public Anchor getEditButton();
    public Element getLabelDisplay();

    public void onCancel();
    public void onSubmit();

    public void destroy();
}
