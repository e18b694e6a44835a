/*
 * Tells the base follow-up form which entry a corrective-action form follows up, which template it
 * uses, and which form field records that target.
 */
package com.bralatix.tom.data;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.tom.TomUtil;

import core.traction.Engine;

public final class CAEntryForm extends FollowUpEntryForm {
	private static final String	FORM_FIELD_NAME_FEEDBACK			= "qm_feedback_followup";
	private static final String	FORM_FIELD_NAME_NC					= "qm_nc_followup";
	private static final String	FORM_FIELD_NAME_CORRECTION_TARGET	= "qm_ca_correction_target";

	public CAEntryForm(Context context, FormDefinition definition) {
		super(context, definition);
	}

	@Override
	protected final TractionId getFollowUpTargetId() {
		// Targets are tried in the order NC, feedback, risk, and the first valid id wins, so an NC
		// outranks feedback.
		TractionId nc = QMUtil.getTargetNCFromFormPropertiesQ(formProperties(), context);
		if (nc.isValid()) {
			return nc;
		}

		TractionId feedback = QMUtil.getTargetFeedbackFromFormPropertiesQ(formProperties(), context);
		if (feedback.isValid()) {
			return feedback;
		}

		// The risk lookup has no validity check, so its id is returned even when invalid.
		return TomUtil.getTargetRiskFromCAFormPropertiesQ(formProperties(), context);
	}

	@Override
	protected final TractionId getTemplateId() {
		// The template id is read from the journal's namespace property, not from the form's
		// properties.
		return Engine.atoms.loadId(context.getJournal().getJournalProperties().getNamespace("qm_ca_template"));
	}

	@Override
	protected final String getFollowUpTargetIdFormFieldName(Entry followUpTarget) {
		// These three class names match the three target lookups, and any other class throws
		// ConfigurationException.
		switch (followUpTarget.getEntryClass().getName()) {
		case "qm_feedback":
			return FORM_FIELD_NAME_FEEDBACK;
		case "qm_nc":
			return FORM_FIELD_NAME_NC;
		case "tom_risk":
			return FORM_FIELD_NAME_CORRECTION_TARGET;
		default:
			throw new ConfigurationException("Unhandled EntryClass '" + followUpTarget.getEntryClass().getName() + "'");
		}
	}
}
