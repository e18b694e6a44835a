/*
 * Launches the form for a new qm_ca entry as a follow-up to a qm_feedback, qm_nc, tom_risk or
 * audit_finding entry. Display fills in the hooks of NewFollowUpEntry.Display: entry class,
 * eligible target, titles, target id property name and form factory name. The base class uses them
 * to build the GWT action properties. For audit findings, modifyNormalGwtActionPropertiesOther
 * then adds defaults for the finding, its process, profile, event, trigger type and issue type.
 */
package com.bralatix.tom.view.action;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;

public final class NewCA extends NewFollowUpEntry {

	public NewCA(Configuration config) {
		super(config);
	}

	public final ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}

	private final class Display extends NewFollowUpEntry.Display {

		private Display(Context context) {
			super(context);
		}

		@Override
		protected final EntryClass getEntryClass() {
			// The entry class is looked up by name on each call, and the base class uses it both
			// for the author check and for the tool's display name.
			return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("qm_ca");
		}

		@Override
		protected final Entry getEligibleFollowUpTargetEntry() {
			Entry entry = getEntryFromScopeOrView();
			if (entry == null) {
				return null;
			}

			// Only these four classes are eligible, and any other class gives null, so the base
			// class falls back to the default title and, when requires_followup_target is set,
			// hides the tool.
			switch (entry.getEntryClass().getName()) {
			case "qm_feedback":
			case "qm_nc":
			case "tom_risk":
			case "audit_finding":
				return entry;
			default:
				return null;
			}
		}

		@Override
		protected final String getDefaultFormTitle() {
			return i18n.msg("@quality", "entry_class_qm_ca_display_name");
		}

		@Override
		protected final String getFormTitleForFollowUpEntry(Entry followUpTarget) {
			// Each class picks its own title message with the target's name as argument;
			// audit_finding reads from the @tom bundle while the others use @quality.
			switch (followUpTarget.getEntryClass().getName()) {
			case "qm_nc":
				return i18n.msg("@quality", "form_default_title_ca_for_nc",
						followUpTarget.getTractionId().getName());

			case "qm_feedback":
				return i18n.msg("@quality", "form_default_title_ca_for_feedback",
						followUpTarget.getTractionId().getName());

			case "tom_risk":
				return i18n.msg("@quality", "form_default_title_ca_for_target",
						followUpTarget.getTractionId().getName());

			case "audit_finding":
				return i18n.msg("@tom", "form_default_title_ca_for_finding",
						followUpTarget.getTractionId().getName());
			default:
				return getDefaultFormTitle();
			}
		}

		@Override
		protected final String getFollowUpTargetIdGwtActionPropertyName(Entry followUpTarget) {
			// The base class stores the target's original fqid under the name returned here, and
			// these four cases match the classes accepted by getEligibleFollowUpTargetEntry.
			switch (followUpTarget.getEntryClass().getName()) {
			case "qm_nc":
				return "nc_fqid";
			case "qm_feedback":
				return "feedback_fqid";
			case "tom_risk":
				return "risk_fqid";
			case "audit_finding":
				return "audit_finding";
			default:
				return null;
			}
		}

		@Override
		protected final String getEntrySetupFormFactoryName() {
			// Returning null makes StringUtils.isNotBlank fail in the base class, so it launches
			// the normal dialog with the qm_ca form rather than a setup dialog.
			return null;
		}

		@Override
		protected final String getEntryFormFactoryName() {
			return "qm_ca";
		}

		@Override
		protected final void modifyNormalGwtActionPropertiesOther(GetPutProperty gwtActionProps, Entry followUpTarget) {
			// Runs only when the target is an audit finding; the base class passes null here when
			// it found a process or no target.
			if (SdkServiceUtil.checkRequiredEntryClass(followUpTarget, "audit_finding")) {
				setDefaultEntryLabelNameBucketValue(gwtActionProps, followUpTarget, "audit_finding", "audit_finding");
				setDefaultEntryLabelNameBucketValue(gwtActionProps, TomUtil.getProcess(followUpTarget), "tom_process", "tom_process");
				setDefaultEntryLabelNameBucketValue(gwtActionProps, AuditUtil.getProfile(followUpTarget), "audit_profile", "audit_profile");
				setDefaultEntryLabelNameBucketValue(gwtActionProps, AuditUtil.getEvent(followUpTarget), "audit_event", "audit_event");

				//Default the trigger type to Audit Finding
				NewCA.getGwtActionPropertiesFormDefaults(gwtActionProps).putProperty("qm_ca_triggertype", "+:\"Trigger Type:Audit Finding\"");

				//Default the issue type also if it's available on the Finding
				LabelNameBucket issueTypeBucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket("audit_finding_issuetype");
				// If the issue type bucket is not configured, the issue type is simply not
				// defaulted.
				if (issueTypeBucket != null) {
					LabelIterator labels = followUpTarget.getAllLabels().getMatching(issueTypeBucket);
					// Only the first matching label on the finding is used, even if it carries
					// several.
					if (labels.hasNext()) {
						NewCA.getGwtActionPropertiesFormDefaults(gwtActionProps).putProperty("qm_ca_issuetype", "+" + labels.next().getLabelName().getRapidSelectorFormatLocal());
					}
				}
			}
		}
	}
}
