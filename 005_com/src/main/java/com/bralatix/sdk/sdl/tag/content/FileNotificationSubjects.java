package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Iterate through live subjects for current file (or optionally a <tt>path</tt> attribute passed in)
 * 
 * @attr.related FileNotificationMarkRead
 * 
 * <p>
 * Attachment and project share URLs that contain the name of a project are replaced by those
 * containing the project ID, with the leading /db removed.  Thus:
 * /db/attachments/Root/105/US1/foo.txt
 * becomes
 * attachments/12/105/US1/foo.txt
 * where 12 is the id of the project "Root".
 * </p>
 * 
 * <p>
 * For attachments of entries that should be ignored, the first two subjects are left out.
 * </p>
 */
public final class FileNotificationSubjects extends SimpleAbstractForeach<String>
{
  /**
   * Types of live notification paths that may be processed.
   * 
   * <ul>
   * <li>project share path with a valid project</li>
   * <li>attachment path with a valid project</li>
   * <li>anything else</li>
   * </ul>
   */
  public enum FileNotificationPathType
    { PROJECT_SHARE, ATTACHMENT_OR_ENTRY_SHARE, OTHER }

  /**
   * Live notification path that should be used internally, together with
   * its type and project, if any.
   */
  public static final class FileNotificationPath
  {
    public final String path;
    
    /**
     * Type of the original path.
     */
    public final FileNotificationPathType type;
    
    public final Project project;
    
    public FileNotificationPath(String path, FileNotificationPathType type, Project project)
    {
      this.path = path;
      this.type = type;
      this.project = project;
    }

