/*
 * Cleans obsolete files, directories and JARs out of the installation by reading two property
 * lists, each mapping a relative path or a wildcard pattern to a reason code. run handles
 * config/misc/removefiles/other.properties first and jars.properties second. If one list fails to
 * load, that is logged and the other is still processed. Each path that exists or pattern that
 * matches is deleted, and a human-readable reason from getReason is printed to Debug.err. Anything
 * that cannot be deleted is reported with a request to remove it by hand and restart.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields, so every instance behaves the same and run can be called more than once; later
 * runs simply find fewer files.
 */
public final class RemoveFiles implements Runnable {
  /*
   * CONSTANTS
   */

  private static final String OBSOLETE_REASON_GENERIC = "It is obsolete or otherwise unnecessary.";

  private static final String OBSOLETE_REASON_JAVA = "It is part of a component that is now part of Java.";

  private static final String OBSOLETE_REASON_REMOVED =
      "It is associated with a feature or capability that has been removed.";

  private static final String OBSOLETE_REASON_MOVED = "It has been moved to another location.";

  private static final String OBSOLETE_REASON_MOVED_TO_PLUGIN = "It has been moved to a plug-in.";

  private static final String OBSOLETE_REASON_SUPERSEDED =
      "It is associated with a feature or capability that has been superseded by something new.";

  private static final String OBSOLETE_REASON_UPDATED = "It has been replaced by a newer version.";

  private static final String OBSOLETE_REASON_PROTOTYPE = "It is associated with a feature or capability prototype.";

  private static final String OBSOLETE_REASON_CONSOLIDATED_JSON = "It has been consolidated into a JSON configuration set.";

  private static final String OBSOLETE_REASON_CLASSIC =
      "It is associated with a feature or capability that is no longer supported. You can still access it by installing the com.bralatix.classic plug-in.";

  private static final String OBSOLETE_REASON_FAST =
      "It is associated with the FAST premium search module, which was removed in TeamPage version 5.2.20.";

  private static final String OBSOLETE_REASON_FEATURE_REMOVED_VN =
      "It is associated with a feature or capability that was removed in TeamPage version {0}.";

  private static final String OBSOLETE_REASON_TEAMPAGE_7_ATTIVIO =
      "TeamPage 7 and later no longer support Attivio AIE.";

  /*
   * STATICS
   */

  public static final RemoveFiles getInstance() {
    // A fresh instance is made on each call; no shared state exists to reuse.
    return new RemoveFiles();
  }

  private static final String getReason(final String value) {
    // A missing or blank value trims to "" and maps to the generic reason, so a path listed with
    // no code still gets a message.
    return switch (StringUtils.trimToEmpty(value)) {
      case "", "generic" -> OBSOLETE_REASON_GENERIC;
      case "java_builtin" -> OBSOLETE_REASON_JAVA;
      case "removed" -> OBSOLETE_REASON_REMOVED;
      case "attivio" -> OBSOLETE_REASON_TEAMPAGE_7_ATTIVIO;
      case "moved" -> OBSOLETE_REASON_MOVED;
      case "moved_to_plugin" -> OBSOLETE_REASON_MOVED_TO_PLUGIN;
      case "superseded" -> OBSOLETE_REASON_SUPERSEDED;
      case "updated", "upgraded" -> OBSOLETE_REASON_UPDATED;
      case "consolidated_json" -> OBSOLETE_REASON_CONSOLIDATED_JSON;
      case "prototype" -> OBSOLETE_REASON_PROTOTYPE;
      case "classic" -> OBSOLETE_REASON_CLASSIC;
      case "fast" -> OBSOLETE_REASON_FAST;
      // Unknown codes are either versioned removals or literal text. For "removed_v6.0",
      // substring(9) drops the nine characters of "removed_v", and the reason becomes "...removed
      // in TeamPage version 6.0.". Any other value is printed verbatim as its own reason.
      default -> value.startsWith("removed_v")
      						? MessageFormat.format(OBSOLETE_REASON_FEATURE_REMOVED_VN, value.substring(9))
      						: value;
    };
  }

  /*
   * CONSTRUCTION
   */

  private RemoveFiles() {
    super();
  }

  /*
   * INHERITED
   */

  @Override
  public final void run() {
    this.removeObsoleteOtherFiles();
    this.removeObsoleteJarFiles();
  }

  /*
   * PRIVATE
   */

  private final void removeObsoleteOtherFiles() {
    try {
      this.removeFiles(this.getObsoleteOtherFiles());
    } catch (final MessageException e) {
      // A MessageException here only skips this list; run still goes on to the JAR list.
      Debug.logSevere(e, "Failed to load list of configuration and other files to clean up on startup");
    }
  }

