package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.gwt.traction.server.SubscribeServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.tag.lang.Foreach;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Special foreach to generate a list of notification subjects for a file,
 * corresponding to the path of the file.
 * 
 */
public final class FileNotificationSubjects extends Foreach {

  public FileNotificationSubjects(Configuration config) {
    super(config);
  }

  /**
   * Classifies an adjusted path. Only ATTACHMENT_OR_ENTRY_SHARE is checked for separator entries.
   */
  public enum FileNotificationPathType {
    /**
     * The attachment URL is for a file in a project share.
     */
    PROJECT_SHARE,

    /**
     * The attachment URL is for a file under the attachments path of a valid
     * project.
     */
    ATTACHMENT_OR_ENTRY_SHARE,

    /**
     * The attachment is not for a thing we want to adjust.
     */
    OTHER;
  }

  /**
   * The project is non-null only when the type is not OTHER.
   */
  public static final class FileNotificationPath {
    public final String path;
    public final FileNotificationPathType type;
    public final Project project;

    public FileNotificationPath(String path, FileNotificationPathType type, Project project) {
      this.path = path;
      this.type = type;
      this.project = project;
    }

    @Override
    public final String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append(path);
      ret.append(" (");
      ret.append(type);
      if (project != null) {
        ret.append(project);
      }
      ret.append(")");
      return ret.toString();
    }
  }

  // path looks like:
  // /db/attachments/<project>/...
  // OR
  // /db/share/<project>/...
  private static final String REMAINDER_PATTERN_SPEC = "([^/]+)(/.*)";
  /**
   * Group 1 is the prefix, group 2 the project segment, and group 3 the remainder, which starts
   * with '/'. A path with nothing after the project does not match.
   */
  private static final Pattern ATTACHMENT = Pattern.compile("(/db/attachments/)" + REMAINDER_PATTERN_SPEC);
  private static final Pattern PROJ_SHARE = Pattern.compile("(/db/share/)" + REMAINDER_PATTERN_SPEC);

  // adjusted path: "attachments/<single segment>/<recnum>..."
  private static final Pattern ATTACHMENT_ENTRY = Pattern.compile("attachments/[^/]+/([1-9][0-9]*)(/.*)?");

  /**
   * Given a context and a path of a file, generate a notification path which is
   * appropriate for showing it to the user or letting them subscribe to it.
   * <p>
   * This maps the project name or ID in the path to the ID of the project, if
   * the project is valid, and trims the leading "/db/".
   */
  public static final FileNotificationPath getAdjustedNotificationPath(Context context, String notificationPath) {
    // For example, "/db/attachments/Docs/5/a.txt" with a valid project id of 3 becomes
    // "attachments/3/5/a.txt".
    Matcher m = ATTACHMENT.matcher(notificationPath);
    if (m.matches()) {
      String projNameOrId = m.group(2);
      Project proj;
      // An all-digit segment is read as a project id, and anything else is read as a project name.
      if (StringUtil.isNonNegativeNumber(projNameOrId)) {
        proj = context.getSdkFactory().createProject(context, NativeTypeConversion.stringToInt(projNameOrId, -1));
      } else {
        proj = context.getSdkFactory().createProject(context, projNameOrId);
      }
      String notificationPathRemainder = m.group(3);
      if (proj.isValid()) {
        // trim "/db/" from first part
        notificationPath = m.group(1).substring("/db/".length()) + proj.getId() + notificationPathRemainder;
        return new FileNotificationPath(notificationPath, FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE, proj);
      } else {
        // An invalid project keeps its original segment but still loses the "/db/" prefix, and is
        // marked OTHER.
        notificationPath = m.group(1).substring("/db/".length()) + projNameOrId + notificationPathRemainder;
        return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
      }
    } else {
      // Share paths are looked up only by project name, never by numeric id.
      m = PROJ_SHARE.matcher(notificationPath);
      if (m.matches()) {
        String projName = m.group(2);
        Project proj = context.getSdkFactory().createProject(context, projName);
        if (proj.isValid()) {
          // trim "/db/" from first part
          notificationPath = m.group(1).substring("/db/".length()) + proj.getId() + m.group(3);
          return new FileNotificationPath(notificationPath, FileNotificationPathType.PROJECT_SHARE, proj);
        } else {
          notificationPath = m.group(1).substring("/db/".length()) + projName + m.group(3);
          return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
        }
      } else {
        // something we don't expect, just leave it as-is
        return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getList(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final Object getList(Scope scope) {
    String notificationPath = getNotificationPath(scope);
    if (notificationPath == null) {
      return null;
    }

    // we will use the adjusted path
    FileNotificationPath processedPath = getAdjustedNotificationPath(scope.getContext(), notificationPath);
    Debug.subscription.println("Adjusted notification path for file.notificationsubjects was ", processedPath);

    // Subjects come from the adjusted path, not the raw one, so project ids are used instead of
    // names.
    ArrayList<String> ret = SubscribeServiceImpl.getSubjectsFromPath(processedPath.path);
    if (isAttachmentToIgnoredEntry(scope.getContext(), processedPath)) {
      // skip the first two subjects
      return ret.subList(2, ret.size());
    } else {
      return ret;
    }
  }

  /**
   * This checks whether an attachment belongs to an entry whose custom type is "separator". A load
   * failure counts as not ignored.
   */
  private static final boolean isAttachmentToIgnoredEntry(Context context, FileNotificationPath processedPath) {
    if (processedPath.type != FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE) {
      return false;
    } else {
      Matcher m = ATTACHMENT_ENTRY.matcher(processedPath.path);
      if (m.matches()) {
        String recSpec = m.group(1);
        try {
          TractionId entryId = context.getSdkFactory().createTractionId(
              processedPath.project,
              NativeTypeConversion.stringToInt(recSpec, -1)).getOriginal();
          // The entry is loaded with the context's default request, not the scope's request.
          return "separator".equals(context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()).getCustomEntryType());
        } catch (JournalException | AuthenticationException e) {
          Debug.logWarning(Debug.subscription, e, "Unable to load entry for attachment " + processedPath.path);
          return false;
        }
      } else {
        return false;
      }
    }
  }

  private final String getNotificationPath(Scope scope) {
    // An explicit "path" attribute takes precedence over the current file's display URL.
    String notificationPath = getAttributeValue("path", scope, null);
    if (notificationPath != null) {
      return notificationPath;
    }
    File f = scope.getCurrentFile();
    if (f != null) {
      return UrlUtil.ensureTrailingSlashIfDirectoryPath(f.getDisplayURL(scope.getCurrentUrlGenerator()), f::isDirectory);
    }
    return null;
  }
}
