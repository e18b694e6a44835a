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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

import tsi.config.ConfigurationUtils;

public final class LogoImageUtil {

  private LogoImageUtil() { }
  
  /**
   * A platform-dependent path built with File.separator, and the base for every logo lookup, URL
   * and delete in this class.
   */
  public static final String LOGOS_DIRECTORY_PATH = Environment.SHARE_TSI_DIRECTORY_PATH + File.separator + "logos";
  
  /**
   * Returns the logo directory path, separated by forward slashes, with a
   * leading and a trailing slash.
   * 
   * @return logo directory path with leading and trailing forward slash 
   */
  public static final String getPlatformIndependentLogoDirectoryPath() {
    // Adds a slash at both ends so a bare file name can be appended directly, and so the result
    // matches the entries returned by getLogoFilePaths.
    return "/" + JavaFileUtil.platformIndependentPath(LOGOS_DIRECTORY_PATH) + "/";
  }
  
  /**
   * Determines the default logo to use: the logo of the single target
   * project if allowed, otherwise the journal's default project logo, or
   * the first allowed logo if that one is not allowed.
   *
   * @param staticSettings
   * @param ctx
   * @param allowedLogoImageFilePaths 
   * @return logo path
   */
  public static final String getDefaultLogoImage(final Setting staticSettings, final Context ctx, final Collection<String> allowedLogoImageFilePaths) {
    // An empty collection means nothing may be chosen, so null is returned. A null collection
    // means every logo is allowed.
    if (allowedLogoImageFilePaths != null && allowedLogoImageFilePaths.isEmpty()) {
      Debug.logWarning("No allowed logo images?");
      return null;
    }

    final Project singleTargetProj = getSingleTargetProject(staticSettings, ctx);
    if (singleTargetProj != null) {
      // The path has the same shape as the entries of getLogoFilePaths, which is what makes the
      // contains check below work.
      final String logoFilePath = getPlatformIndependentLogoDirectoryPath() + singleTargetProj.getSettings().getLogo(ctx).getImage().getFilename();
      if (allowedLogoImageFilePaths == null || allowedLogoImageFilePaths.contains(logoFilePath)) {
        return logoFilePath;
      }
    }
    // otherwise...
    final String logoFilePath = getPlatformIndependentLogoDirectoryPath() + ctx.getJournal().getJournalProperties().getDefaultProjectSettings().getLogo(ctx).getImage().getFilename();
    // When the journal default isn't allowed, the first element in the collection's iteration
    // order is used. The collection is known not to be empty from the check at the top.
    if (allowedLogoImageFilePaths != null && !allowedLogoImageFilePaths.contains(logoFilePath)) {
      return allowedLogoImageFilePaths.iterator().next();
    }
    return logoFilePath;
  }
  
  /**
   * Returns a list of all files located in the logo directory.
   * @return rel file path list
   */
  public static final List<String> getLogoFilePaths() {
    final String baseUrl = getPlatformIndependentLogoDirectoryPath();
    return getLogoImageFileNames().stream().map(logoImageFileName -> baseUrl+logoImageFileName).collect(Collectors.toList());
  }

  /**
   * Returns the only project of the target ids, if configured and present,
   * or else the only project of the default journal request.
   * @param staticSettings
   * @param ctx
   * @return proj
   */
  public static final Project getSingleTargetProject(final Setting staticSettings, final Context ctx) {
    // Target ids in the URL count only when the setting is on. It is off when the property is
    // absent.
    if (SimpleProperties.loadBoolean(staticSettings.getConfiguration(), PROP_USE_TARGET_IDS_FOR_PROJECTS, false)) {
      final TractionId[] targets = ctx.getUrl().getTargetIds();
      if (!ArrayUtils.isEmpty(targets)) {
        // This falls through to the default journal request when the targets don't resolve to
        // exactly one project.
        final Project onlyTargetProject = TractionId.getOnlyProject(Arrays.asList(targets));
        if (onlyTargetProject != null) {
          return onlyTargetProject;
        }
      }
    }
    // otherwise...
    return ctx.getDefaultJournalRequest().getOnlyProject();
  }

