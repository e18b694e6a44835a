package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.ProjectDeletionException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.file.FileManipulationException;

import java.io.IOException;

import tsi.file.webdav.slide.SlideFileRef;
import tsi.util.i18nUtil;

/**
 * A view for deleting a project.  This view verifies that a user is a server
 * admin in the project where they make the request.
 *
 */
public class DeleteProject extends ManageProject {

	@Override
	protected String getDefaultTitle() {
		return "Delete Project";
	}

	@Override
	protected String getDefaultSdlTemplate() {
		return "com.bralatix.sdl.admin.deleteproject";
	}
	
	/**
	 * Applies changes
	 * @throws IOException 
	 */
	@Override
	protected void apply()
	throws IOException {
		do_delete();	
	}

	/**
	 * Describes the minimum administrative privileges required 
	 * to be able to invoke this view.
	 */
	@Override
	protected AdminType getAdminType() {
		return AdminType.SERVER;
	}
	
	protected boolean deletionSuccessful = false;

	
	public static final String PARAM_TRANSPLANT_PROJID = "transplant_projid";

	
	/** Deletes the current project, moving its admin records into the project
	 * given by {@link #PARAM_TRANSPLANT_PROJID}, and then removes the project's
	 * share and attachments folders.  The deletion is refused if no valid
	 * transplant project other than the one being deleted is specified.
	 * */
	private void do_delete()
	throws IOException {
		// Lower-cased here, before the deletion, so the share folder path can still be built from
		// the name once the project itself is gone.
		String rootName = target.getName().toLowerCase();
		// Integer.MIN_VALUE marks a missing parameter, so no project lookup is attempted when the
		// URL carries no transplant id.
		int moveToProjId = SimpleProperties.loadInt(context.getUrl(), PARAM_TRANSPLANT_PROJID, Integer.MIN_VALUE);
		Project moveToProject = null;
		if (moveToProjId != Integer.MIN_VALUE) {
			moveToProject = Engine.atoms.getProject(moveToProjId);
		}
		if (moveToProject == null) {
			addErrorMessage("There was no project specified into which transplanted admin records should be moved.");
			return;
		}
		else if (! moveToProject.isValid()) {
			addErrorMessage("The project specified into which transplanted admin records should be moved was not valid (project ID was " + moveToProjId + ").");
			return;
		}
		else if (moveToProject.equals(target)) {
			addErrorMessage("Can't transplant admin records into the same project being deleted.");
			return;			
		}
		
		// Delete the project first.
		try {
			// The deletion runs before any folder removal, so if it fails the share and
			// attachments folders are left untouched.
			context.getSdkFactory().createProjectDeletion(context, target, moveToProject).submit();

			/* After we delete the project, the current context regards the current scope (i.e. project) as being invalid.*/
			TractionUrl newUrl = context.getUrl().copy();
			// The project scope is reset to "*" because the deleted project is no longer a valid
			// scope for anything rendered afterwards.
			newUrl.setProj("*");
			context.setUrl(newUrl);
			
			/* Can't do any more journal operations, so slam the window down.*/
			isDirty = false;
			// This flag drives the "finished" template variable set in modifyScopeOther.
			deletionSuccessful = true;
			addConfirmationMessage("The project " + target.getDisplayName() + " / " + target.getName() + " (id = " + target.getId() + ") was successfully deleted.");			
		} catch (AuthenticationException ae) {
			ae.bail(context);
			return;
		} catch (ProjectDeletionException pde) {
			// An authentication failure wrapped inside the deletion exception is bailed the same
			// way as a direct one. The error is then logged and reported whatever the cause.
			if (pde.wrapsException() && pde.getCause() instanceof AuthenticationException) {
				((AuthenticationException)pde.getCause()).bail(context);
			}
			pde.printStackTrace(Debug.log);
			addErrorMessage(pde.getMessage());
			return;
		}

		// Now remove the project share folder.
		try {
			// This path is built from the lower-cased project name, while the attachments path
			// below comes from i18nUtil.project2filename.
			String shareFolderPath = "/db/share/" + rootName;
			Debug.setup.println("Attempting to delete the project share folder ", shareFolderPath);
			deleteFolder(shareFolderPath);
			addConfirmationMessage("Successfully deleted project share folder located at " + shareFolderPath + ".");
		} catch (Exception e) {
			// Failures here are reported, not thrown.
			e.printStackTrace(Debug.log);
			addErrorMessage("The project share folder could not be deleted.  Please look at the logfile.");
		}

		// Attachments
		try {
			// The cast to Project_ holds only when target is the journal atom implementation.
			String attachmentsFolderPath = "/db/attachments/" + i18nUtil.project2filename((Project_)target).toLowerCase();
			Debug.setup.println("Attempting to delete the project attachments folder ", attachmentsFolderPath);
			deleteFolder(attachmentsFolderPath);
			addConfirmationMessage("Successfully deleted project attachments folder located at " + attachmentsFolderPath + ".");
		} catch (Exception e) {
			e.printStackTrace(Debug.log);
			addErrorMessage("The folder for attachments to entries in this project could not be removed.  This may just mean that there are no entries in this project that have attachments.  Please look at the logfile.");
		}
	}
	
	/**
	 * Delete a folder.
	 * @param folderPath a non-null path to a folder.
	 * @throws FileManipulationException indicating what went wrong if this operation could
	 * not be completed.
	 */
	private final void deleteFolder(final String folderPath)
	throws FileManipulationException, TractionRuntimeException {
		SlideFileRef.getInstance(ctx(), folderPath).delete();
	}

	@Override
	protected void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		// "finished" is only published when a target project exists, so templates rendered without
		// a target never see it.
		if (this.target != null) {
			scope.setVariable("finished", String.valueOf(deletionSuccessful));
		}
	}
}
