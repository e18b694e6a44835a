/*
 * Makes sure each project has a share folder under /db/share/, working as the super user.
 * ensureProjectShareFoldersExist queues a whole-database check on a separate thread and returns
 * without waiting. createShareFolderIfNecessary runs a single-project task synchronously in the
 * caller's thread. The whole-database check loads /db/share/. If it is valid, the check collects
 * the projects that its children belong to and creates folders only for the other projects.
 * Otherwise it creates the root directory and then creates folders for every project.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.util.task.RequestTaskService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tsi.sdk.Context_;

public final class VerifyProjectShareFolders {

    /**
     * Only the two static entry points are used; there is no instance state.
     */
    private VerifyProjectShareFolders() {
        // Not Instantiable
    }

    /**
     * Casts the context to Context_ and catches every exception from the walk inside execute, so
     * such failures are logged here.
     */
    private static final class EnsureAllShareFoldersExistRequestTask implements RequestTask {

        public final void execute(Context context) {
            Debug.log.println("Ensuring all space share folders exist");
            try {
                ensureAllShareFoldersExist((Context_) context);
            } catch (Exception e) {
                Debug.logSevere(e, "Unexpected error while attempting to create that space share folders exist");
            }
        }

        public final void onError(Exception e) {
            Debug.logSevere(e, "Unexpected error while attempting to verify the existence of share folders");
        }

        /**
         * One constant id for the whole-database check, unlike the per-project task, whose id
         * embeds the project id.
         */
        public final String getId() {
            return "verify-project-share-folders-exist";
        }

    }

    /**
     * Holds only the project id, so the project object is looked up from Engine.atoms when the
     * task runs, not when it is created.
     */
    private static final class CreateProjectShareFolderRequestTask implements RequestTask {

        private final int projectId;

        private CreateProjectShareFolderRequestTask(int projectId) {
            this.projectId = projectId;
        }

        public final void execute(Context context) {
            Engine.atoms.getProject(this.projectId).createShareFolder((Context_) context);
        }

        public final void onError(Exception e) {
            Debug.logSevere(e, "Unexpected error while attempting to create the space share folder ("+this.projectId+")");
        }

        public final String getId() {
            // For project 42 this yields "verify-project-share-folder-exists-42".
            return "verify-project-share-folder-exists-" + this.projectId;
        }

    }

    public static final void ensureProjectShareFoldersExist() {

        // The initiator map tags the request as coming from this check.
        RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(),
                new EnsureAllShareFoldersExistRequestTask(),
                TractionUrlGenerator.getReadWriteFormAction(),
                Collections.singletonMap("initiator", "verify-share-folders"), false);
    }

    public static final void createShareFolderIfNecessary(Project_ project) {

        // The initiator value embeds the project name, for example "verify-share-folder-Marketing"
        // for a project named Marketing.
        RequestTaskService.runInCurrentThreadAsUser(new CreateProjectShareFolderRequestTask(project.getId()),
                Engine.atoms.getSuperUser(),
                TractionUrlGenerator.getReadWriteFormAction(),
                Collections.singletonMap("initiator", "verify-share-folder-" + project.getName()));
    }

    private static final void ensureAllShareFoldersExist(Context_ ctx) throws AuthenticationException, DocumentLoadFailedException {
        // Check to see if the sharing root folder exists. And create it if necessary.
        File dbShare = ctx.getJournal().getFile("/db/share/", ctx.createCleanJournalRequest());

        // A valid root means existing children can be scanned, so only projects without a child
        // get a folder.
        if (dbShare.isValid()) {
            createMissingShareFolders(ctx, dbShare);
        } else {
            // try-with-resources closes the FileRef whether or not mkdirs succeeds.
            try (FileRef dbShareRef = dbShare.getFileRef()) {
                // The root is created only when the path is absent; an existing but invalid root
                // falls through to the all-projects pass.
                if (!dbShareRef.exists()) {
                    Debug.logWarning("No space share root folder /db/share/? Attempting to create it.");
                    dbShareRef.mkdirs();
                }
            } catch (FileException e) {
                Debug.logSevere(e, "Failed to create missing space share root folder");
                // Without a root, per-project folders are not attempted.
                return;
            }

            // No children are scanned on this path, so createShareFolder is called for every
            // project.
            createMissingShareFolders(ctx);
        }
    }

    private static final void createMissingShareFolders(Context_ ctx, File dbShare) throws DocumentLoadFailedException {
        FileIterator projectShareFolders = dbShare.getChildren(ctx.createCleanFileRequest());
        // Membership is decided by Project equals/hashCode, which the later filter relies on.
        Set<Project> exist = new HashSet<>(); // Projects that already have a share folder.

        while (projectShareFolders.hasNext()) {
            File dbShareChild = projectShareFolders.next();
            Project project = dbShareChild.getProject();
            // Children with no associated project are logged and not counted, so they do not block
            // folder creation for any project.
            if (project == null) {
                Debug.logWarning("The " + (dbShareChild.isDirectory() ? "directory " : "file ") + dbShareChild.getPath() + " should be associated with a space, but is not.");
            } else {
                // A plain file tied to a project is logged as severe but still added to exist, so
                // no folder is created for that project.
                if (dbShareChild.isFile()) {
                    Debug.logSevere(new IllegalStateException(), "The file " + dbShareChild.getPath() + " should be a share folder for " + project + " but is a file instead.");
                }
                exist.add(project);
            }
        }
        createMissingShareFolders(ctx, exist);
    }

    private static final void createMissingShareFolders(Context_ ctx) {
        // This means we are starting from an empty share folder.
        Engine.atoms.getProjects().forEach(project -> project.createShareFolder(ctx));
    }

    private static final void createMissingShareFolders(Context_ ctx, Set<Project> exist) {
        // Only projects absent from the set reach createShareFolder.
        Engine.atoms.projects(project -> !exist.contains(project)).forEach(project -> project.createShareFolder(ctx));
    }

}
