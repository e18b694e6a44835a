/*
 * Deletes the target project when the form is applied, after validating a second project chosen to
 * receive its transplanted admin records, and then removes the project's share and attachments
 * folders. apply runs do_delete. On success, do_delete clears the project from the current URL,
 * resets isDirty and sets deletionSuccessful, which modifyScopeOther passes to the template as
 * "finished" whenever a target exists. A validation or deletion failure adds an error message and
 * returns before any folder is touched. Each folder failure is logged and reported on its own and
 * does not undo the deletion.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.ProjectDeletionException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.file.FileManipulationException;

import java.io.IOException;

import tsi.file.webdav.slide.SlideFileRef;
import tsi.util.i18nUtil;

public class DeleteProject extends ManageProject {
    public DeleteProject(final ViewAssembly va) {
        super(va);
    }

    @Override
    protected String getDefaultTitle() {
        return "Delete Project";
    }

    @Override
    protected String getDefaultSdlTemplate() {
        return "com.bralatix.sdl.admin.deleteproject";
    }

    @Override
    protected void apply() throws IOException {
        do_delete();
    }

    @Override
    protected AdminType getAdminType() {
        return AdminType.SERVER;
    }

    // Fields

    protected boolean deletionSuccessful = false;
    /**
     * Form parameter holding the integer id of the project that receives the deleted project's
     * transplanted admin records.
     */
    public static final String PARAM_TRANSPLANT_PROJID = "transplant_projid";

    private void do_delete() throws IOException {
        // save lower-case project name for directory-based actions
        final String rootName = target.getName().toLowerCase();

        // get the 'transplant target project' specified by the admin on the form
        final int moveToProjId = SimpleProperties.loadInt(context.getUrl(), PARAM_TRANSPLANT_PROJID, Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default passed to loadInt, so when the parameter is absent no
        // lookup is made and moveToProject stays null.
        Project moveToProject = null;
        if (moveToProjId != Integer.MIN_VALUE) {
            moveToProject = Engine.atoms.getProject(moveToProjId);
        }

        // validate the 'transplant target project'
        if (moveToProject == null) {
            addErrorMessage("There was no project specified into which transplanted admin records should be moved.");
            return;
        }
        // A non-null project can still be invalid, so isValid is checked separately and the
        // requested id is echoed in the message.
        if (!moveToProject.isValid()) {
            addErrorMessage("The project specified into which transplanted admin records should be moved was not valid (project ID was " + moveToProjId + ").");
            return;
        }
        if (moveToProject.equals(target)) {
            // guard against transplanting into the project being deleted
            addErrorMessage("Can't transplant admin records into the same project being deleted.");
            return;
        }

        try {
            // Only AuthenticationException and ProjectDeletionException are caught below; any
            // other failure from the submit propagates out of apply.
            context.getSdkFactory().createProjectDeletion(target, moveToProject).submit();

            final TractionUrl newUrl = context.getUrl().copy();
            newUrl.setProj("*");    // clear project selection from TractionUrl now that the project doesn't exist
            context.setUrl(newUrl);
            // These two flags change only after submit returns, so every early return leaves the
            // template's "finished" flag false.
            isDirty = false;
            deletionSuccessful = true;
            addConfirmationMessage("The project " + target.getDisplayName() + " / " + target.getName() + " (id = " + target.getId() + ") was successfully deleted.");
        } catch (final AuthenticationException ae) {
            // The return keeps the folder cleanup from running after an authentication failure.
            ae.bail(context);
            return;
        } catch (final ProjectDeletionException pde) {
            // A deletion failure that wraps an authentication problem is bailed on like a direct
            // one, and it is still logged and reported as an error.
            if (pde.wrapsException() && (pde.getCause() instanceof AuthenticationException)) {
                ((AuthenticationException) pde.getCause()).bail(context);
            }
            pde.printStackTrace(Debug.log);
            addErrorMessage(pde.getMessage());
            return;
        }

        // rootName was taken from target before deletion, so a project named "Sales" maps to
        // "/db/share/sales".
        final String shareFolderPath = "/db/share/" + rootName;
        try {
            Debug.setup.println("Attempting to delete the project share folder ", shareFolderPath);
            deleteFolder(shareFolderPath);
            addConfirmationMessage("Successfully deleted project share folder located at " + shareFolderPath + ".");
        } catch (final Exception e) {
            // don't bother reporting the nature of the exception (e.getMessage())
            e.printStackTrace(Debug.log);
            addErrorMessage("The project share folder could not be deleted.  Please look at the logfile.");
        }

        try {
            // The folder name comes from project2filename on target cast to Project_, then
            // lowercased; a failure in the cast or the conversion is caught by the handler below.
            final String attachmentsFolderPath = "/db/attachments/" + i18nUtil.project2filename((Project_) target).toLowerCase();
            Debug.setup.println("Attempting to delete the project attachments folder ", attachmentsFolderPath);
            deleteFolder(attachmentsFolderPath);
            addConfirmationMessage("Successfully deleted project attachments folder located at " + attachmentsFolderPath + ".");
        } catch (final Exception e) {
            // don't bother reporting the nature of the exception (e.getMessage())
            e.printStackTrace(Debug.log);
            addErrorMessage("The folder for attachments to entries in this project could not be removed.  This may just mean that there are no entries in this project that have attachments.  Please look at the logfile.");
        }
    }

    private final void deleteFolder(final String folderPath) throws FileManipulationException, TractionRuntimeException {
        // Failures propagate to both callers, and each caller catches Exception so that one failed
        // folder does not stop the other.
        SlideFileRef.getInstance(ctx(), folderPath).delete();
    }

    @Override
    protected void modifyScopeOther(final Scope scope) {
        super.modifyScopeOther(scope);
        // The "finished" variable is set only when a target project exists; otherwise this method
        // leaves it unset.
        if (target != null) {
            scope.setVariable("finished", String.valueOf(deletionSuccessful));
        }
    }
}
