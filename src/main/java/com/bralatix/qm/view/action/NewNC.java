/*
 * Action for a new NC form that may be started from a feedback entry. Only a qm_feedback entry
 * found in scope or view qualifies as the target. With a target, its name goes into the title and
 * its id is sent as feedback_fqid. Without one, the form is titled with the qm_nc display name.
 */
package com.bralatix.qm.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewNC extends NewFollowUpEntry {

  public NewNC(Configuration config) {
    super(config);
  }

  @Override
  public final ViewActionDisplay createActionDisplay(Context context) {
    return new Display(context);
  }

  protected class Display extends NewFollowUpEntry.NewFollowUpEntryDisplay {

    Display(Context context) {
      super(context);
    }
    
    @Override
    protected final Entry getEligibleFollowUpTargetEntry() {
      
      Entry couldBeFollowUpTargetEntry = getEntryFromScopeOrView();
      
      if (couldBeFollowUpTargetEntry == null) {
        return null;
      }
      
      switch (couldBeFollowUpTargetEntry.getEntryClass().getName()) {
      case "qm_feedback":
        // Any entry that is not qm_feedback, including another NC, yields null, and the form then
        // opens without a linked target.
        return couldBeFollowUpTargetEntry;
      default:
        return null;
      }
    }

    @Override
    protected final String getDefaultFormTitle() {
      return i18n.msg("@quality", "entry_class_qm_nc_display_name");
    }

    @Override
    protected final String getFormTitleForFollowUpEntry(Entry followUpTarget) {
      return i18n.msg("@quality",
                      "form_default_title_nc_for_feedback", new String[]{followUpTarget.getTractionId().getName()});
    }

    @Override
    protected final String getFollowUpTargetIdGwtActionPropertyName(Entry followUpEntry) {
      // Only feedback entries can be targets, so the name is fixed and the argument is not read.
      return "feedback_fqid";
    }
  }
}