    @Override
    public final String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append(path);
      ret.append(" (");
      ret.append(type);
      if (project != null)
        ret.append(project);
      ret.append(")");
      return ret.toString();
    }
  }

  /**
   * The first group is one path element, the project name or id. The second is the rest of the
   * path, which must start with a slash.
   */
  private static final String REMAINDER_PATTERN_SPEC = "([^/]+)(/.*)";

  private static final Pattern ATTACHMENT =
    Pattern.compile("(/db/attachments/)" + REMAINDER_PATTERN_SPEC);
  
  private static final Pattern PROJ_SHARE =
    Pattern.compile("(/db/share/)" + REMAINDER_PATTERN_SPEC);
  
  /**
   * The first group is the entry number, which must be a positive integer with no leading zero.
   */
  private static final Pattern ATTACHMENT_ENTRY =
      Pattern.compile("attachments/[^/]+/([1-9][0-9]*)(/.*)?");
  
  /**
   * Adjust a notification path.
   * <p>
   * For attachment and project share paths, the leading /db is removed and the project
   * name is replaced by the project id if the project is valid.
   * </p>
   */
  public static final FileNotificationPath getAdjustedNotificationPath(Context context, String notificationPath)
  {
    Matcher m = ATTACHMENT.matcher(notificationPath);
    if (m.matches()) {
      // The second path element is either the project id or the project name.
      String projNameOrId = m.group(2);
      Project proj;
      // Numeric names are treated as project ids; stringToInt gives -1 if the number cannot be
      // parsed.
      if (StringUtil.isNonNegativeNumber(projNameOrId))
        proj = context.getSdkFactory().createProject(context, NativeTypeConversion.stringToInt(projNameOrId, -1));
      else
        proj = context.getSdkFactory().createProject(context, projNameOrId);
      String notificationPathRemainder = m.group(3);

      if (proj.isValid())
      {
        // substring(4) removes "/db/", so "/db/attachments/Root/105/x" becomes
        // "attachments/12/105/x" when Root has id 12.
        notificationPath = m.group(1).substring(4) + proj.getId() + notificationPathRemainder;
        return new FileNotificationPath(notificationPath, FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE, proj);
      }
      // Invalid project: keep the path as given.
      notificationPath = m.group(1).substring(4) + projNameOrId + notificationPathRemainder;
      return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
    }

    m = PROJ_SHARE.matcher(notificationPath);
    if (m.matches()) {
      String projName = m.group(2);
      Project proj = context.getSdkFactory().createProject(context, projName);
      if (proj.isValid())
      {
        notificationPath = m.group(1).substring(4) + proj.getId() + m.group(3);
        return new FileNotificationPath(notificationPath, FileNotificationPathType.PROJECT_SHARE, proj);
      }

      notificationPath = m.group(1).substring(4) + projName + m.group(3);
      return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
    }
    
    return new FileNotificationPath(notificationPath, FileNotificationPathType.OTHER, null);
  }

  public static final ArrayList<String> getSubjectsFromPath(String path) {
    return getSubjectsFromPath(path, false);
  }
  
  public static final ArrayList<String> getSubjectsFromPath(String path, boolean includeLocalSubscriptions) {
    ArrayList<String> ret = new ArrayList<String>();
    if (path.startsWith("/"))
      path = path.substring(1);
    String[] parts = path.split("/");
    boolean isFolder = path.endsWith("/");
    
    for (int i = 0; i < parts.length-1; i++) {
      if (includeLocalSubscriptions)
        ret.add(join(parts, i + 1));
      ret.add(join(parts, i + 1) + "*");
    }

    if (isFolder) {
      ret.add(path);
      ret.add(path + "*");
    }
    else {
      if (!includeLocalSubscriptions)
        ret.add(join(parts, parts.length-1));
      ret.add(path);
    }
    Debug.subscription.println("getSubjectsFromPath: ", path, " -> ", ret);
    return ret;
  }

  /**
   * Whether the path is an attachment of an entry that should be ignored,
   * that is, an entry which is a separator.
   */
  private static final boolean isAttachmentToIgnoredEntry(Context context, FileNotificationPath processedPath)
  {
    // Only attachment paths whose project was resolved can map to an entry.
    if (processedPath.type != FileNotificationPathType.ATTACHMENT_OR_ENTRY_SHARE)
      return false;
    
    Matcher m = ATTACHMENT_ENTRY.matcher(processedPath.path);
    if (m.matches()) {
      String recSpec = m.group(1);
      try
      {
        TractionId entryId = context.getSdkFactory().createTractionId(
            processedPath.project, NativeTypeConversion.stringToInt(recSpec, -1)).getOriginal();
        return context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()).isSeparator();
      }
      catch (JournalException | com.bralatix.sdk.AuthenticationException e)
      {
        // If the entry cannot be loaded, the attachment is treated as not ignored and every
        // subject is kept.
        Debug.logWarning(Debug.subscription, e, "Unable to load entry for attachment " + processedPath.path);
        return false;
      }
    }
    return false;
  }
  
  /**
   * A slash follows each joined part except the last part of the whole array, so a prefix ends
   * with a slash but the full path does not.
   */
  private static final String join(String[] parts, int end) {
    StringBuilder ret = new StringBuilder();
    for (int i = 0; i < end; i++) {
      ret.append(parts[i]);
      if (i!=parts.length-1)
        ret.append("/");
    }
    return ret.toString();
  }

  /**
   * File Notification Subjects
   * @param scope
   * @return list of strings containing each subject
   */
  @Override
  public final List<String> getSource(Scope scope)
  {
    String notificationPath = getNotificationPath(scope);
    if (notificationPath == null)
      return null;

    FileNotificationPath processedPath = getAdjustedNotificationPath(scope.getContext(), notificationPath);
    Debug.subscription.println("Adjusted notification path for file.notificationsubjects was ", processedPath);
    
    ArrayList<String> ret = getSubjectsFromPath(processedPath.path);
    
    // Leave out the first two subjects for attachments of ignored entries.
    if (isAttachmentToIgnoredEntry(scope.getContext(), processedPath))
    {
      // This drops the two leading wildcard subjects, "attachments*" and "attachments/<id>*". The
      // list has at least four entries here because the pattern matched.
      return ret.subList(2, ret.size());
    }
    return ret;
  }

  /**
   * Get notification path. If "path" is passed through, use it.Otherwise,
   * use the path for File if we can get it
   * @param scope
   * @return
   */
  private final String getNotificationPath(Scope scope)
  {
    // An explicit "path" attribute takes precedence even when there is a current file.
    String notificationPath = getAttributeValue("path", scope, null);
    if (notificationPath != null) {
      return notificationPath;
    }
    
    File f = scope.getCurrentFile();
      if ( f != null)
      {
        return UrlUtil.ensureTrailingSlashIfDirectoryPath(
            f.getDisplayURL(scope.getCurrentUrlGenerator()), f::isDirectory);
      }
      return null;
  }
}
