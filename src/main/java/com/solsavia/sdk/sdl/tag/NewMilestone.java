/*
 * Sets the edit.milestone.* scope variables for a newly created milestone entry. Each label
 * variable comes from the request URL, preferring the named field and then the 1-based
 * "edit_labelsN" parameter. Each property variable comes from the new entry's "milestone" property
 * namespace. EditMilestone reads the same four arrays to fill the same variables when an existing
 * entry is edited, so these arrays define the variable names both tags expose.
 */
package com.solsavia.sdk.sdl.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.edit.tag.NewNormalEntryTag;

public class NewMilestone extends NewNormalEntryTag
{
  /**
   * The four arrays form two parallel pairs: LABEL_FIELDS[i] maps to LABEL_VARS[i] and
   * PROP_FIELDS[i] to PROP_VARS[i]. EditMilestone.LABEL_PATTERNS also follows the LABEL_FIELDS
   * order, so reordering one means reordering the others.
   */
  public static final String[] LABEL_FIELDS = {"status",
                                               "milestone_existing",
                                               "manager_existing",
                                               "sponsor_existing",
                                               "phase_existing",
                                               "category_existing",
                                               "health",
                                               "priority_existing"};
  /**
   * Each value becomes the suffix after "edit.milestone."; for example, index 1 reads
   * "milestone_existing" and sets edit.milestone.name.
   */
  public static final String[] LABEL_VARS =   {"status",
                                               "name",
                                               "manager",
                                               "sponsor",
                                               "phase",
                                               "category",
                                               "health",
                                               "priority"};

  /**
   * These are keys inside the entry's "milestone" namespace, not request parameters; for example,
   * "sdate" is copied to edit.milestone.date.start.
   */
  public static final String[] PROP_FIELDS = {"sdate",
                                              "ddate",
                                              "sodate",
                                              "itmanhours",
                                              "proposalformstatus",
                                              "dependency",
                                              "proposalformsubmitted"  };
  public static final String[] PROP_VARS =   {"date.start",
                                              "date.delivery",
                                              "date.signoff",
                                              "itmanhours",
                                              "proposalformstatus",
                                              "dependency",
                                              "proposalformsubmitted"  };

  public NewMilestone(Configuration config)
  {
    super(config);
  }

  protected void modifyScopeForSuccessCustom(Scope scope, EditFormData formData, NewEntry newEntry)
  {
    CTractionUrl url = scope.getContext().getUrl();

    // Worked case for i = 0: the "status" parameter is used if present, otherwise "edit_labels1",
    // otherwise the empty string.
    for(int i = 0; i < LABEL_FIELDS.length; i++) {
      // Here the fallback default is "" instead of null, so every label variable is set to a
      // string.
      scope.setVariable("edit.milestone." + LABEL_VARS[i],
                        SimpleProperties.loadString(url, LABEL_FIELDS[i],
                                                    SimpleProperties.loadString(url, "edit_labels" + (i+1), "")
                                                    )
                        );
    }

    // Properties are read from the "milestone" namespace of the new entry, not from the request.
    GetProperty milestoneEntryProps = newEntry.getProperties().toReadOnly().getNamespace("milestone");

    for(int i = 0; i < PROP_FIELDS.length; i++) {
      // No default is passed here, unlike the label loop, so a missing property gets whatever
      // loadString returns without one.
      scope.setVariable("edit.milestone." + PROP_VARS[i],
                        SimpleProperties.loadString(milestoneEntryProps, PROP_FIELDS[i])
                        );
    }
  }
}