  private final void removeObsoleteJarFiles() {
    try {
      this.removeFiles(this.getObsoleteJarFiles());
    } catch (final MessageException e) {
      Debug.logSevere(e, "Failed to load list of JAR files to clean up on startup");
    }
  }

  private final void removeFiles(final Properties path2reason) {
    for (final Map.Entry<Object, Object> entry : path2reason.entrySet()) {
      String path = Objects.toString(entry.getKey());
      if (path == null) {
        continue;
      }
      path = JavaFileUtil.platformSpecificPath(path);
      if (path.indexOf('*') != -1) {
        // The reason is passed as a Supplier so getReason is only evaluated when the pattern
        // actually matches files.
        this.deleteAndLogBlobSyntax(path, () -> getReason(Objects.toString(entry.getValue())));
      } else {
        final File targetFile = new File(path);
        // Listed paths that are already gone are skipped silently, so repeat startups print
        // nothing for them.
        if (targetFile.exists()) {
          this.deleteAndLog(targetFile, getReason(Objects.toString(entry.getValue())));
        }
      }
    }
  }

  private final void deleteAndLog(final File toDelete, final String reason) {
    final boolean isDirectory = toDelete.isDirectory();
    final String typeName = isDirectory ? "directory" : "file";
    Debug.err.println();
    Debug.err.println("Detected the obsolete " + typeName + " " + toDelete + " to remove: " + reason);
    // Directories and files take different deletion routes inside deleteSafe, so the directory
    // flag is captured once and reused for the message.
    if (this.deleteSafe(toDelete, isDirectory)) {
      Debug.err.println(" - " + toDelete + " was successfully deleted.");
    } else {
      Debug.formatWarning(Debug.err, "Failed to delete the " + typeName + " " + toDelete);
      Debug.err.println("Please remove this " + typeName + " and restart your TeamPage server.");
    }
  }

  private final void deleteAndLogBlobSyntax(final String fileBlob, final Supplier<String> reason) {
    final int firstSep = fileBlob.indexOf(File.separatorChar);
    // Only relative patterns are accepted; a pattern starting with the separator would scan from
    // the file system root.
    if (firstSep == 0) {
      // Refuse blobs that start at the file system root.
      Debug.err.println("Can't handle file blob syntax '" + fileBlob + "'.");
      return;
    }
    final int lastSep = fileBlob.lastIndexOf(File.separatorChar);
    if (fileBlob.indexOf('*') < lastSep) {
      Debug.err.println("Can't handle file blob syntax '" + fileBlob + "'.");
      return;
    }
    // A pattern with no separator, where lastSep is -1, is matched in the working directory, and
    // substring(0) keeps the whole string as the name pattern.
    final File directory = new File(lastSep < 0 ? "." : fileBlob.substring(0, lastSep));
    if (!directory.exists()) {
      return;
    }
    final FileFilter blobFilter = JavaFileUtil.getFileNameBlobFilter(fileBlob.substring(lastSep + 1));
    // Do not delete any subdirectories that match the glob blob.
    final File[] children = directory.listFiles(file -> file.isFile() && blobFilter.accept(file));
    // listFiles yields null when the directory cannot be read; that case is treated as no matches.
    if (children == null) {
      return;
    }
    final int count = children.length;
    if (count > 0) {
      Debug.err.println();
      Debug.err.println("Detected " + count + " obsolete files " + fileBlob + " to remove: " + reason.get());
      for (final File file : children) {
        if (this.deleteSafe(file, false)) {
          // Success lines are printed per file only for ten or fewer matches to keep the startup
          // log short; failures are always printed.
          if (count <= 10) {
            Debug.err.println(" - " + file + " was successfully deleted.");
          }
        } else {
          Debug.formatWarning(Debug.err, "Failed to delete the file " + file);
          Debug.err.println("Please remove this file and restart your TeamPage server.");
        }
      }
    }
  }

  private final boolean deleteSafe(final File toDelete, final boolean isDirectory) {
    try {
      if (isDirectory) {
        // Directories go through JavaFileUtil.nuke, while a plain File.delete is used for single
        // files.
        return JavaFileUtil.nuke(toDelete);
      }
      return toDelete.delete();
    } catch (final SecurityException e) {
      e.printStackTrace(Debug.err);
      return false;
    }
  }

  private final Properties getObsoleteOtherFiles() {
    return PropertiesUtil.loadProperties(this.getStandardRemovePropertiesFile("other"));
  }

  private final Properties getObsoleteJarFiles() {
    return PropertiesUtil.loadProperties(this.getStandardRemovePropertiesFile("jars"));
  }

  private final File getStandardRemovePropertiesFile(final String name) {
    // The relative path is resolved against the process working directory, as are all the relative
    // paths in the lists.
    return Paths.get("config", "misc", "removefiles", name + ".properties").toFile();
  }
}
