/*
 * Builds the Change Action entry form as a follow-up to an existing record. The follow-up target
 * is read from the form properties, first as a nonconformance and then as a feedback entry. The
 * target's entry class chooses which form field carries the target id, and the template id comes
 * from the journal's "qm_ca_template" property.
 */
package com.bralatix.qm.data;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;

import core.traction.Engine;

/**
 * Change Action entry form.
 */
public final class CAEntryForm extends FollowUpEntryForm {
   
   private static final String FORM_FIELD_NAME_FEEDBACK  = "qm_feedback_followup";
   private static final String FORM_FIELD_NAME_NC        = "qm_nc_followup";

   public CAEntryForm(Context context, FormDefinition formDef) {
      super(context, formDef);
   }
   
   /*
    * Implementation of abstracts.
    */

   @Override
   protected final TractionId getFollowUpTargetId() {
      // First NC, then feedback...
      TractionId id = QMUtil.getTargetNCFromFormPropertiesQ(formProperties(), context);
      // Feedback is tried only when no valid NC target was found, so when both are given the NC
      // wins; if neither is valid the invalid id is returned as is.
      if (!id.isValid())  id = QMUtil.getTargetFeedbackFromFormPropertiesQ(formProperties(), context);
      return id;
   }

   @Override
   protected final TractionId getTemplateId() {
      // Read from the current context's journal properties, so each journal can configure its own
      // template.
      return Engine.atoms.loadId(context.getJournal().getJournalProperties().getNamespace("qm_ca_template"));
   }

   @Override
   protected final String getFollowUpTargetIdFormFieldName (Entry followUpTarget) {
      switch (followUpTarget.getEntryClass().getName()) {
         case "qm_feedback":  return  FORM_FIELD_NAME_FEEDBACK;
         case "qm_nc":        return  FORM_FIELD_NAME_NC;
      }
      
      // Any entry class other than qm_feedback or qm_nc reaches this point and is treated as a
      // configuration error.
      throw new ConfigurationException("Unhandled EntryClass '" + followUpTarget.getEntryClass().getName() + "'");
   }
}
