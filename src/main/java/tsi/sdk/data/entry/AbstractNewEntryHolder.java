package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.ProjectSettings_;

/**
 * Abstract base class for things that are fundamentally a delegate for a {@link NewContentEntry}.
 * 
 * Subclasses/users may need to know the specific interface, whether it be {@link NewEntry},
 * {@link NewEdit}, {@link NewMailEntry} or {@link MailReply}.
 * This base class holds those instances so the actual operations on those can be kept together here.
 *
 */
public abstract class AbstractNewEntryHolder  {
	/**
	 * The pre-entry.
	 */
	protected final NewContentEntry entry;
	/**
	 * The {@link #entry} as a {@link NewEntry} if it is one,
	 * or else null.
	 */
	protected final NewEntry newEntry;
	/**
	 * The {@link #entry} as a {@link NewEdit} if it is one,
	 * or else null.
	 */
	protected final NewEdit edit;
	/**
	 * The {@link #entry} as a {@link NewMailEntry} if it is one,
	 * or else null.
	 */
	protected final NewMailEntry mail;
	/**
	 * The {@link #entry} as a {@link MailReply} if it is one,
	 * or else null.
	 */
	protected final MailReply reply;
	/**
	 * The {@link GetPutProperty} from the {@link #entry}.
	 */
	protected final GetPutProperty entryProperties;

	/**
	 * Lazily cached project settings for this entry.
	 * @see #getProjectSettings(Context)
	 */
	protected ProjectSettings projectSettings;

	/**
	 * Each typed view is null unless entry implements that interface; several may be non-null at
	 * once.
	 */
	protected AbstractNewEntryHolder(NewContentEntry entry) {
		this.entry = entry;
		this.newEntry = ObjectsUtil.castIfAssignmentCompatible(entry, NewEntry.class);
		this.edit = ObjectsUtil.castIfAssignmentCompatible(entry, NewEdit.class);
		this.mail = ObjectsUtil.castIfAssignmentCompatible(entry, NewMailEntry.class);
		this.reply = ObjectsUtil.castIfAssignmentCompatible(entry, MailReply.class);
		// Cached once here, so later reads use this same properties object.
		this.entryProperties = entry.getProperties();
	}

	/**
	 * Get the {@link ProjectSettings} of the {@link #entry}'s project, or the defaults
	 * if it has no project. This is lazily cached.
	 * @see ProjectSettings_
	 */
	protected final ProjectSettings getProjectSettings(Context context) {
		// The cache is filled on first call only; later project changes on the entry are not seen.
		if (this.projectSettings == null) {
			final Project postProject = entry.getProject();
			// An entry without a project falls back to the default settings.
			if (postProject == null)
				projectSettings = ProjectSettings_.forDefaults();
			else
				this.projectSettings = postProject.getSettings();
		}
		return this.projectSettings;
	}

	/**
	 * Helper method for warning about any inapplicable field.
	 * @param fieldName the name of the relevant field.
	 * @param warning the reason the field does not apply.
	 */
	protected void warnInapplicableField(String fieldName, String warning) {
		Debug.logWarning("The field " + fieldName +
				" does not apply to this " + getClass().getName() + "'s " + entry + " (" + warning + ").");
	}
}
