package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.file.FileManipulationException;

import java.io.IOException;

import tsi.file.webdav.slide.SlideFileRef;
import tsi.sdk.Context_;
import tsi.util.i18nUtil;

public class RenameProject extends ManageProject {

	public RenameProject(ViewAssembly assembly) {
		super(assembly);
	}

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
		// Defaults to the current name, which the checks below report as an unchanged name.
		String newName = SimpleProperties.loadString(context.getUrl(),
				"newname", target.getName());
		if (newName == null)
			addErrorMessage("No new name specified.");
		else if (!NewProjectRecordProcessor.isValidProjectName(newName)) {
			addErrorMessage(i18n.core(
					"ssetup_projects_invalid_project_name_message", new String[]{newName}));
		} else {
			Project_ conflict = Engine.atoms.getProject(newName);
			// The unchanged check runs before the conflict check, so resubmitting the same name
			// reports that the name was not changed.
			if (target.getName().equals(newName))
				addErrorMessage("You did not change the name of the project.");
			else if (conflict.isValid())
				addErrorMessage(i18n.core(
						"ssetup_projects_project_already_exists_message",
						new String[]{newName}));
			else
				do_rename(newName);
		}
	}

	/**
	 * Change the name of the project, and rename the share and attachments
	 * directories.
	 * 
	 * @param newName
	 *            the new name for <code>target</code>
	 */
	private void do_rename(String newName) throws IOException {

		Debug.setup.println("Renaming project ", target.getId(), " from '",
				target.getName(), "' to '", newName, "'...");
		Project_ target_ = (Project_) target;

		String displayName = SimpleProperties.loadString(
				context.getUrl(), "displayname", null);
		
		boolean thisConfigured = (displayName != null);
		// When the old display name equalled the old project name (ignoring case) and no display
		// name was given, the display name follows the new name; an empty value clears it.
		if (thisConfigured || !target.getName().equalsIgnoreCase(target_.getProjectDataInterpreter().getDisplayName())) {
			if ("".equals(displayName)) {
				displayName = null;
			}
		} else {
			// the existing display name was the same as the project name
			displayName = newName;
		}
		
		try {
			ProjectSettingsChange change = context.getSdkFactory().createProjectSettingsChange(target);
			change.setName(newName);
			change.getPropStore().putProperty("displayname", displayName);
			change.submit();
		} catch (AuthenticationException e) {
			// bail is expected to end the view; otherwise execution continues with the folder
			// renames.
			e.bail(context);
		} catch (SettingsChangeException e) {
			Debug.logError(e, "Failed to apply space rename");
			addErrorMessage(e.getMessage());
			return;
		}

		addConfirmationMessage("The project " + target.getName()
				+ " was successfully renamed to " + newName + ".");

		/*
		 * Rename project share and attachment folders.
		 */
		String oldRootName = target.getName().toLowerCase();
		String newRootName = newName.toLowerCase();
		try {
			// The folder renames run after the settings change is committed; each failure is
			// reported on its own and the rename itself is not rolled back.
			renameFolder("/db/share/" + oldRootName, newRootName);
		} catch (Exception e) {
			e.printStackTrace(Debug.log);
			addErrorMessage("The project share folder could not be renamed.  Please look at the logfile.");
		}

		try {
			renameFolder("/db/attachments/"
					+ i18nUtil.project2filename((Project_) target)
							.toLowerCase(),
					i18nUtil.projectname2filename(newRootName, target.getId())
							.toLowerCase());
		} catch (Exception e) {
			Debug.logError(
					e,
					"The folder for attachments to entries in this project could not be renamed.");
			addErrorMessage("The folder for attachments to entries in this project could not be renamed. Please review the log file for more details.");
		}

		// I changed the name of a project
		Engine.meta.updateRapidSelector();

		// Fix up current project
		TractionUrl newUrl = context.getUrl().copy();
		// The current URL still names the old project, so later links use the new name.
		newUrl.setProj(newName);
		context.setUrl(newUrl);

		// now reload from id
		target = Engine.atoms.getProject(target.getId());
		
		isDirty = false;
	}

	/**
	 * Rename the folder.
	 * 
	 * @param oldFolderName
	 *            the old name
	 * @param newFolderName
	 *            the new name
	 * @throws FileManipulationException
	 *             if we can't obtain the slide file reference
	 * @throws TractionRuntimeException
	 *             if we fail to rename
	 */
	private final void renameFolder(String oldFolderName, String newFolderName)
			throws FileManipulationException, TractionRuntimeException {
		// The file reference is closed even when the rename throws.
		try (SlideFileRef folder = SlideFileRef.getInstance((Context_) context,
				oldFolderName)) {
			folder.rename(newFolderName);
		}
	}
}
