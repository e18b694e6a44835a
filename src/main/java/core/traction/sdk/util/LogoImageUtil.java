package core.traction.sdk.util;

import com.bralatix.Environment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.view.IncludeManager_;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SequencedSet;
import java.util.stream.Collectors;

import tsi.config.ConfigurationUtils;

/**
 * WARNING: it is very easy to be out of consistency in the way paths are
 * handled here. We use "/" (slash) as the directory separator independent of
 * platform. Use File.separator or File-manipulation routines as necessary when
 * dealing with the local filesystem.
 */
public final class LogoImageUtil {

    private LogoImageUtil() {
    }

    /**
     * The directory for logos relative to the home directory
     */
    public static final String LOGOS_DIRECTORY_PATH = Environment.SHARE_TSI_DIRECTORY_PATH + File.separator + "logos";

    /**
     * Property to control whether logo images are chosen based on target URLs for
     * projects
     */
    private static final String PROP_USE_TARGET_IDS_FOR_PROJECTS = "use_target_ids_for_projects";

    /**
     * @return the platform independent path to where logos can be located. Note
     * that this directory does not have to exist.
     */
    public static final String getPlatformIndependentLogoDirectoryPath() {
        // Both ends get a "/" so a bare file name can be appended directly; callers compare these
        // strings against getLogoFilePaths() entries, which use the same prefix.
        return "/" + JavaFileUtil.platformIndependentPath(LOGOS_DIRECTORY_PATH) + "/";
    }

    /**
     * @param setting
     * @param context
     * @param allowedLogoImageFilePaths
     * @return the default logo image path -- which must be one of the allowed
     * logos, if supplied -- based on (i) the target project for this journal
     * request, (ii) the default project for the journal
     */
    public static final String getDefaultLogoImage(Setting setting, Context context, Collection<String> allowedLogoImageFilePaths) {
        // A null collection means "no restriction", while an empty one means nothing is allowed,
        // so there is nothing to return.
        if (allowedLogoImageFilePaths != null && allowedLogoImageFilePaths.isEmpty()) {
            Debug.logWarning("No allowed logo images?");
            return null;
        }

        Project sp = getSingleTargetProject(setting, context);
        if (sp != null) {
            // The project's logo wins only if it is in the allowed set (or there is no set);
            // otherwise the journal default is tried next.
            String logoFilePath = getPlatformIndependentLogoDirectoryPath() + sp.getSettings().getLogo(context).getImage().getFilename();
            if (allowedLogoImageFilePaths == null || allowedLogoImageFilePaths.contains(logoFilePath)) {
                return logoFilePath;
            }
        }
        String logoFilePath = getPlatformIndependentLogoDirectoryPath() + context.getJournal().getJournalProperties().getDefaultProjectSettings().getLogo(context).getImage().getFilename();
        // When even the journal default is not allowed, the first allowed path is used; the set is
        // known to be non-empty from the check above.
        if (allowedLogoImageFilePaths != null && !allowedLogoImageFilePaths.contains(logoFilePath)) {
            return allowedLogoImageFilePaths.iterator().next();
        }
        return logoFilePath;
    }

    /**
     * @return the file paths, prefixed with the platform independent logo
     * directory, for all of the available logos
     */
    public static final List<String> getLogoFilePaths() {
        String baseUrl = getPlatformIndependentLogoDirectoryPath();
        // Each name gets the same prefix used by getDefaultLogoImage, so results from both can be
        // compared as plain strings.
        return getLogoImageFileNames().stream().map(logoImageFileName -> baseUrl + logoImageFileName)
                .collect(Collectors.toList());
    }

    /**
     * @param setting
     * @param context
     * @return the project (if any) targeted by this request
     */
    public static final Project getSingleTargetProject(Setting setting, Context context) {
        // Target IDs are consulted only when the setting enables it; otherwise, or when the
        // targets don't resolve to one project, the default journal request decides.
        if (SimpleProperties.loadBoolean(setting.getConfiguration(), PROP_USE_TARGET_IDS_FOR_PROJECTS, false)) {
            SequencedSet<? extends TractionId> targets = context.getUrl().getTargetIds();
            if (!targets.isEmpty()) {
                // A null result here means the targets do not resolve to a single project, so the
                // code falls through to the default request's project.
                Project onlyTargetProject = TractionId.getOnlyProject(targets);
                if (onlyTargetProject != null) {
                    return onlyTargetProject;
                }
            }
        }
        return context.getDefaultJournalRequest().getOnlyProject();
    }

    /**
     * @return the logo directory, relative to the Traction home directory
     */
    private static final File getRealLogoDirectory() {
        // Resolved against the home directory, not the working directory, so the same relative
        // path works wherever the server is started.
        return Engine.config.getFileOrHomeDirectoryRelativeFile(LOGOS_DIRECTORY_PATH);
    }

