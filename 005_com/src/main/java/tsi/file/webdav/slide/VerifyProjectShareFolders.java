package tsi.file.webdav.slide;

import com.google.common.collect.ImmutableSet;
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
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.util.task.RequestTaskService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * Ensures that the folders (directories) used for space shares exist. The work is done
 * in request tasks that run as the super user.
 */
public final class VerifyProjectShareFolders {

//--------------------------------------------------------------------------------------
// Request Tasks
//--------------------------------------------------------------------------------------

  /**
   * Ensure all of the space share folders exist.
   *
   * @see VerifyProjectShareFolders#ensureProjectShareFoldersExist()
   */
  private static final class EnsureAllShareFoldersExistRequestTask
      implements RequestTask {

    /**
     * Runs on the queued thread; any failure is logged here rather than rethrown, so one bad space
     * does not surface as a task error.
     */
    @Override
    public final void execute(Context context) {
      Debug.log.println("Ensuring all space share folders exist");
      try {
        ensureAllShareFoldersExist((Context_)context);
      } catch (Exception e) {
        // The whole scan is wrapped so an unexpected exception ends only this pass; folders
        // already created stay in place.
        Debug.logSevere(e, "Unexpected error while attempting to create that space share folders exist");
      }
    }

    @Override
    public final void onError(Exception e) {
      Debug.logSevere(e, "Unexpected error while attempting to verify the existence of share folders");
    }

    @Override
    public final String getId() {
      // Fixed id, so every queued check of all folders shares one identity, unlike the per-space
      // task below.
      return "verify-project-share-folders-exist";
    }
  }

  /**
   * Create a space share folder if it does not already exist.
   *
   * @see VerifyProjectShareFolders#createShareFolderIfNecessary(Project_)
   */
  private static final class CreateProjectShareFolderRequestTask
      implements RequestTask {

    /**
     * Only the id is kept; the project is looked up again when the task executes, so it reflects
     * the state at run time.
     */
    private final int projectId;

    private CreateProjectShareFolderRequestTask(int projectId) {
      this.projectId = projectId;
    }

    @Override
    public final void execute(Context context) {
      // Engine.atoms.getProject resolves the id at execution; the shown code does not guard
      // against a project that was removed in between.
      createShareFolderIfNecessary(context, Engine.atoms.getProject(this.projectId));
    }

    @Override
    public final void onError(Exception e) {
      Debug.logSevere(e, "Unexpected error while attempting to create the space share folder (" + this.projectId + ")");
    }

    @Override
    public String getId() {
      // The id includes the project id, so tasks for different spaces get distinct ids.
      return "verify-project-share-folder-exists-" + this.projectId;
    }
  }

//--------------------------------------------------------------------------------------
// API
//--------------------------------------------------------------------------------------

  /**
   * Queues a request task, in a separate thread as the super user, that checks every
   * space's share folder.
   */
  public static final void ensureProjectShareFoldersExist() {
    // Passing false is the last argument of the enqueue call; the check runs on its own thread as
    // the super user so callers never wait for the scan.
    RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(),
                                                     new EnsureAllShareFoldersExistRequestTask(),
                                                     TractionUrlGenerator.getReadWriteFormAction(),
                                                     Collections.singletonMap("initiator", "verify-share-folders"),
                                                     false);
  }

  /**
   * Ensures the share folder of the given project exists, running a request task in the
   * current thread as the super user.
   *
   * @see #createShareFolderIfNecessary(Context, Project)
   * @param project The project whose share folder should exist.
   */
  public static final void createShareFolderIfNecessary(Project_ project) {
    // Unlike the full scan, this runs synchronously in the caller's thread, so the folder is
    // checked before this method returns.
    RequestTaskService.runInCurrentThreadAsUser(new CreateProjectShareFolderRequestTask(project.getId()),
                                                Engine.atoms.getSuperUser(),
                                                TractionUrlGenerator.getReadWriteFormAction(),
                                                Collections.singletonMap("initiator", "verify-share-folder-" + project.getName()));
  }

