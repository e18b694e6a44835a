package com.bralatix.tom.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.AbstractFormLauncherViewAction;
import com.bralatix.view.action.AbstractNewEntryFormLauncherViewAction;

import org.apache.commons.lang3.StringUtils;

/**
 * This action displays a form to create a new entry that is pre-populated so
 * that it is a follow up to the current entry or its process.
 */
public abstract class NewFollowUpEntry extends AbstractNewEntryFormLauncherViewAction {

	protected final boolean requiresFollowUpTarget;

	public NewFollowUpEntry(Configuration config) {
		super(config);
		// When true, the tool is hidden unless an eligible follow-up target exists.
		requiresFollowUpTarget = SimpleProperties.loadBoolean(config, "requires_followup_target");
	}

	/**
	 * Only the display is used; this action has no request handler.
	 */
	public final ViewActionHandler createActionHandler(Context context) {
		throw new UnsupportedOperationException();
	}

	protected abstract class Display extends AbstractNewEntryFormLauncherDisplay {

		protected Display(Context context) {
			super(context);
		}

		public final boolean getUseGwtAction() {
			return true;
		}

		public final boolean showForItems() {
			return false;
		}

		public final boolean showForEntries() {
			return false;
		}

		public final boolean showForView() {
			return false;
		}

		public final int showToolMode() {
			// Tool stays hidden (0) unless the user can author, the class can be authored, and any
			// required target is present.
			if (!context.getSecurityManager().checkAuthorQ(null)) {
				return 0;
			}

			if (!getEntryClass().canAuthor(context, null)) {
				return 0;
			}

			if (!hasRequiredFollowUpTargetEntry()) {
				return 0;
			}

			// -1 is returned only after all three checks pass.
			return -1;
		}

		public final String getToolDisplayName() {
			return getNewEntryActionDisplayText(getEntryClass());
		}

		public final String getGwtActionKey() {
			return "form";
		}

		protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
			String setupFormFactoryName = getEntrySetupFormFactoryName();
			// A non-blank setup form name opens the form-setup dialog instead of the normal entry
			// form.
			if (StringUtils.isNotBlank(setupFormFactoryName)) {
				// form setup dialog
				SimpleProperties.saveString(gwtActionProps, "form", setupFormFactoryName);
				SimpleProperties.saveString(gwtActionProps, "dialogType", AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP.getGwtFormDialogTypeActionPropertyValue());

			} else {
				//normal (non-form-setup) dialog
				SimpleProperties.saveString(gwtActionProps, "form", getEntryFormFactoryName());
			}

			//if there is a default process project and a single project is specified in the URL, default the new entry's
			//project to the specified one
			Project defaultProject = TomUtil.getDefaultProcessProject(context);
			if (defaultProject != null) {
				String singleSpecifiedProjectIdOrName = getSingleProjFromUrl();
				if (singleSpecifiedProjectIdOrName != null) {
					Project singleSpecifiedProject = context.getSdkFactory().createProjectFromIdOrName(singleSpecifiedProjectIdOrName);
					//only if the specified project differs from the default process project,
					//and the user is an author on the specified project
					if (!defaultProject.equals(singleSpecifiedProject) && context.getSecurityManager().checkAuthorQ(singleSpecifiedProject)) {
						gwtActionProps.putIntProperty("project", singleSpecifiedProject.getId());
					}
				}
			}

			//First, try to derive the default process: the current entry if it is a process,
			//otherwise the process associated with the current entry

