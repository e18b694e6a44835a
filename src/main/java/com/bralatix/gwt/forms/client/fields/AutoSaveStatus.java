/*
 * Inline label that displays the form's save state, with its text and CSS classes changed in place
 * as saving starts, succeeds or fails. Each setter writes the text and then sets the "saving" and
 * "error" classes through updateStyleNames.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/** 
 * Renders the save status message of the form. The text of this label is replaced,
 * the widget itself is reused
 *
 */
public class AutoSaveStatus extends InlineLabel {
  
  public AutoSaveStatus() {
    super();
    addStyleName("gwt-draft-save");
  }

  public void updateStyleNames(boolean isSaving, boolean isError) {
    // Both classes are set on each call, so a new state always clears the flags from the one
    // before.
    ElementPanel.toggleStyleName(this,"gwt-draft-saving", isSaving);
    ElementPanel.toggleStyleName(this,"gwt-draft-error", isError);
  }

  /**
   * The flag picks between the autosave progress message and a plain "Saving..." text.
   */
  public void setSaving(boolean isAutoSave) {
    if (isAutoSave) {
      setText(i18n.core.editentry_autosave_in_progress_status_message());
    } else {
      setText(i18n.core.Saving() + "...");
    }
    updateStyleNames(true, false);
  }

  public void setSavedFeedback(boolean isAutoSave,PersonalDraft draft) {
    // With a draft the success message includes the draft's last-modified display text; without
    // one a variant with no time is shown.
    if (draft!=null) {
      if (isAutoSave) {
        setText(i18nMsg.core.editentry_autosave_success_status_message(draft.lastModifiedDisplay));
      } else {
        setText(i18nMsg.core.editentry_save_success_status_message(draft.lastModifiedDisplay));        
      }
    } else {
      if (isAutoSave) {
        setText(i18n.core.editentry_autosave_success_status_message_no_time());
      } else {
        setText(i18n.core.editentry_save_success_status_message_no_time());        
      }
    }
    updateStyleNames(false, false);
  }

  public void setErrorMessage(boolean isAutoSave,String message) {
    setText(message);
    updateStyleNames(false, true);
  }

  public void setError(boolean isAutoSave, Throwable caught) {
    // The exception message becomes the visible text as it is, with the error class applied.
    setErrorMessage(isAutoSave,caught.getMessage());
  }
}