//--------------------------------------------------------------------------------------
// Implementation
//--------------------------------------------------------------------------------------

  /**
   * Checks the share root folder /db/share/ and creates every missing space share folder.
   * If the root folder is missing it is created first.
   *
   * @param ctx The context.
   * @throws AuthenticationException
   * @throws DocumentLoadFailedException
   */
  private static final void ensureAllShareFoldersExist(Context_ ctx)
      throws AuthenticationException,
             DocumentLoadFailedException {

    // A clean journal request is used so the lookup of the share root is not affected by state
    // already held in the context.
    File dbShare = ctx.getJournal().getFile("/db/share/", ctx.createCleanJournalRequest());

    // When the journal knows the root, its children tell which spaces already have folders;
    // otherwise every space is treated as missing.
    if (dbShare.isValid()) {
      createMissingShareFolders(ctx, dbShare);
      return;
    }

    // Not in the journal; check the file system and create the root folder if it is missing.
    try (FileRef dbShareRef = dbShare.getFileRef()) {
      if (!dbShareRef.exists()) {
        Debug.formatWarning(Debug.err, "No space share root folder /db/share/? Attempting to create it.");
        // The mkdirs result is not checked; if creation fails, each later per-space mkdir fails on
        // its own and is logged there.
        dbShareRef.mkdirs();
      }
    } catch (FileException e) {
      Debug.logSevere(e, "Failed to create missing space share root folder");
      // Without a root folder no space folder can be created, so the scan stops here.
      return;
    }

    // An empty set means every space's folder is attempted; createShareFolderIfNecessary still
    // checks existence first.
    createMissingShareFolders(ctx, ImmutableSet.<Project>of());
  }

  /**
   * Collects the projects that already have a share folder under the given root and
   * creates the folders of all other projects.
   *
   * @param ctx
   * @throws DocumentLoadFailedException
   */
  private static final void createMissingShareFolders(Context_ ctx,
                                                      File dbShare)
      throws DocumentLoadFailedException {

    // Each child of /db/share/ is expected to map to one space.
    FileIterator projectShareFolders = dbShare.getChildren(ctx.createCleanFileRequest());
    Set<Project> exist = new HashSet<Project>();
    while (projectShareFolders.hasNext()) {
      File dbShareChild = projectShareFolders.next();

      Project project = dbShareChild.getProject();

      if (null == project) {
        Debug.formatWarning(Debug.err,
                            "The " + (dbShareChild.isDirectory() ? "directory " : "file ") + dbShareChild.getPath()
                            + " should be associated with a space, but is not.");
        // Entries not tied to a space are reported and ignored; they never stop a space from
        // getting its folder.
        continue;
      }

      if (dbShareChild.isFile()) {
        Debug.formatWarning(Debug.err,
                            "The file " + dbShareChild.getPath() + " should be a share folder for " + project
                            + " but is a file instead.");
      }

      // A plain file still counts as existing, so no folder is created over it; only the warning
      // above reports it.
      exist.add(project);
    }

    createMissingShareFolders(ctx, exist);
  }

  /**
   * Creates the share folder of every project not in the given set.
   *
   * @param ctx
   */
  private static final void createMissingShareFolders(Context ctx,
                                                      Set<Project> exist) {
    for (Project_ project : Engine.atoms.getProjects()) {
      if (!exist.contains(project)) {
        // Spaces whose folder was seen are skipped; all others go through the per-space check,
        // which is a no-op when the folder exists.
        createShareFolderIfNecessary(ctx, project);
      }
    }
  }

  /**
   * Creates the share folder of the given project if it does not exist yet.
   *
   * @param ctx The context in which the share folder should be created if missing.
   * @param project The project for which we will create the folder if needed.
   */
  public static final void createShareFolderIfNecessary(Context ctx,
                                                        Project project) {
    // A null share URL means the space has no share folder, so there is nothing to create.
    String folderURL = project.getShareURL(null);
    if (null == folderURL) {
      return;
    }

    // Remove a trailing slash.
    if (folderURL.endsWith("/")) {
      // Example: "/db/share/Sales/" becomes "/db/share/Sales" before decoding, so the path names
      // the folder itself.
      folderURL = folderURL.substring(0, folderURL.length() - 1);
    }
    // Decoding happens after trimming, so an encoded slash in the name is not removed as a
    // trailing separator.
    folderURL = UrlUtil.getUrlDecoded(folderURL);

    try (FileRef folder = ctx.getJournal().getFileRef(folderURL, ctx)) {
      if (folder.exists()) {
        return;
      }

      // mkdir creates only the last segment; the parent root must already exist. A false result,
      // for example after a concurrent create, is logged only as already existing.
      if (folder.mkdir()) {
        Debug.logInfo(" - Created the share folder for the " + project.getName() + " space.");
      } else {
        Debug.webdav.println(" - The share folder for the ", project.getName(), " space already exists.");
      }
    } catch (Exception e) {
      // Errors are logged per space so the loop over all spaces continues.
      Debug.logError(e, "Unexpected error ensuring the existence of the share folder for the " + project + " space");
    }
  }

  /** This is a library of static methods. */
  private VerifyProjectShareFolders() {
  }
}