  private static final String PROP_USE_TARGET_IDS_FOR_PROJECTS = "use_target_ids_for_projects";

  private static final File getRealLogoDirectory() {
    // The directory is resolved against the home directory when the configured path isn't usable
    // as given.
    return Engine.config.getFileOrHomeDirectoryRelativeFile(LOGOS_DIRECTORY_PATH);
  }
  
  /**
   * Stores the specified logo image permanently, replacing an existing image
   * with the same name.
   * 
   * @param tempFile temp file containing image
   * @param ctx
   */
  public static void saveLogoImage(final TempFile tempFile, final Context ctx) throws IOException {
    // A file with the same name is overwritten, and the server version number is bumped.
    saveImage_(tempFile, getRealLogoDirectory(), ctx);
  }

  /**
   * Undefines (deletes) the specified logo image.
   * 
   * @param imagename a file name (no path) of the image to be deleted
   * @return a success flag
   */
  public static boolean removeLogoImage(String imagename) {
    return removeImage_(imagename, getRealLogoDirectory());
  }

  /**
   * Returns files name of all logo images.
   * @return file names;  never null.
   */
  public static List<String> getLogoImageFileNames() {
    return getImageFileNames(LOGOS_DIRECTORY_PATH);
  }

  /**
   * Returns a URL to the specified logo image.
   * 
   * @param imagename a file name (no path) of the image.
   * @return an image URL
   */
  public static String getUrlToLogoImage(String imagename) {
    return IncludeManager_.getImageUrl(imagename, LOGOS_DIRECTORY_PATH);
  }

  /**
   * Returns path to the specified logo image.
   * 
   * @param imagename a file name (no path) of the image.
   * @return a system path
   */
  public static String getPathToLogoImage(String imagename) {
    return getPathToImage_(imagename, LOGOS_DIRECTORY_PATH);
  }

  private static final void saveImage_(final TempFile tempFile, final File directory, final Context ctx) throws IOException {
    // Stripping the path keeps a client-supplied name from placing the file outside the target
    // directory.
    final File f = new File(directory, JavaFileUtil.stripPath(tempFile.getFilename()));

    // This must be checked before the move, because the move itself makes the file exist.
    final boolean alreadyExisted = f.exists();

    try {
      tempFile.move(f);
    } catch (IOException e) {
      Debug.logWarning(Debug.file, e, "Failed to store " + tempFile);
      // The cause is logged but not passed on, so callers see only a generic message.
      throw new IOException("Unable to store this image.");
    }

    if (alreadyExisted) {
      // bump the server's version number when an existing image was replaced
      try {
        final ServerSettingsChange scc = ctx.getSdkFactory().createServerSettingsChange(ctx);
        scc.bumpVersion();
        scc.submit();
      } catch (Exception e) {
        Debug.logError(e, "There was an unexpected problem bumping the server version number");
      }
    }
  }

  private static final List<String> getImageFileNames(String dirname) {
    ArrayList<String> ret = new ArrayList<String>(ConfigurationUtils.listFilesSearchPlugins(dirname, ImageUtil.SUPPORTED_IMAGE_FILES_FILE_FILTER));
    // Sorted so listings, and the fallback in getDefaultLogoImage, come in a stable order.
    Collections.sort(ret);
    return ret;
  }

  private static String getPathToImage_(String imagename, String dirname) {
    return dirname + File.separator + imagename;
  }

  private static boolean removeImage_(String imagename, File directory) {
    final File file = new File(directory, JavaFileUtil.stripPath(imagename));
    try {
      // Canonical comparison rejects any name, such as a link or "..", that resolves outside the
      // directory. Deletion is allowed only for direct children.
      if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    if (file.exists()) {
      // Returns false when the file is missing, lies outside the directory, or can't be resolved.
      return file.delete();
    }
    return false;
  }

}
