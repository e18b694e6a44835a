/*
 * Action for a new corrective-action form, titled with the qm_ca display name. The form can be
 * opened on its own or from a feedback, NC or risk entry. Its Display supplies the hooks that
 * NewFollowUpEntry calls: which entry found in scope or view counts as the target, the form title,
 * and the GWT property name that carries the target's id.
 */
package com.bralatix.qm.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewCA extends NewFollowUpEntry {

  public NewCA(Configuration config) {
    super(config);
  }

  @Override
  public final ViewActionDisplay createActionDisplay(Context context) {
    return new Display(context);
  }
  
  private final class Display extends NewFollowUpEntry.NewFollowUpEntryDisplay {

    Display(Context context) {
      super(context);
    }

    @Override
    protected final Entry getEligibleFollowUpTargetEntry() {
      
      Entry couldBeFollowUpTargetEntry = getEntryFromScopeOrView();
      
      if (couldBeFollowUpTargetEntry == null) {
        return null;
      }
      
      // Only qm_feedback, qm_nc and tom_risk entries qualify. Any other class returns null, so the
      // base class sets only the default title.
      switch (couldBeFollowUpTargetEntry.getEntryClass().getName()) {
      case "qm_feedback":
      case "qm_nc":
      case "tom_risk":
        return couldBeFollowUpTargetEntry;
      default:
        return null;
      }
    }

    @Override
    protected final String getDefaultFormTitle() {
      return i18n.msg("@quality",
                      "entry_class_qm_ca_display_name");
    }

    @Override
    protected final String getFormTitleForFollowUpEntry(Entry followUpTarget) {
      
      // The target's name fills the message's single argument. For example, a qm_nc target uses
      // form_default_title_ca_for_nc. A tom_risk target falls through to the default title.
      switch (followUpTarget.getEntryClass().getName()) {
      case "qm_nc":
        return i18n.msg("@quality",
                        "form_default_title_ca_for_nc",
                        new String[]{followUpTarget.getTractionId().getName()});
        
      case "qm_feedback":
        return i18n.msg("@quality",
                        "form_default_title_ca_for_feedback",
                        new String[]{followUpTarget.getTractionId().getName()});
        
      default:
        return getDefaultFormTitle();
      }
    }

    @Override
    protected final String getFollowUpTargetIdGwtActionPropertyName(Entry followUpTarget) {
      
      // The property name tells the form which kind of entry the fqid refers to: an NC or a
      // feedback.
      switch (followUpTarget.getEntryClass().getName()) {
      case "qm_nc":
        return "nc_fqid";
        
      case "qm_feedback":
        return "feedback_fqid";
        
      default:
        // A tom_risk target reaches this branch, so no property name is supplied for it.
        return null;
      }
    }

  }

}
