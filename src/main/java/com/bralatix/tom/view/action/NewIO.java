/*
 * Extends the new-article GWT form with defaults taken from the current entry. For a risk,
 * feedback, process or audit finding entry, that entry is pre-set in the form's reference or
 * label-name buckets, and onsave is then set to rv. The defaults are written after the superclass
 * has filled in its own properties, and entries of other classes leave those properties unchanged.
 */
package com.bralatix.tom.view.action;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.NewArticle;

public final class NewIO extends NewArticle {

	public NewIO(Configuration config) {
		super(config);
	}

	public final ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}

	private final class Display extends NewArticleDisplay {

		private Display(Context context) {
			super(context);
		}

		protected final void modifyNormalNewUrl(TractionUrl newUrl) {
			// Only the GWT action path is supported, so the URL-based launch is refused.
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
			super.modifyNormalGwtActionProperties(gwtActionProps);

			if (applyCurrentEntry(gwtActionProps)) {
				// onsave is set only when one of the recognised entry classes was applied.
				gwtActionProps.putProperty("onsave", "rv");
			}
		}

		private final boolean applyCurrentEntry(GetPutProperty gwtActionProps) {
			Entry entry = getEntryFromScopeOrView();
			if (entry == null) {
				return false;
			}

			switch (entry.getEntryClass().getName()) {
			// A risk is put into the tom_followup_target_risk reference bucket under the
			// tom_improvement_target property.
			case "tom_risk":
				setDefaultReferenceBucketValue(gwtActionProps, entry, "tom_followup_target_risk", "tom_improvement_target");
				return true;
			case "qm_feedback":
				setDefaultReferenceBucketValue(gwtActionProps, entry, "qm_feedback_followup", "qm_feedback_followup");
				return true;
			case "tom_process":
				setDefaultReferenceBucketValue(gwtActionProps, entry, "tom_followup_target_risk", "tom_improvement_target");
				// Unlike NewFeedback, which saves a project id, this puts the project's name into
				// the project property, and only when TomUtil returns a project.
				Project process_project = TomUtil.getProcessAssociatedOnlyProject(entry);
				if (process_project != null) {
					gwtActionProps.putProperty("project", process_project.getName());
				}
				return true;
			case "audit_finding":
				// An audit finding defaults the finding itself, then its process both as a label
				// and as the improvement target, then its audit profile and event.
				setDefaultEntryLabelNameBucketValue(gwtActionProps, entry, "audit_finding", "audit_finding");
				Entry entryProcess = TomUtil.getProcess(entry);
				if (entryProcess != null) {
					setDefaultEntryLabelNameBucketValue(gwtActionProps, entryProcess, "tom_process", "tom_process");
					setDefaultReferenceBucketValue(gwtActionProps, entryProcess, "tom_followup_target_risk", "tom_improvement_target");
				}
				setDefaultEntryLabelNameBucketValue(gwtActionProps, AuditUtil.getProfile(entry), "audit_profile", "audit_profile");
				setDefaultEntryLabelNameBucketValue(gwtActionProps, AuditUtil.getEvent(entry), "audit_event", "audit_event");

				return true;
			}

			// Entries of any other class fall through here, so no defaults or onsave are added.
			return false;
		}
	}
}
