/*
 * Fills the scope variables that an edit-milestone form reads after a successful edit. For each
 * label field the value comes from the URL, then from a numbered edit_labels parameter, and then
 * from the first matching label already on the edited entry. The milestone properties of the edit
 * are copied afterwards.
 */
package com.solsavia.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.edit.tag.NewEditTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

public class EditMilestone extends NewEditTag
{
  /**
   * EditMilestone uses the same index i into this array and into NewMilestone.LABEL_FIELDS, so the
   * two must stay in the same order. The first pattern accepts only the listed status words; each
   * of the others accepts any name that starts with its prefix and a colon.
   */
  public static final String[] LABEL_PATTERNS = {
    "^(todo|to do|To Do|Done|done|Not Scheduled|Stalled)$",
    "^milestone:.+",
    "^manager:.+",
    "^sponsor:.+",
    "^phase:.+",
    "^category:.+",
    "^health:.+",
    "^priority:.+"
  };

  public EditMilestone(Configuration config)
  {
    super(config);
  }

  protected void modifyScopeForSuccessCustom(Scope scope, EditFormData formData, NewEdit newEdit)
  {
    try {
      Entry editTarget = scope.getContext().getJournal().getEntry(newEdit.getTractionId(),
                                                                  scope.getCurrentJournalRequest());
      CTractionUrl url = scope.getContext().getUrl();

      for(int i = 0; i < NewMilestone.LABEL_FIELDS.length; i++) {
        // The numbered fallback is one-based: i = 1 reads LABEL_FIELDS[1], then edit_labels2, and
        // only when both are missing does it look at the entry's labels matching ^milestone:.+
        // below.
        String val = SimpleProperties.loadString(url,
                                                 NewMilestone.LABEL_FIELDS[i],
                                                 SimpleProperties.loadString(url, "edit_labels" + (i+1), null)
                                                 );

        if (val == null) {
          List<Label> existingLabels = FilteredEntryLabels.getFilteredEntryLabels(editTarget,
                                                                                  LABEL_PATTERNS[i]);

          if(!existingLabels.isEmpty()) {
            // Arbitrarily use the first:
            Label arbitraryLabel = existingLabels.get(0);
            val = arbitraryLabel.getLabelName().getRapidSelectorFormat(newEdit.getTractionId().getProject());
          }
        }

        // The variable is set even when val is still null.
        scope.setVariable("edit.milestone." + NewMilestone.LABEL_VARS[i], val);
      }

      GetProperty milestoneEntryProps = newEdit.getProperties().toReadOnly().getNamespace("milestone");

      for(int i = 0; i < NewMilestone.PROP_FIELDS.length; i++) {
        scope.setVariable("edit.milestone." + NewMilestone.PROP_VARS[i],
                          SimpleProperties.loadString(milestoneEntryProps, NewMilestone.PROP_FIELDS[i])
                          );
      }
    } catch (JournalException exc) {
      // A failed lookup is only logged; variables set before it stay in the scope and the rest
      // stay unset.
      Debug.logWarning(Debug.sdltag, exc, "edit milestone setup failed");
    } catch (AuthenticationException exc) {
      Debug.logWarning(Debug.sdltag, exc, "edit milestone setup failed");
    }
  }
}
