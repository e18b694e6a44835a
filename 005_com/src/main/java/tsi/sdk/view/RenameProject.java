package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.file.FileManipulationException;

import java.io.IOException;

import tsi.file.webdav.slide.SlideFileRef;
import tsi.sdk.Context_;
import tsi.util.i18nUtil;

/**
 * Rename a project.
 */
public class RenameProject extends ManageProject {

	@Override
	protected String getDefaultTitle() {
		return "Rename Project";
	}

	@Override
	protected String getDefaultSdlTemplate() {
		return "com.bralatix.sdl.admin.renameproject";
	}

	@Override
	protected void apply() throws IOException {

		// The current name is the default, so a request without "newname" falls through to the
		// unchanged-name check rather than the null check.
		String newName = SimpleProperties.loadString(context.getUrl(),
				"newname", target.getName());

		if( newName == null ) {
			addErrorMessage("No new name specified.");
		} else if(!NewProjectRecordProcessor.isValidProjectName(newName)) {
			addErrorMessage(i18n.core("ssetup_projects_invalid_project_name_message", new String[]{newName}));
		} else if( target.getName().equals(newName)) {
			addErrorMessage("You did not change the name of the project.");
		} else if(Engine.atoms.getProject(newName).isValid()) {
			addErrorMessage(i18n.core("ssetup_projects_project_already_exists_message", new String[]{newName}));
		} else {
			do_rename(newName);
		}

	}

	private void do_rename(String newName)
			throws IOException {
		Debug.setup.println("Renaming project ", target.getId(), " from '", target.getName(), "' to '", newName, "'...");

		Project_ target_ = (Project_) target;

		// If the displayName is not explicitly set, and the old project name matches the old displayName
		// then update the displayname to match the new name.  If the displayname has been setup
		// separately then don't touch it.
		String displayName = SimpleProperties.loadString(context.getUrl(),
				"displayname", null);

		String setDisplayName;
		// Display name follows the rename only when none was passed and the old one matched the
		// old name ignoring case; "" clears it, any other value is kept.
		if (displayName == null && target.getName().equalsIgnoreCase(target_.getProjectDataInterpreter().getDisplayName())) {
			// default setting - change displayName to match new name
			setDisplayName = newName;
		} else if ("".equals(displayName)) {
			// was explicitly cleared - leave as null
			setDisplayName = null;
		} else {
			// if a new value was passed, or if already exists - leave as is
			setDisplayName = displayName;
		}

		try {
			// The settings change must succeed first; on failure the method returns before
			// folders, URL or target are touched.
			ProjectSettingsChange change = context.getSdkFactory().createProjectSettingsChange(context, target);
			change.setName(newName);
			change.getPropStore().putProperty("displayname", setDisplayName);
			change.submit();
		} catch (AuthenticationException e) {
			e.bail(context);
		} catch (SettingsChangeException e) {
			Debug.logError(e, "Failed to apply space rename");
			addErrorMessage(e.getMessage() );
			return;
		}

		// if the settings change succeeded - continue with the other managers
		addConfirmationMessage("The project " + target.getName() + " was successfully renamed to " + newName + ".");

		// Rename the project share folder...
		String oldRootName = target.getName().toLowerCase();
		String newRootName = newName.toLowerCase();

		try {
			// Folder names are lower-cased, so a rename differing only in case asks for the same
			// folder name.
			renameFolder("/db/share/"+ oldRootName, newRootName);
		} catch (Exception e) {
			e.printStackTrace(Debug.log);

			addErrorMessage("The project share folder could not be renamed.  Please look at the logfile.");
		}

		try {
			renameFolder("/db/attachments/" + i18nUtil.project2filename((Project_) target).toLowerCase(),
					i18nUtil.projectname2filename(newRootName, target.getId()).toLowerCase());
		} catch (Exception e) {
			Debug.logError(e,
					"The folder for attachments to entries in this project could not be renamed.");
			addErrorMessage("The folder for attachments to entries in this project could not be renamed. " +
					"Please review the log file for more details.");
		}

		Engine.meta.updateRapidSelector();

		// subsequent update operations should work on the the renamed space.
		TractionUrl newUrl = context.getUrl().copy();
		newUrl.setProj(newName);
		context.setUrl(newUrl);

		// Reloaded by id, because the old Project object still reports the old name.
		target = Engine.atoms.getProject(target.getId()); // reload project, given new name.
		isDirty = false;
	}

	/**
	 * The folder reference is closed by try-with-resources whether or not the rename throws.
	 */
	private final void renameFolder(String oldFolderName, String newFolderName)
			throws FileManipulationException, TractionRuntimeException {
		try (SlideFileRef folder = SlideFileRef.getInstance((Context_) context, oldFolderName)) {
			folder.rename(newFolderName);
		}
	}

}
