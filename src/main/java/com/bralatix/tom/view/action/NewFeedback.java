/*
 * Extends the new-article GWT form so that, when the current entry is a tom_process or is linked
 * to one, the form defaults to that process. It also defaults the project to the first associated
 * project the user can author, and sets onsave to rv. The defaults are added after the superclass
 * has filled in its own properties.
 */
package com.bralatix.tom.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.NewArticle;

public final class NewFeedback extends NewArticle {

	public NewFeedback(Configuration config) {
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
			// This display is launched only through GWT action properties, so the URL-based launch
			// path is refused.
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
			// The superclass properties are written first so the process defaults below are added
			// on top of them.
			super.modifyNormalGwtActionProperties(gwtActionProps);

			if (applyCurrentEntry(gwtActionProps)) {
				// onsave is set only when a process was actually applied.
				gwtActionProps.putProperty("onsave", "rv");
			}
		}

		private final boolean applyCurrentEntry(GetPutProperty gwtActionProps) {
			Entry entry = getEntryFromScopeOrView();
			if (entry == null) {
				return false;
			}

			switch (entry.getEntryClass().getName()) {
			case "tom_process":
				setDefaultProcess(gwtActionProps, entry);
				return true;

			default:
				// For other entries, the linked process is loaded with a clean journal request; on
				// failure a warning is logged and false is returned, leaving onsave unset.
				TractionId processId = TomUtil.getProcessId(entry);
				if (processId != null) {
					try {
						setDefaultProcess(gwtActionProps, context.getJournal().getEntry(processId, context.createCleanJournalRequest()));
						return true;
					} catch (AuthenticationException | JournalException e) {
						Debug.logWarning(Debug.action, e, "Failed to load process " + processId);
					}
				}
			}

			return false;
		}

		private final void setDefault(GetPutProperty gwtActionProps, Entry entry, String name) {
			// The entry's original id fqid is stored as a long under the given name among the form
			// defaults.
			SimpleProperties.saveLong(getGwtActionPropertiesFormDefaults(gwtActionProps), name, entry.getOriginalId().getFqid());
		}

		private final void setDefaultProcess(GetPutProperty gwtActionProps, Entry process) {
			setDefault(gwtActionProps, process, "tom_process");

			Project authorProcessProj = TomUtil.getFirstAuthorProcessAssociatedProject(process);
			if (authorProcessProj != null) {
				// The project is set only when some associated project is authorable by the user.
				SimpleProperties.saveInt(gwtActionProps, "project", authorProcessProj.getId());
			}
		}
	}
}
