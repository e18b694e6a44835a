/*
 * Supplies the three hooks the inherited follow-up form needs: the target item read from this
 * form's properties, a template id taken from server journal settings, and the form field that
 * carries the target's id.
 */
package com.bralatix.tom.data;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;

import core.traction.Engine;

import tsi.admin.ServerAdmin;

public final class NCEntryForm extends FollowUpEntryForm {
    public static final String FORM_FIELD_NAME_FEEDBACK = "qm_feedback_followup";

    public NCEntryForm(
            final Context context, final FormDefinition definition
    ) {
        super(context, definition);
    }

    @Override
    protected final TractionId getFollowUpTargetId() {
        // The target is resolved from the current form properties, so it depends on what was
        // submitted with this form.
        return QMUtil.getTargetFeedbackFromFormPropertiesQ(formProperties(), context);
    }

    @Override
    protected final TractionId getTemplateId() {
        // Looks up the "qm_nc_template" namespace in the journal properties, falling back to
        // defaults, and loads it as an id.
        return Engine.atoms.loadId(ServerAdmin.getJournalInfo().getJournalDataInterpreter()
                .getPropertiesWithDefaults().getNamespace("qm_nc_template"));
    }

    @Override
    protected final String getFollowUpTargetIdFormFieldName(final Entry followUpTarget) {
        // The followUpTarget argument is ignored, so every target uses the same field.
        return FORM_FIELD_NAME_FEEDBACK;
    }
}