			Entry processEntry = getProcessEntry();
			// A process takes priority over a follow-up target; on this path no target FQID or
			// target title is set.
			if (processEntry != null) {// use process as follow up target
				SimpleProperties.saveLong(gwtActionProps, "default_tom_process", processEntry.getTractionId().getOriginal().getFqid());

				//if we're on the process NC view, set the 'after save' action to RV so the user goes back to where they were
				if ("process_nc".equals(context.getViewAssembly().getConfiguration().getName())) {
					gwtActionProps.putProperty("onsave", "rv");
				}

				//default the new entry's project to the first process-associated project the user can author
				Project firstAuthorProcessProj = TomUtil.getFirstAuthorProcessAssociatedProject(processEntry);
				if (firstAuthorProcessProj != null) {
					SimpleProperties.saveInt(gwtActionProps, "project", firstAuthorProcessProj.getId());
				}

				// Subclasses receive a null target here even if the current entry would also
				// qualify as a follow-up target.
				modifyNormalGwtActionPropertiesOther(gwtActionProps, null);//for sub-implementations to modify AFTER the normal props

			} else {
				Entry followUpTarget = getEligibleFollowUpTargetEntry();
				if (followUpTarget == null) {
					// With no target, the form uses the default title and leaves "onsave" unset.
					gwtActionProps.putProperty("title", getDefaultFormTitle());
					modifyNormalGwtActionPropertiesOther(gwtActionProps, null);//for sub-implementations to modify AFTER the normal props
					return;
				}

				//set the 'after save' action to RV - so the user goes back to where they were
				gwtActionProps.putProperty("onsave", "rv");

				//default the project to the follow-up target's containing project
				Project containingProject = followUpTarget.getContainingProject();
				//but only if the user can author in it
				if (context.getSecurityManager().checkAuthorQ(containingProject)) {
					SimpleProperties.saveInt(gwtActionProps, "project", containingProject.getId());
				}

				//get FQID property name via sub-implementation so we can populate the right property
				TractionId entryTractionId = followUpTarget.getOriginalId();
				// Uses the original ID's FQID, so an older version of the target still points at
				// the same entry.
				gwtActionProps.putLongProperty(getFollowUpTargetIdGwtActionPropertyName(followUpTarget), entryTractionId.getFqid());
				gwtActionProps.putProperty("title", getFormTitleForFollowUpEntry(followUpTarget));
				modifyNormalGwtActionPropertiesOther(gwtActionProps, followUpTarget);//for sub-implementations to modify AFTER the normal props
			}
		}

		protected void modifyNormalGwtActionPropertiesOther(GetPutProperty gwtActionProps, Entry followUpTarget) {
			//for sub-implementations to modify AFTER the normal props - other defaults
		}

		/**
		 * Reports true when no target is required; otherwise a target must exist.
		 */
		private final boolean hasRequiredFollowUpTargetEntry() {
			if (!requiresFollowUpTarget) {
				return true;
			}

			if (getEligibleFollowUpTargetEntry() == null) {
				return false;
			}

			return true;
		}

		protected abstract EntryClass getEntryClass();

		/**
		 * Extension point used to fetch the entry upon which the user is trying to
		 * create a follow-up entry
		 */
		protected abstract Entry getEligibleFollowUpTargetEntry();

		protected abstract String getDefaultFormTitle();

		protected abstract String getFormTitleForFollowUpEntry(Entry followUpTarget);

		protected abstract String getFollowUpTargetIdGwtActionPropertyName(Entry followUpTarget);

		protected abstract String getEntrySetupFormFactoryName();

		protected abstract String getEntryFormFactoryName();

		/**
		 * Returns the current entry when it is a process, otherwise its associated process; a
		 * process that cannot be loaded is logged and null is returned.
		 */
		private final Entry getProcessEntry() {
			Entry entry = getEntryFromScopeOrView();
			if (entry != null && "tom_process".equals(entry.getEntryClass().getName())) {
				return entry;
			}

			// fall back to looking for an associated process
			if (entry != null) {
				TractionId processId = TomUtil.getProcessId(entry);
				if (processId != null) {
					try {
						return context.getJournal().getEntry(processId, context.createCleanJournalRequest());
					} catch (AuthenticationException | JournalException e) {
						Debug.logWarning(Debug.action, e, "Failed to load process " + processId);
					}
				}
			}

			return null;
		}
	}
}