    /**
     * Saves the given uploaded logo image
     *
     * @param tempFile
     * @param context the context
     * @throws IOException if the object could not be saved
     */
    public static void saveLogoImage(TempFile tempFile, Context context) throws IOException {
        saveImage_(tempFile, getRealLogoDirectory(), context);
    }

    /**
     * Removes the logo image file with the specified file name
     *
     * @param imagename the filename of the logo image
     * @return true if the file was successfully removed. false otherwise
     *
     * @see java.io.File#delete()
     */
    public static boolean removeLogoImage(String imagename) {
        return removeImage_(imagename, getRealLogoDirectory());
    }

    /**
     * @return the logo image file names, sorted. This method does not return
     * logo images nested inside of sub directories (see the files and directories
     * method).
     */
    public static List<String> getLogoImageFileNames() {
        return getImageFileNames(LOGOS_DIRECTORY_PATH);
    }

    /**
     * Returns the logo image URL from this hosted location.
     */
    public static String getUrlToLogoImage(String imagename) {
        return IncludeManager_.getImageUrl(imagename, LOGOS_DIRECTORY_PATH);
    }

    /**
     * @param imagename the name of the logo image
     * @return the path to this logo image, using the platform file separator
     */
    public static String getPathToLogoImage(String imagename) {
        return getPathToImage_(imagename, LOGOS_DIRECTORY_PATH);
    }

    /**
     * Saves the given uploaded image
     *
     * @param tempFile
     * @param directory image base directory
     * @param context the context
     * @throws IOException if the image could not be saved
     */
    private static final void saveImage_(TempFile tempFile, File directory, Context context) throws IOException {
        // Only the last name component of the upload is kept, so a client-supplied path cannot
        // place the file outside the logo directory.
        File destinationLocation = new File(directory, JavaFileUtil.stripPath(tempFile.getFilename()));
        // This must be checked before the move, because afterwards the file always exists.
        boolean alreadyExisted = destinationLocation.exists();
        try {
            tempFile.move(destinationLocation);
        } catch (IOException e) {
            Debug.logWarning(Debug.file, e, "Failed to store " + tempFile);
            // The underlying cause goes only to the log; callers get a generic message.
            throw new IOException("Unable to store this image.");
        }
        // The server version is bumped only when an existing file is overwritten, since content
        // under an unchanged name would otherwise look unchanged. A failed bump is logged and does
        // not undo the save.
        if (alreadyExisted) {
            // an existing image was replaced; bump the server version
            try {
                ServerSettingsChange change = context.getSdkFactory().createServerSettingsChange();
                change.bumpVersion();
                change.submit();
            } catch (Exception e) {
                Debug.logError(e, "There was an unexpected problem bumping the server version number");
            }
        }
    }

    /**
     * @param dirname the name of the directory to use
     * @return the image file names, sorted. This method does not return
     * images nested inside of sub directories (see the files and directories
     * method).
     */
    private static final List<String> getImageFileNames(String dirname) {
        // The listing is copied into a new list so it can be sorted in place; any returned
        // collection stays untouched.
        ArrayList<String> ret = new ArrayList<>(ConfigurationUtils.listFilesSearchPlugins(dirname, ImageUtil.SUPPORTED_IMAGE_FILES_FILE_FILTER));
        Collections.sort(ret);
        return ret;
    }

    /**
     * @param imagename the name of the image
     * @param dirname the directory name
     * @return the path to the image in this directory
     */
    private static String getPathToImage_(String imagename, String dirname) {
        // This uses the platform separator, unlike the "/" form used elsewhere in this class.
        return dirname + File.separator + imagename;
    }

    /**
     * Removes the image file with the specified file name
     *
     * @param imagename the filename of the image
     * @param directory image base directory
     * @return true if the file was successfully removed. false otherwise
     *
     * @see java.io.File#delete()
     */
    private static boolean removeImage_(String imagename, File directory) {
        File f = new File(directory, imagename);
        // A name such as "../x" resolves outside the directory and is refused before anything is
        // deleted.
        if (!isWithinDirectory(f, directory)) {
            return false;
        }
        if (f.exists()) {
            return f.delete();
        }
        return false;
    }

    /**
     * @param file the file to check
     * @param directory the base directory
     * @return true if the file resolves to a location below the directory
     */
    private static boolean isWithinDirectory(File file, File directory) {
        try {
            java.nio.file.Path base = directory.getCanonicalFile().toPath();
            java.nio.file.Path target = file.getCanonicalFile().toPath();
            // Comparing canonical paths resolves ".." and links first. The directory itself is
            // excluded, so an empty or "." name never deletes it.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            // If the paths cannot be resolved, deletion is refused.
            return false;
        }
    }
}
