/*
 * Exposes server operations over SOAP: publishing, editing and commenting on entries, changing
 * labels, uploading attachments, listing projects and labels, finding users, and building or
 * recording email about entries. The nested static classes are bean-style data holders that carry
 * requests and results across the SOAP boundary. Nearly every service method opens a Context from
 * soapConnector() with the caller's credential string in try-with-resources, works through the
 * SDK, and turns any exception into a SOAPException through exception2SoapException. Publishing
 * runs from a PublishEntry (or its subclasses) through a NewContentEntry that is filled,
 * submitted, and summarised by createPublishResult. Label and project listings share
 * getProjectsWithPermission and getSoapProjectLabels, and several read-only calls simply evaluate
 * a named template and return its text.
 */
package com.bralatix.soap.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AttachmentFailedException;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.soap.SoapConnector;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.soap.client.NewAttachment;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

import tsi.admin.ServerAdmin;
import tsi.http.data.DataCache;

/**
 * Instance methods whose names start with a capital letter, plus the lowercase publish/getTitle
 * overloads and notifyPost, are the SOAP operations. Each one takes the SOAPContext first, and
 * most take the credential string second. The class holds no instance state, so one instance can
 * serve any number of calls; only the constant below and the static helpers are shared.
 */
public class StandardTractionServices
{
  /**
   * Interface version reported by GetVersion. It is returned as is, whatever value the caller
   * passes as expect.
   */
  public static final int VERSION = 8;

  /*************************************************************************
   SOAP Interface.  These are the data types and service methods that are
   exposed via SOAP.
  **************************************************************************/
  public static class PublishEntry
  {
    /**
     * Leaves every field at its Java default except autoCapture, which starts true. The
     * attachments array stays null until one of the array setters runs.
     */
    public PublishEntry() {}

    /**
     * Sets only the six given fields. labels, editTarget and commentTarget stay null and
     * nextAttachment stays 0, so an entry built this way publishes as a new top-level entry with
     * no labels.
     */
    public PublishEntry(String project,
                        String title,
                        String body,
                        boolean textOnly,
                        boolean simplifyHtml,
                        FileData[] attachments) {
      this.project = project;
      this.title = title;
      this.body = body;
      this.textOnly = textOnly;
      this.simplifyHtml = simplifyHtml;
      this.attachments = attachments;
    }

    public String getProject()
    {
      return project;
    }

    public void setProject(String project)
    {
      this.project = project;
    }

    public String getTitle()
    {
      return title;
    }

    public void setTitle(String title)
    {
      this.title = title;
    }

    public String getBody()
    {
      return body;
    }

    public void setBody(String body)
    {
      this.body = body;
    }

    /**
     * Labels travel as one string. The Publish methods split it with LabelName.splitLabelNames,
     * and GetEntryForEdit builds it by joining the current labels with single spaces.
     */
    public String getLabels()
    {
      return labels;
    }

    public void setLabels(String labels)
    {
      this.labels = labels;
    }

    public boolean isTextOnly()
    {
      return textOnly;
    }

    public void setTextOnly(boolean textOnly)
    {
      this.textOnly = textOnly;
    }

    public boolean isSimplifyHtml()
    {
      return simplifyHtml;
    }

    public void setSimplifyHtml(boolean simplifyHtml)
    {
      this.simplifyHtml = simplifyHtml;
    }

    /**
     * Indexes straight into the array, so the array must already be set and index must lie in
     * 0..length-1; otherwise the usual array exceptions are thrown.
     */
    public FileData getAttachments(int index)
    {
      return attachments[index];
    }

    /**
     * Replaces one slot of the existing array in place. It cannot grow the array, so the
     * array-valued setter has to supply an array of the right size first.
     */
    public void setAttachments(int index, FileData attachment)
    {
      attachments[index] = attachment;
    }

    /**
     * Filled by GetEntryForEdit from the edit's next attachment number. None of the Publish
     * methods read it when submitting.
     */
    public int getNextAttachment()
    {
      return nextAttachment;
    }

    public void setNextAttachment(int nextAttachment)
    {
      this.nextAttachment = nextAttachment;
    }

    public FileData[] getAttachments()
    {
      return attachments;
    }

    /**
     * Stores the array reference itself. A null array is allowed, and getAttachmentsList later
     * turns it into an empty list when publishing.
     */
    public void setAttachments(FileData[] attachments)
    {
      this.attachments = attachments;
    }

    /**
     * When this holds any non-blank text, the Publish methods edit the entry it names and ignore
     * commentTarget. An unparsable value there fails the request with a client fault.
     */
    public String getEditTarget()
    {
      return editTarget;
    }

    public void setEditTarget(String editTarget)
    {
      this.editTarget = editTarget;
    }

    /**
     * Consulted only when editTarget is blank. A value that does not parse as a valid id is
     * treated as absent, so the entry is published as a new top-level entry instead of failing.
     */
    public String getCommentTarget()
    {
      return commentTarget;
    }

    public void setCommentTarget(String commentTarget)
    {
      this.commentTarget = commentTarget;
    }

    public boolean isAutoCapture()
    {
      return autoCapture;
    }

    public void setAutoCapture(boolean autoCapture)
    {
      this.autoCapture = autoCapture;
    }

    /**
     * labels is the space-joined label string described above. The other string fields are the raw
     * request values, read by the Publish methods through their getters.
     */
    private String  project, title, body, labels;
    private boolean textOnly, simplifyHtml;
    private FileData[] attachments;
    private int nextAttachment;
    private String commentTarget;
    private String editTarget;
    private boolean autoCapture = true;
  }

  /** The second version of the PublishEntry object, which adds an
      initial published/draft status.
   */
  public static class PublishEntry2 extends PublishEntry
  {
    /**
     * The no-argument form keeps initialStatus at -1, so Publish2 leaves the publish-on-submit
     * setting at whatever default the new entry starts with.
     */
    public PublishEntry2() {}
    /**
     * Passes the shared fields up to PublishEntry and records only the status here.
     */
    public PublishEntry2(String project,
                         String title,
                         String body,
                         boolean textOnly,
                         boolean simplifyHtml,
                         FileData[] attachments,
                         int    initialStatus) {
      super(project,title,body,textOnly,simplifyHtml,attachments);
      this.initialStatus = initialStatus;
    }

    public int getInitialStatus()
    {
      return initialStatus;
    }

    /**
     * Only 0 and 1 change behaviour in Publish2 and Publish3. Any other value, for example 5,
     * falls through their switch exactly like -1 and keeps the user default.
     */
    public void setInitialStatus(int initialStatus)
    {
      this.initialStatus = initialStatus;
    }

    /** 0 = draft
        1 = publish
       <0 = user default
     */
    private int initialStatus = -1;
  }

  /** Custom properties for a new entry, given as parallel arrays of
      names and values.  The names "__custom_entry_type" and "_class"
      select the custom entry type and entry class.
   */
  public static final class CustomData
  {

    /**
     * Names are paired with values by index. asMap is the only shown method that combines the two
     * arrays.
     */
    public String[] getName()
    {
      return name;
    }

    public void setName(String[] value)
    {
      Debug.soap.println("Tried to set name");
      this.name = value;
    }

    public String[] getValue()
    {
      return value;
    }

    public void setValue(String[] value)
    {
      Debug.soap.println("Tried to set Value");
      this.value = value;
    }

    /**
     * Builds an ordered map by pairing name[i] with value[i] up to the shorter length. For
     * example, names [a, b, c] with values [1, 2] give {a=1, b=2}. If either array is null or
     * empty, the immutable empty map is returned. A repeated name keeps its first position, but
     * the value from its last occurrence wins.
     */
    public Map<String, String> asMap()
    {
      if (ArrayUtils.isEmpty(name) ||
          ArrayUtils.isEmpty(value)) {
        return Collections.emptyMap();
      }

      Map<String,String> map = new LinkedHashMap<>();
      // Taking the shorter length keeps the loop inside both arrays when they differ in size, so
      // extra names or extra values are dropped silently.
      int sz = Math.min(name.length, value.length);
      for (int i = 0; i < sz; i++) {
        map.put(name[i], value[i]);
      }

      return map;
    }

    /**
     * Both arrays are stored by reference from the setters and may be null. asMap handles null.
     */
    private String[] name, value;
  }

  /**
   * Adds free-form custom properties to PublishEntry2. Publish3 reads the customData field
   * directly rather than through its getter.
   */
  public static class PublishEntry3 extends PublishEntry2
  {

    /**
     * Leaves customData null, in which case Publish3 skips custom property handling entirely.
     */
    public PublishEntry3() {
      Debug.soap.println("In the null constructor");
    }

    /**
     * Passes everything except customData to PublishEntry2. customData may be null.
     */
    public PublishEntry3(String project,
                         String title,
                         String body,
                         boolean textOnly,
                         boolean simplifyHtml,
                         FileData[] attachments,
                         int    initialStatus,
                         CustomData customData) {
      super(project,title,body,textOnly, simplifyHtml,
            attachments, initialStatus);
      this.customData = customData;
    }

    public CustomData getCustomData()
    {
      return customData;
    }

    public void setCustomData(CustomData customData)
    {
      this.customData = customData;
    }

    private CustomData customData = null;
  }

  /**
   * Attachment description returned by UploadAttachment. localFilename carries the resource path
   * of the stored temporary file, and mimetype carries the file's content type.
   */
  public static final class FileMetadata
  {

    public String getFilename()
    {
      return filename;
    }

    public void setFilename(String filename)
    {
      this.filename = filename;
    }

    /**
     * Set by createFileMetadata from IFileData.getFileResourcePath, and read back by
     * createFileData into FileData.setFileResourcePath.
     */
    public String getLocalFilename()
    {
      return localFilename;
    }

    public void setLocalFilename(String localname)
    {
      this.localFilename = localname;
    }

    public String getDescription()
    {
      return description;
    }

    public void setDescription(String description)
    {
      this.description = description;
    }

    public String getMimetype()
    {
      return mimetype;
    }

    public void setMimetype(String mimetype)
    {
      this.mimetype = mimetype;
    }

    public String getContentId()
    {
      return contentId;
    }

    public void setContentId(String contentId)
    {
      this.contentId = contentId;
    }

    public String getContentLocation()
    {
      return contentLocation;
    }

    public void setContentLocation(String contentLocation)
    {
      this.contentLocation = contentLocation;
    }

    public String getContentBase()
    {
      return contentBase;
    }

    public void setContentBase(String contentBase)
    {
      this.contentBase = contentBase;
    }
    private String filename, localFilename, description,
      mimetype, contentId, contentLocation, contentBase;
  }

  /**
   * Pairs raw attachment bytes with the same descriptive fields as FileMetadata, minus the local
   * filename.
   */
  public static final class FileAttachment
  {

    /**
     * Returns the stored byte array itself, so changes the caller makes to it show through in this
     * object.
     */
    public byte[] getContent()
    {
      return content;
    }

    public void setContent(byte[] content)
    {
      this.content = content;
    }

    public String getFilename()
    {
      return filename;
    }

    public void setFilename(String filename)
    {
      this.filename = filename;
    }

    public String getDescription()
    {
      return description;
    }

    public void setDescription(String description)
    {
      this.description = description;
    }

    public String getMimetype()
    {
      return mimetype;
    }

    public void setMimetype(String mimetype)
    {
      this.mimetype = mimetype;
    }

    public String getContentId()
    {
      return contentId;
    }

    public void setContentId(String contentId)
    {
      this.contentId = contentId;
    }

    public String getContentLocation()
    {
      return contentLocation;
    }

    public void setContentLocation(String contentLocation)
    {
      this.contentLocation = contentLocation;
    }

    public String getContentBase()
    {
      return contentBase;
    }

    public void setContentBase(String contentBase)
    {
      this.contentBase = contentBase;
    }

    private byte[] content;
    private String filename, description,
      mimetype, contentId, contentLocation, contentBase;
  }

  /**
   * Result of every publishing-style call, built by createPublishResult. url is the permalink of
   * the single entry, and displayUrl is a rapid-selector link chosen by the caller.
   */
  public static final class PublishResult
  {
    public PublishResult() {}
    /**
     * tractionid is the full id in string form. project and entryid repeat its project name and
     * entry number so clients need not parse it.
     */
    public PublishResult(String tractionid,
                         String project,
                         int    entryid,
                         String url,
                         String displayUrl) {
      this.tractionid = tractionid;
      this.project    = project;
      this.entryid    = entryid;
      this.url        = url;
      this.displayUrl = displayUrl;
    }

    public String getProject()
    {
      return project;
    }
    public void setProject(String project)
    {
      this.project = project;
    }
    /**
     * The property is exposed as TractionId while the field is spelled tractionid. Bean-style
     * access goes through these accessor names.
     */
    public String getTractionId()
    {
      return tractionid;
    }
    public void setTractionId(String tractionid)
    {
      this.tractionid = tractionid;
    }
    public int getEntryId()
    {
      return entryid;
    }
    public void setEntryId(int entryid)
    {
      this.entryid = entryid;
    }
    public String getUrl()
    {
      return url;
    }
    public void setUrl(String url)
    {
      this.url = url;
    }

    public String getDisplayUrl()
    {
      return displayUrl;
    }
    public void setDisplayUrl(String displayUrl)
    {
      this.displayUrl = displayUrl;
    }

    private String tractionid;
    private String project;
    private int    entryid;
    private String url;
    private String displayUrl;
  }

  /**
   * One named label group and the short names of its labels, in the order the label iterator
   * produced them.
   */
  public static final class SOAPLabelGroup
  {
    public SOAPLabelGroup() {}
    public SOAPLabelGroup(String name, String[] labels) {
      this.name   = name;
      this.labels = labels;
    }
    public String getName()
    {
      return name;
    }
    public void setName(String name)
    {
      this.name = name;
    }
    public String[] getLabels()
    {
      return labels;
    }
    public void setLabels(String[] labels)
    {
      this.labels = labels;
    }
    /**
     * Produces a single line, for example "  Status Label Group: open closed" for group Status
     * with labels open and closed. It iterates labels directly, so labels must not be null.
     */
    public String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append("  ");
      ret.append(name);
      ret.append(" Label Group:");
      for (String ln : labels) {
        ret.append(' ');
        ret.append(ln);
      }
      return ret.toString();
    }
    private String   name;
    private String[] labels;
  }

  /**
   * Every label group of one project, as filled by getSoapProjectLabels.
   */
  public static final class SOAPProjectLabels
  {
    public SOAPProjectLabels() {}
    public SOAPProjectLabels(String project, SOAPLabelGroup[] groups) {
      this.project = project;
      this.groups   = groups;
    }
    public String getProject()
    {
      return project;
    }
    public void setProject(String project)
    {
      this.project = project;
    }
    public SOAPLabelGroup[] getGroups()
    {
      return groups;
    }
    public void setGroups(SOAPLabelGroup[] groups)
    {
      this.groups = groups;
    }
    /**
     * Writes one line per group, each followed by a newline. The project name itself is not
     * included, and groups must not be null.
     */
    public String toString()
    {
      StringBuilder ret = new StringBuilder();
      for (SOAPLabelGroup lg : groups) {
        ret.append(lg.toString());
        ret.append('\n');
      }
      return ret.toString();
    }
    private String project;
    private SOAPLabelGroup[] groups;
  }

  /**
   * Pairs a project's internal name with its display name.
   */
  public static final class ProjectName
  {
    public ProjectName() {}
    public ProjectName(String Name, String DisplayName) {
      this.name = Name;
      this.displayName = DisplayName;
    }
    public void setName(String Name)
    {
      this.name = Name;
    }
    public String getName()
    {
      return name;
    }
    public void setDisplayName(String DisplayName)
    {
      this.displayName = DisplayName;
    }
    public String getDisplayName()
    {
      return displayName;
    }
    /**
     * Copies the two names out of the SDK project at call time. Later renames do not change the
     * copy.
     */
    @SuppressWarnings("synthetic-access")
    public static final ProjectName fromProject(Project p)
    {
      return new ProjectName(p.getName(),p.getDisplayName());
    }
    /**
     * Shows the display name first, for example "Sales (sales)" for display name Sales and name
     * sales.
     */
    public String toString()
    {
      return getDisplayName() + " (" + getName() + ")";
    }
    private String name;
    private String displayName;
  }

  /**
   * Describes the published/draft choices a user has when posting into one project. Built only by
   * forAuthor and forComment below.
   */
  public static final class ModerationInfo
  {
    public ModerationInfo() {}
    public ModerationInfo(boolean pubDraftEnabled,
                          boolean canPublish,
                          boolean publishedByDefault,
                          boolean canChoosePublishedStatus) {
      this.pubDraftEnabled    = pubDraftEnabled;
      this.canPublish         = canPublish;
      this.publishedByDefault = publishedByDefault;
      this.canChoosePublishedStatus
      = canChoosePublishedStatus;
    }
    public void setPubDraftEnabled(boolean pubDraftEnabled)
    {
      this.pubDraftEnabled = pubDraftEnabled;
    }
    public boolean getPubDraftEnabled()
    {
      return pubDraftEnabled;
    }
    public void setCanPublish(boolean canPublish)
    {
      this.canPublish = canPublish;
    }
    public boolean getCanPublish()
    {
      return canPublish;
    }
    public void setPublishedByDefault(boolean publishedByDefault)
    {
      this.publishedByDefault = publishedByDefault;
    }
    public boolean getPublishedByDefault()
    {
      return publishedByDefault;
    }
    public void setCanChoosePublishedStatus(boolean canChoosePublishedStatus)
    {
      this.canChoosePublishedStatus = canChoosePublishedStatus;
    }
    public boolean getCanChoosePublishedStatus()
    {
      return canChoosePublishedStatus;
    }
    /**
     * If the project's publish/draft feature is off, the result is canPublish true,
     * publishedByDefault true and canChoosePublishedStatus false, regardless of settings. If it is
     * on, canPublish comes from the security manager's own-publish check, and the other two come
     * from the boolean settings publish_immediately_default and publish_choose_pubstatus.
     */
    public static final ModerationInfo forAuthor(Project project,
                                                 ProjectSettings settings,
                                                 TractionSecurityManager sm)
    {
      boolean pubDraftEnabled = project.isDraftPublishEnabled();
      return
        new ModerationInfo(pubDraftEnabled,
                           (!pubDraftEnabled) || sm.checkPublishOwnQ(project),
                           ((!pubDraftEnabled)
                            || SimpleProperties.loadBoolean
                            (settings, "publish_immediately_default")),
                           pubDraftEnabled
                           && SimpleProperties.loadBoolean
                           (settings, "publish_choose_pubstatus"));
    }
    /**
     * When the target already has a published version, the author rules apply unchanged.
     * Otherwise, with the feature on, the result is canPublish false, publishedByDefault false and
     * canChoose true; with it off, it is true, true, false. The security manager and settings are
     * not consulted in that branch.
     */
    public static final ModerationInfo forComment(Project project,
                                                  ProjectSettings settings,
                                                  TractionSecurityManager sm,
                                                  boolean targetHasPublished)
    {
      if (targetHasPublished) {
        return forAuthor(project,settings,sm);
      }
      else {
        boolean pubDraftEnabled = project.isDraftPublishEnabled();
        return new ModerationInfo(pubDraftEnabled,
                                  !pubDraftEnabled,
                                  !pubDraftEnabled,
                                  pubDraftEnabled);
      }
    }

    /**
     * Multi-line, indented text used for debug logging, with one line per flag.
     */
    public String toString()
    {
      return
        "  Moderation Info:" +
        '\n' + "    Publish/Draft Feature " +
        (pubDraftEnabled ? "Enabled" : "Disabled") +
        '\n' + "    User " +
        (canPublish ? "Can" : "Cannot") + " Publish" +
        '\n' + "    Post as " +
        (publishedByDefault ? "Published" : "Draft") + " by Default" +
        '\n' + "    User " +
        ((canChoosePublishedStatus) ? "Can" : "Cannot") + " Published/Draft Status";
    }

    private boolean pubDraftEnabled;
    private boolean canPublish;
    private boolean publishedByDefault;
    private boolean canChoosePublishedStatus;
  }

  /**
   * Describes how entry naming applies in a project for the current user.
   */
  public static final class NamingInfo
  {
    public NamingInfo() {}
    public NamingInfo(boolean canManageNames,
                      boolean namedByDefault,
                      boolean articleRequiresName)
    {
      this.canManageNames = canManageNames;
      this.namedByDefault = namedByDefault;
      this.articleRequiresName = articleRequiresName;
    }
    public void setCanManageNames(boolean canManageNames)
    {
      this.canManageNames = canManageNames;
    }
    public boolean getCanManageNames()
    {
      return canManageNames;
    }
    public void setNamedByDefault(boolean namedByDefault)
    {
      this.namedByDefault = namedByDefault;
    }
    public boolean getNamedByDefault()
    {
      return namedByDefault;
    }
    public void setArticleRequiresName(boolean articleRequiresName)
    {
      this.articleRequiresName = articleRequiresName;
    }
    public boolean getArticleRequiresName()
    {
      return articleRequiresName;
    }
    /**
     * canManageNames comes from the security manager. The other two flags are read from the
     * link_by_names_default and link_by_names_required settings. PostProjectInfo uses this for
     * comments as well as for new entries.
     */
    public static final NamingInfo forAuthor(Project project,
                                             ProjectSettings settings,
                                             TractionSecurityManager sm)
    {
      return
        new NamingInfo(sm.checkManageNamesQ(project),
                         SimpleProperties.loadBoolean
                         (settings,"link_by_names_default"),
                         SimpleProperties.loadBoolean
                         (settings,"link_by_names_required")
                           );
    }

    public String toString()
    {
      return
        "  Naming Info:" +
        '\n' + "    User " + (canManageNames ? "Can" : "Cannot") + " Manage Names" +
        '\n' + "    Articles Are " +
        (namedByDefault ? "Named" : "Not Named") + " by Default" +
        '\n' + "    Articles " + (articleRequiresName ? "Must" : "Do Not Have to")
        + " Be Named";
    }

    private boolean canManageNames;
    private boolean namedByDefault;
    private boolean articleRequiresName;
  }

  /**
   * Everything a client needs to offer one project as a posting target: names, moderation, naming,
   * labels and whether attachments are allowed.
   */
  public static final class PostProjectInfo
  {
    public PostProjectInfo() {}
    public PostProjectInfo(ProjectName name,
                           ModerationInfo modInfo,
                           NamingInfo     namingInfo,
                           SOAPProjectLabels labels,
                           boolean        canAttach)
    {
      this.name        = name;
      this.modInfo     = modInfo;
      this.labels      = labels;
      this.namingInfo  = namingInfo;
      this.canAttach   = canAttach;
    }
    public void setName(ProjectName name)
    {
      this.name = name;
    }
    public ProjectName getName()
    {
      return name;
    }
    /**
     * Returns the same field as getName, so both property names carry the same ProjectName.
     */
    public ProjectName getProjectName()
    {
      return name;
    }
    public void setModInfo(ModerationInfo modInfo)
    {
      this.modInfo = modInfo;
    }
    public ModerationInfo getModInfo()
    {
      return modInfo;
    }
    public void setNamingInfo(NamingInfo namingInfo)
    {
      this.namingInfo = namingInfo;
    }
    public NamingInfo getNamingInfo()
    {
      return namingInfo;
    }
    public void setLabels(SOAPProjectLabels labels)
    {
      this.labels = labels;
    }
    public SOAPProjectLabels getLabels()
    {
      return labels;
    }
    public void setCanAttach(boolean canAttach)
    {
      this.canAttach = canAttach;
    }
    public boolean getCanAttach()
    {
      return canAttach;
    }

    /**
     * Passing null as the active filter to getSoapProjectLabels lists only active labels.
     * canAttach reflects the ADD_ATTACHMENTS permission check.
     */
    public static final PostProjectInfo forAuthor(Project p, Context c)
    {
      TractionSecurityManager sm = c.getSecurityManager();
      ProjectSettings settings = p.getSettings();
      return new PostProjectInfo(ProjectName.fromProject(p),
                                 ModerationInfo.forAuthor(p,settings,sm),
                                 NamingInfo.forAuthor(p,settings,sm),
                                 getSoapProjectLabels(p,c,null),
                                 sm.checkPermissionQ(p,Permission.ADD_ATTACHMENTS));
    }
    /**
     * Differs from forAuthor only in the moderation info, which depends on whether the comment
     * target already has a published version.
     */
    public static final PostProjectInfo forComment(Project p,
                                                   Context c,
                                                   boolean targetHasPublished)
    {
      TractionSecurityManager sm = c.getSecurityManager();
      ProjectSettings settings = p.getSettings();
      return new PostProjectInfo(ProjectName.fromProject(p),
                                 ModerationInfo.forComment(p,settings,sm,
                                                           targetHasPublished),
                                 NamingInfo.forAuthor(p,settings,sm),
                                 getSoapProjectLabels(p,c,null),
                                 sm.checkPermissionQ(p,Permission.ADD_ATTACHMENTS));
    }
    /**
     * Only the project name is shown. The moderation, naming and label details are left out, and
     * name must be non-null.
     */
    public String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append(name.toString());
      return ret.toString();
    }
    private ProjectName name;
    private ModerationInfo modInfo;
    private NamingInfo namingInfo;
    private SOAPProjectLabels labels;
    private boolean canAttach;
  }

  /**
   * Wrapper returned by GetPostProjects, holding one PostProjectInfo per project the user can
   * author in.
   */
  public static final class PostProjectInfoSet
  {
    public PostProjectInfoSet() {}
    public PostProjectInfoSet(PostProjectInfo[] projects) {
      this.projects = projects;
    }
    public void setProjects(PostProjectInfo[] projects)
    {
      this.projects = projects;
    }
    public PostProjectInfo[] getProjects()
    {
      return projects;
    }
    /**
     * A null or empty array prints as "(NONE)". Otherwise each project goes on its own line after
     * the heading.
     */
    public String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append("Eligible Projects for a New Article:");
      if (projects == null || projects.length == 0) {
        ret.append("\n (NONE)");
      }
      else {
        for (PostProjectInfo ppi : projects) {
          ret.append('\n');
          ret.append(ppi.toString());
        }
      }
      return ret.toString();
    }
    private PostProjectInfo[] projects;
  }

  /**
   * Wrapper returned by GetCommentProjects. The default comment project, when one exists, comes
   * first in projects.
   */
  public static final class CommentProjectInfoSet
  {
    public CommentProjectInfoSet() {}
    public CommentProjectInfoSet(PostProjectInfo[] projects,
                                 String defaultTitle) {
      this.projects = projects;
      this.defaultTitle = defaultTitle;
    }
    public void setProjects(PostProjectInfo[] projects)
    {
      this.projects = projects;
    }
    public PostProjectInfo[] getProjects()
    {
      return projects;
    }
     public void setDefaultTitle(String defaultTitle)
    {
      this.defaultTitle = defaultTitle;
    }
    public String getDefaultTitle()
    {
      return defaultTitle;
    }
    /**
     * Puts the default title line before the project list. A null title prints as "null".
     */
    public String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append("Default Title = "); ret.append(defaultTitle); ret.append('\n');
      ret.append("Eligible Projects for This Comment:");
      if (projects == null || projects.length == 0) {
        ret.append("\n (NONE)");
      }
      else {
        for (PostProjectInfo ppi : projects) {
          ret.append('\n');
          ret.append(ppi.toString());
        }
      }
      return ret.toString();
    }
    private PostProjectInfo[] projects;
    private String defaultTitle;
  }

  /**
   * Carries email rendering and recording options. The options string is parsed into a map of
   * flags, while textOnly, record, recordContent and recordToProjectId are separate bean
   * properties. It implements GetProperty so templates can read every option by name.
   */
  public static final class EmailOptions
    implements GetProperty
  {
    public String getOptions() { return options; }

    /**
     * Each call clears the map before parsing, so the new string replaces every earlier option
     * rather than adding to it. The string format is whatever NativeTypeConversion.string2map
     * accepts.
     */
    public void setOptions(String options)
    {
      this.options = options;
      opts.clear();
      NativeTypeConversion.string2map(options, opts);
    }

    /**
     * Every flag defaults to false when absent from the options string, except includeAttachments,
     * which defaults to true. So GetContentForEmail lists attachments unless the caller turns them
     * off.
     */
    public boolean isIncludeLinks()      { return opt("includeLinks",false); }
    public boolean isIncludeDetails()    { return opt("includeDetails",false); }
    public boolean isIncludeComments()   { return opt("includeComments",false); }
    public boolean isIncludeLabels()     { return opt("includeLabels",false); }
    public boolean isIncludeAttachments(){ return opt("includeAttachments",true); }

    /**
     * A missing key yields a null value, which string2boolean is given together with the default.
     * Unrecognised text is likewise left to string2boolean to resolve.
     */
    private boolean opt(String name, boolean def)
    {
      return NativeTypeConversion.string2boolean(opts.get(name), def);
    }

    public boolean isTextOnly()        { return textOnly; }
    public void setTextOnly(boolean b) { textOnly = b; }

    public boolean isRecord()        { return record; }
    public void setRecord(boolean b) { this.record = b; }

    public boolean isRecordContent()        { return recordContent; }
    public void setRecordContent(boolean b) { this.recordContent = b; }

    public int getRecordToProjectId()        { return this.recordToProjectId; }
    public void setRecordToProjectId(int id) { this.recordToProjectId = id; }

    /**
     * The four fixed names are answered from the bean fields and shadow any key of the same name
     * in the parsed options. Booleans come back as "true" or "false". Any other name is looked up
     * in the options map, and a null name returns null.
     */
    @Override
    public String getProperty(String name)
    {
      if (name == null) return null;
      switch (name) {
        case "textOnly"        : return s(textOnly);
        case "record"          : return s(record);
        case "recordContent"   : return s(recordContent);
        case "recordToProjectId": return String.valueOf(recordToProjectId);
      }
      return opts.get(name);
    }

    /**
     * Lists the four fixed names first, then the parsed option keys. The LinkedHashSet drops a key
     * that repeats a fixed name, for example an option called record. Option keys come in HashMap
     * order, which is not fixed.
     */
    @Override
    public String[] getPropertyNames()
    {
      Set<String> allNames = new LinkedHashSet<>();
      allNames.addAll(ImmutableSet.of("textOnly","record","recordContent","recordToProjectId"));
      allNames.addAll(opts.keySet());
      String[] ret = new String[allNames.size()];
      allNames.toArray(ret);
      return ret;
    }

    private String s(boolean b)
    {
      return b ? "true" : "false";
    }

    /**
     * Final and cleared in place by setOptions, so it always reflects the most recent options
     * string.
     */
    private final Map<String, String> opts = new HashMap<>();
    private String  options;
    private boolean textOnly, record, recordContent;
    /**
     * Starts at -1. RecordEmail resolves it to a project and treats a project that does not
     * resolve as valid as if none was given.
     */
    private int     recordToProjectId = -1;
  }

  /**
   * Filename and direct download link of one attachment, produced by GetContentForEmail.
   */
  public static final class EmailAttachment
  {
    public EmailAttachment(String filename,
                           String url) {
      this.filename    = filename;
      this.url         = url;
    }

    public String getFilename()
    {
      return filename;
    }
    public void setFilename(String filename)
    {
      this.filename = filename;
    }
    public String getUrl()
    {
      return url;
    }
    public void setUrl(String url)
    {
      this.url = url;
    }
    private String filename, url;
  }

  /**
   * Result of GetContentForEmail. subject and content are empty strings when the email template
   * cannot be loaded.
   */
  public static final class ContentForEmail
  {
    public ContentForEmail() {}
    public ContentForEmail(String subject,
                           String content,
                           EmailAttachment[] attachments) {
      this.subject = subject;
      this.content = content;
      this.attachments = attachments;
    }

    public String getContent()
    {
      return content;
    }

    public void setContent(String content)
    {
      this.content = content;
    }

    public String getSubject()
    {
      return subject;
    }

    public void setSubject(String subject)
    {
      this.subject = subject;
    }

    public EmailAttachment[] getAttachments()
    {
      return attachments;
    }

    public void setAttachments(EmailAttachment[] attachments)
    {
      this.attachments = attachments;
    }

    private String subject, content;
    private EmailAttachment[] attachments;
  }

  /**
   * Email details sent back by a client after mailing entries. entries is an id string parsed by
   * the rapid selector, and RecordEmail reads the fields directly.
   */
  public static final class EmailRecord
  {
    public EmailRecord() { }

    public String getEntries() { return entries; }
    public void setEntries(String entries) { this.entries = entries; }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }

    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc = cc; }

    public String getBcc() { return bcc; }
    public void setBcc(String bcc) { this.bcc = bcc; }

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    private String entries = null, to = null, cc = null, bcc = null, from = null, subject = null, content = null;
  }

  /**
   * SOAP-side snapshot of an SDK user, filled once from the SDK object by the two-argument
   * constructor.
   */
  public static final class User
  {
    public User() {}
    /**
     * Copies id, name, display name and preferred email. The profile picture URL is fetched
     * separately so that failing to fetch it does not fail the user.
     */
    public User(Context context, com.bralatix.sdk.User user)
    {
      id = user.getId();
      name = user.getName();
      displayName = user.getDisplayName();
      preferredEmail = user.getPreferredEmail(context);

      // Uses the MEDIUM picture size despite the field name, resolving the image URL with the
      // context's URL generator. On AuthenticationException or IOException a warning is logged and
      // tinyProfileUrl stays null.
      try {
        tinyProfileUrl = user.getUserPreferences(context)
          .getProfilePicture(ProfilePicture.DisplayType.MEDIUM)
          .getImage()
          .getImageURL(context.getUrl().getUrlGenerator());
      }
      catch (AuthenticationException | IOException e) {
        Debug.logWarning(Debug.soap, e, "Failed to retrieve medium profile picture URL for "+user);
      }
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getPreferredEmail() { return preferredEmail; }
    public String getTinyProfileUrl() { return tinyProfileUrl; }

    /**
     * The fields are public as well as exposed through getters. There are no setters, so the
     * getters are the read path the class offers.
     */
    public int id;
    public String name;
    public String displayName;
    public String preferredEmail;
    public String tinyProfileUrl;
  }

  /**
   * url is the permalink for newId, built after switching the context's URL generator into
   * permalink mode. displayUrl passes displayRs through rapidSelector; for a comment, the Publish
   * methods pass "<target> comments", otherwise the new id text.
   */
  private static final PublishResult createPublishResult(Context context, TractionId newId, String displayRs)
  {
    final TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
    urlgen.setPermalinkMode(true);
    return new PublishResult(newId.toString(),
        newId.getProject().getName(),
        newId.getEntry(),
        urlgen.singleEntry(newId),
        urlgen.rapidSelector(displayRs));
  }

  /**
   * Copies upload results into the SOAP type, mapping contentType to mimetype and fileResourcePath
   * to localFilename. createFileData performs the reverse mapping.
   */
  private static final FileMetadata createFileMetadata(final IFileData fileData)
  {
    FileMetadata fileMetadata = new FileMetadata();
    fileMetadata.setFilename(fileData.getFilename());
    fileMetadata.setMimetype(fileData.getContentType());
    fileMetadata.setDescription(fileData.getDescription());
    fileMetadata.setLocalFilename(fileData.getFileResourcePath());
    fileMetadata.setContentId(fileData.getContentId());
    fileMetadata.setContentLocation(fileData.getContentLocation());
    fileMetadata.setContentBase(fileData.getContentBase());
    return fileMetadata;
  }

  /**
   * Builds the metadata handed to tryToCreateNewTempFile from the client's attachment description,
   * using the same field mapping as createFileMetadata in reverse.
   */
  private static final FileData createFileData(final NewAttachment attachmentMetadata)
  {
    FileData fileData = new FileData();
    fileData.setFilename(attachmentMetadata.getFilename());
    fileData.setContentType(attachmentMetadata.getMimetype());
    fileData.setDescription(attachmentMetadata.getDescription());
    fileData.setFileResourcePath(attachmentMetadata.getLocalFilename());
    fileData.setContentId(attachmentMetadata.getContentId());
    fileData.setContentLocation(attachmentMetadata.getContentLocation());
    fileData.setContentBase(attachmentMetadata.getContentBase());
    return fileData;
  }

  /**
   * Looks up the block named by function in the compiled template, creates a scope for it and
   * binds the variables entries and options. The block's children are evaluated to text.
   * GetContentForEmail calls this twice, once with "subject" and once with "content".
   */
  private static final String render(Context context,
                                     SdlFactory sdl,
                                     CompiledTemplate file,
                                     String function,
                                     String entries,
                                     EmailOptions options)
    throws IOException
  {
    Tag tag = file.getBlock(sdl, function);
    Scope scope = sdl.createScope(file, context, tag);
    scope.setVariable("entries", entries);
    scope.setVariable("options", options);
    return tag.getEvalChildrenResult(scope);
  }

  /**
   * Selects which labels to list. "inactive" and "all" pick those sets; null and any other string,
   * including "ALL" because the match is case-sensitive, give the active labels.
   */
  private static final LabelNameIterator getLabelsWithActive(LabelNameSet labels,
                                                             String       active)
  {
    if (active == null) return labels.getActive();
    switch (active) {
    case "active":
      return labels.getActive();
    case "inactive":
      return labels.getInactive();
    case "all":
      return labels.getAll();
    default:
      return labels.getActive();
    }
  }

  /**
   * Drains the iterator and keeps only each label's short name, in iteration order. An exhausted
   * iterator gives an empty array.
   */
  private static final String[] getLabelsFromIterator(LabelNameIterator iter)
  {
    ArrayList<String> ret = new ArrayList<>();
    while (iter.hasNext()) {
      ret.add(iter.nextLabelName().getShortName());
    }
    return ret.toArray(new String[ret.size()]);
  }

  /**
   * Uses the generic server fault code for callers that do not name their own.
   */
  private static final SOAPException exception2SoapException(Exception e, String where)
  {
    return exception2SoapException(e, where, Constants.FAULT_CODE_SERVER);
  }

  /**
   * The third argument becomes the fault code of the new SOAPException and also appears in the log
   * line. The wrapped exception's message becomes the fault text. Every exception is logged at
   * info level before it is returned to the caller to throw.
   */
  private static final SOAPException exception2SoapException(Exception e, String where, String msg)
  {
    Debug.logInfo(Debug.soap, e, "Exception in "+where+" ("+msg+")");
    // An existing SOAPException is returned unchanged, so client faults raised inside the service
    // methods keep their client fault code instead of being re-wrapped as server faults.
    if (e instanceof SOAPException) {
      return (SOAPException)e; // use the exception this came from
    }
    else {
      return new SOAPException(msg, e.getMessage(), e);
    }
  }

  /**
   * Starts from a fresh list, so the result contains only this project's groups.
   */
  private static final SOAPProjectLabels getSoapProjectLabels(Project project,
                                                              Context context,
                                                              String active)
  {
    return getSoapProjectLabels(project, context, active, new ArrayList<SOAPLabelGroup>());
  }

  /**
   * Appends this project's groups to gl and converts the whole list. Callers that reuse gl across
   * projects must clear it first, as GetLabels does, or earlier projects' groups would appear in
   * later results.
   */
  private static final SOAPProjectLabels getSoapProjectLabels(Project project,
                                                              Context context,
                                                              String active,
                                                              ArrayList<SOAPLabelGroup> gl)
  {
    for (LabelGroup group : project.getLabelGroups(context)) {
      String[] labels = getLabelsFromIterator
        (getLabelsWithActive(group.getLabels(),active));
      gl.add(new SOAPLabelGroup(group.getName(),labels));
    }
    return new SOAPProjectLabels(project.getName(),
                                 gl.toArray(new SOAPLabelGroup[gl.size()]));
  }

  /**
   * Adds the names of the projects matching the permission keyword to fill, in the order the
   * project set returns them, without clearing fill first.
   */
  public static void getProjectNames(Context context,
                                     String permission,
                                     Collection<String> fill)
  {
    Project[] projects = getProjectsWithPermission
      (context.getJournal().getProjects(context),permission);
    for (Project project : projects) {
      fill.add(project.getName());
    }
  }

  /**
   * Maps a permission keyword to a project subset. null, "post", unknown words such as "write",
   * and any string of two or more characters give authorable projects. A single-character string
   * instead is looked up as a Permission code and matched against active projects only.
   */
  public static Project[] getProjectsWithPermission(ProjectSet p,
                                                    String permission)
  {
    if (permission == null) {
      return p.getAuthor();
    }
    switch (permission) {
    case "read":
      return p.getRead();
    case "post":
      return p.getAuthor();
    case "edit":
      return p.getEdit();
    case "reclassify":
      return p.getReclassify();
    case "admin":
      return p.getAdminister();
    case "erase":
      return p.getErase();
    case "all":
      return p.getAllProjects();
    case "active":
      return p.getActiveProjects();
    case "inactive":
      return p.getInactiveProjects();
    default:
      // The length check lets one-character permission codes be used directly while longer unknown
      // strings fall back to authorable projects.
      if (permission.length() == 1) {
        char permchar = permission.charAt(0);
        Permission perm = Permission.getPermission(permchar);
        return p.getActiveProjects(perm);
      }
      else {
        return p.getAuthor();
      }
    }
  }

  /**
   * One PostProjectInfo per authorable project, appended to fill in project-set order.
   */
  public static final void getPostProjects(Context c, Collection<PostProjectInfo> fill)
  {
    for (Project p : c.getJournal().getProjects(c).getAuthor()) {
      fill.add(PostProjectInfo.forAuthor(p,c));
    }
  }

  /**
   * Adds the default comment project first whenever one exists, then every other project from
   * getPostComment, skipping the default so it is not listed twice. All entries share the same
   * targetHasPublished flag, read once from the target.
   */
  @SuppressWarnings("synthetic-access")
  public static final void getCommentProjects(Context c,
                                              Collection<PostProjectInfo> fill,
                                              Entry commentTargetEntry)
  {
    ProjectSet projects = c.getJournal().getProjects(c);
    Project defaultProjectForComments = projects.getDefaultProjectForComments
      (commentTargetEntry.getTractionId().getProject());
    boolean targetHasPublished = commentTargetEntry.hasPublished();
    if (defaultProjectForComments != null) {
      fill.add(PostProjectInfo.forComment(defaultProjectForComments,
                                          c, targetHasPublished));
    }
    for (Project project :
         projects.getPostComment
         (commentTargetEntry.getTractionId().getProject())) {
      if (!project.equals(defaultProjectForComments)) {
        fill.add(PostProjectInfo.forComment(project,c,targetHasPublished));
      }
    }
  }

  /**
   * Starts a walk over the comment tree of one entry by visiting each of its items in turn.
   */
  private static final void getAllComments(JournalRequest jreq,
                                           List<TractionId> killIdList,
                                           Entry curentry,
                                           ArrayList<TractionId> list)
    throws Exception
  {
    ItemIterator iter = curentry.getItems();
    while (iter.hasNext()) {
      getAllComments(jreq,killIdList,iter.nextItem(),list);
    }
  }

  /**
   * Depth-first over comments on one item. Ids in killIdList are skipped together with their
   * replies, and ids already in list are skipped, so each comment is recorded once and reply loops
   * end. New ids are added in visit order.
   */
  private static final void getAllComments(JournalRequest jreq,
                                           List<TractionId> killIdList,
                                           Item curitem,
                                           ArrayList<TractionId> list)
    throws Exception
  {
    EntryIterator iter = curitem.getComments(jreq);
    while (iter.hasNext()) {
      Entry curentry = iter.nextEntry();
      TractionId curid = curentry.getTractionId();
      if (killIdList != null && killIdList.contains(curid)) continue;
      if (list.contains(curid)) continue;
      list.add(curid);
      getAllComments(jreq,killIdList,curentry,list);
    }
  }

  /**
   * Matches filter as a substring of the user name or of any email address. includeInactive widens
   * the status filter from active users to either status. maxresults is passed straight to the
   * query; the other arguments are fixed values.
   */
  private static final UserQuery getUserQuery(Context context,
                                              String filter,
                                              boolean includeInactive,
                                              int maxresults)
  {
    // create the query
    final UserQuery q = SimpleUserQuery.createInstance
      (context,
       filter,
       TextSearchMatchType.CONTAINS,
       EnumSet.of(UserQueryMatchField.USER_NAME,
                  UserQueryMatchField.EMAIL_ADDRESS_ANY),
       maxresults,
       SimpleProperties.emptyGetProperty(),
       true,
       includeInactive ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE,
       false,
       null);
    return q;
  }

  /**
   * Looked up from the server configuration singleton on every call, not cached in this class.
   */
  public static final SoapConnector soapConnector() {
    return ServerConfiguration.getInstance().getServer().getSoapConnector();
  }

  /**
   * A null array becomes an empty immutable list. Otherwise a fixed-size list view backed by the
   * array is returned, so the attachments are not copied.
   */
  private static final List<FileData> getAttachmentsList(FileData[] files)
  {
    if (files == null) return ImmutableList.of();
    return Arrays.asList(files);
  }

  /**
   * Lets a client check the interface version. expect is not compared with anything.
   */
  public int GetVersion(SOAPContext soapContext, int expect)
    throws SOAPException
  {
    return VERSION;
  }

  /**
   * Reports the server's own version constant rather than this interface's VERSION.
   */
  public double GetServerVersion(SOAPContext soapContext, int expect)
    throws SOAPException
  {
    return ServerAdmin.TRACTION_SERVER_VERSION_ID;
  }

  /**
   * Returns one SOAPProjectLabels per project selected by permission, in the same order, with
   * labels filtered by active as getLabelsWithActive describes.
   */
  public SOAPProjectLabels[] GetLabels(SOAPContext soapContext,
                                       String userpw,
                                       String permission,
                                       String active)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final Project[] projects
          = getProjectsWithPermission(context.getJournal().getProjects(context),
                                      permission);
        ArrayList<SOAPProjectLabels> pl = new ArrayList<>();
        final ArrayList<SOAPLabelGroup> gl = new ArrayList<>();
        for (Project project : projects) {
          // toArray inside getSoapProjectLabels already copied the previous project's groups into
          // its result, so clearing the shared list here does not alter earlier results.
          gl.clear();
          pl.add(getSoapProjectLabels(project,context,active,gl));
        }
        return pl.toArray(new SOAPProjectLabels[pl.size()]);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetLabels");
    }
  }

  public SOAPLabelGroup[] GetLabelGroups(SOAPContext soapContext,
                                         String     userpw,
                                         String     project,
                                         String     active)
    throws SOAPException
  {
    throw new SOAPException(Constants.FAULT_CODE_SERVER,
                            "GetLabelGroups Not Implemented!");
  }

  public SOAPLabelGroup GetLabelGroup(SOAPContext soapContext,
                                      String userpw,
                                      String project,
                                      String group,
                                      String active)
    throws SOAPException
  {
    throw new SOAPException(Constants.FAULT_CODE_SERVER,
                            "GetLabelGroup Not Implemented!");
  }

  /**
   * Returns nothing on success. Any exception raised while opening the context becomes a SOAP
   * fault, so a normal return is the only signal that the credentials were accepted.
   */
  public void VerifyLogin(SOAPContext soapContext, String userpw)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("Successfully verified login for ", context.getUser());
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "VerifyLogin");
    }
  }

  /**
   * Returns the names of projects selected by the permission keyword. See
   * getProjectsWithPermission for how keywords are read.
   */
  public String[] GetProjectNames(SOAPContext soapContext, String userpw, String permission)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final ArrayList<String> keep = new ArrayList<>();
        getProjectNames(context, permission, keep);
        return keep.toArray(new String[keep.size()]);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetProjectNames");
    }
  }

  /**
   * Collects authoring info for every authorable project and logs the result's text form before
   * returning it.
   */
  public PostProjectInfoSet GetPostProjects(SOAPContext soapContext, String userpw)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final ArrayList<PostProjectInfo> keep = new ArrayList<>();
        getPostProjects(context, keep);
        final PostProjectInfoSet ret = new PostProjectInfoSet
          (keep.toArray(new PostProjectInfo[keep.size()]));
        Debug.soap.println("Result from GetPostProjects: ", ret);
        return ret;
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetPostProjects");
    }
  }

  /**
   * The target id must parse and be valid, otherwise parseid throws a client fault that passes
   * through unchanged. The default title comes from the target entry.
   */
  @SuppressWarnings("synthetic-access")
  public CommentProjectInfoSet GetCommentProjects(SOAPContext soapContext, String userpw, String commentTargetIdSpec)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final Entry  commentTargetEntry =
          context.getJournal().getEntry(parseid(context, commentTargetIdSpec,true),
                                        context.getDefaultJournalRequest());
        final ArrayList<PostProjectInfo> keep = new ArrayList<>();
        getCommentProjects(context, keep, commentTargetEntry);
        return new CommentProjectInfoSet(keep.toArray(new PostProjectInfo[keep.size()]),
                                         commentTargetEntry.getDefaultCommentTitle());
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetCommentProjects");
    }
  }

  /**
   * Returns names of the projects that may hold comments on the target, with the default comment
   * project moved to the front once. For example, [A, B, C] with default B gives [B, A, C]. Unlike
   * getCommentProjects, a default that is not in getPostComment's list is not added.
   */
  @SuppressWarnings({  "synthetic-access", "null" })
  public String[] GetProjectNamesForComment(SOAPContext soapContext, String userpw, String target)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final TractionId commentTarget = parseid(context, target, true);
        final ProjectSet p = context.getJournal().getProjects(context);
        final Project[] projects = p.getPostComment(commentTarget.getProject());
        Project defaultProject = p.getDefaultProjectForComments(commentTarget.getProject());
        boolean foundDefault = false;
        final ArrayList<String> keep = new ArrayList<>();
        for (Project curproj : projects) {
          if (!foundDefault && curproj.equals(defaultProject)) {
            // Places the default ahead of names already collected, so its position in the source
            // array does not matter.
            keep.addFirst(curproj.getName());
            foundDefault = true;
          }
          else {
            keep.add(curproj.getName());
          }
        }
        return keep.toArray(new String[keep.size()]);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetProjectNamesForComment");
    }
  }

  /** Like Publish, but also applies the initial published/draft status
   * given in the PublishEntry2.
   */
  public PublishResult Publish2(SOAPContext soapContext, String userpw, PublishEntry2 e)
    throws SOAPException
  {
    // The steps below mirror Publish. The differences are the initial status switch and the final
    // fault label.
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        SdkFactory sdk = context.getSdkFactory();
        Project dest = sdk.createProject(context, e.getProject());
        // A name that does not resolve to a valid project is rejected as a client fault before
        // anything else is built.
        if (!dest.isValid()) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, e.getProject() + " is not a valid project name.");
        }
        String body = e.getBody();
        // Simplification runs before the entry is created, so the new content receives the
        // simplified HTML.
        if (e.isSimplifyHtml()) {
          body = Transformer.getSimplifiedContent(body, false);
        }
        NewContentEntry ne;
        String displayRs = null;
        // A blank edit target chooses between a comment and a new entry. For example, editTarget
        // "" with commentTarget "abc" that does not parse gives a plain new entry, while any
        // non-blank editTarget must parse or the call fails.
        if (StringUtils.isBlank(e.getEditTarget())) {
          final TractionId commentTarget = parseid(context, e.getCommentTarget(), false);
          if (commentTarget != null) {
            ne = sdk.createNewComment(dest, commentTarget, context);
            // The comment result later links to the target's comment listing rather than to the
            // new comment.
            displayRs = commentTarget + " comments";
          }
          else {
            ne = sdk.createNewEntry(dest, context);
          }
        }
        else {
          final TractionId id = parseid(context, e.getEditTarget(), true);
          ne = sdk.createNewEntryEdit(id, context);
          // Edits link back to the edited entry's id.
          displayRs = id.toString();
        }
        ne.setTitle(e.getTitle());
        ne.setContent(body);
        // An empty or null label string is handled by splitLabelNames.
        ne.setLabels(LabelName.splitLabelNames(e.getLabels()));
        ne.setAutomaticLineWrappingActive(e.isTextOnly());

        // 0 forces a draft and 1 forces publishing. Any other value, including the default -1,
        // leaves the entry's own default untouched.
        switch (e.getInitialStatus()) {
          case 0:
            ne.setPublishOnSubmit(false);
            break;

          case 1:
            ne.setPublishOnSubmit(true);
            break;
        }

        Debug.soap.println("about to make attachment in Publish2");
        // With no attachments in the request, an empty list is set.
        ne.setAttachments(getAttachmentsList(e.getAttachments()));

        // Submitting stores the entry. Everything before this point only configures the
        // unsubmitted entry.
        TractionId newId = ne.submit();
        Debug.log.println("Successfully added new entry " + newId + " received via SOAP, as " + context.getUser().getName() + '.');
        // A new top-level entry has no target, so its display link falls back to its own id.
        if (displayRs == null) displayRs = newId.toString();
        return createPublishResult(context, newId, displayRs);
      }
    }
    catch (Exception ex) {
      // Failures are reported under the label "Publish", the same as the other two publish
      // variants.
      throw exception2SoapException(ex, "Publish");
    }
  }

  /**
   * Same flow as Publish2, plus custom properties and an optional custom entry type taken from the
   * PublishEntry3's customData.
   */
  public PublishResult Publish3(SOAPContext soapContext, String userpw, PublishEntry3 e)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        SdkFactory sdk = context.getSdkFactory();
        Project dest = sdk.createProject(context, e.getProject());
        if (!dest.isValid()) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, e.getProject() + " is not a valid project name.");
        }
        String body = e.getBody();
        if (e.isSimplifyHtml()) {
          body = Transformer.getSimplifiedContent(body, false);
        }
        String displayRs = null;
        NewContentEntry ne;
        if (StringUtils.isBlank(e.getEditTarget())) {
          final TractionId commentTarget = parseid(context, e.getCommentTarget(), false);
          if (commentTarget != null) {
            ne = sdk.createNewComment(dest, commentTarget, context);
            displayRs = commentTarget + " comments";
          }
          else {
            ne = sdk.createNewEntry(dest, context);
          }
        }
        else {
          final TractionId id = parseid(context, e.getEditTarget(), true);
          ne = sdk.createNewEntryEdit(id, context);
          displayRs = id.toString();
        }
        ne.setTitle(e.getTitle());
        ne.setContent(body);
        ne.setLabels(LabelName.splitLabelNames(e.getLabels()));
        ne.setAutomaticLineWrappingActive(e.isTextOnly());

        switch (e.getInitialStatus()) {
          case 0:
            ne.setPublishOnSubmit(false);
            break;

          case 1:
            ne.setPublishOnSubmit(true);
            break;
        }
        ne.setAttachments(getAttachmentsList(e.getAttachments()));

        // set any extra props
        GetPutProperty entryProps = ne.getProperties();
        // Custom data is applied after attachments and before submit, so the properties are stored
        // with the entry itself.
        if (e.customData != null) {
          String customTypeName = null;
          String entryClassName = null;
          for (Map.Entry<String, String> prop : e.customData.asMap().entrySet()) {
            String propName = prop.getKey(), propValue = prop.getValue();
            // Two reserved names select the entry type and are not stored as properties. Every
            // other pair is written as an entry property under its own name.
            if ("__custom_entry_type".equals(propName)) {
              customTypeName = propValue;
            }
            else if ("_class".equals(propName)) {
              entryClassName = propValue;
            }
            else {
              entryProps.putProperty(propName, propValue);
            }
          }

          // The entry class is changed only when at least one of the two names is non-blank.
          // Otherwise the entry keeps its default class and a debug note is logged.
          if (StringUtils.isNotBlank(customTypeName) || StringUtils.isNotBlank(entryClassName)) {
            // The entry class factory resolves the final class from both names, either of which
            // may be null.
            ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEffectiveEntryClass(customTypeName, entryClassName));
            Debug.soap.println("Custom entry type ", Objects.toString(customTypeName, "(none)"), ", entry class name ", Objects.toString(entryClassName, "(none)"), " => " + ne.getEntryClass());
          }
          else {
            Debug.soap.println("No custom entry type or entry class name specified for this new entry");
          }
        }

        TractionId newId = ne.submit();
        Debug.log.println("Successfully added new entry " + newId + " received via SOAP, as " + context.getUser().getName() + '.');
        if (displayRs == null) displayRs = newId.toString();
        return createPublishResult(context, newId, displayRs);
      }
    }
    catch (Exception ex) {
      throw exception2SoapException(ex, "Publish");
    }
  }

  /**
   * The base publish operation, with no status control and no custom data.
   */
  public PublishResult Publish(SOAPContext soapContext, String userpw, PublishEntry e)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("Trying to publish");
        SdkFactory sdk = context.getSdkFactory();
        Project dest = sdk.createProject(context, e.getProject());
        if (!dest.isValid()) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, e.getProject() + " is not a valid project name.");
        }
        String body = e.getBody();
        if (e.isSimplifyHtml()) {
          body = Transformer.getSimplifiedContent(body, false);
        }
        NewContentEntry ne;
        String displayRs = null;
        if (StringUtils.isBlank(e.getEditTarget())) {
          final TractionId commentTarget = parseid(context, e.getCommentTarget(), false);
          if (commentTarget != null) {
            ne = sdk.createNewComment(dest, commentTarget, context);
            displayRs = commentTarget + " comments";
          }
          else {
            ne = sdk.createNewEntry(dest, context);
          }
        }
        else {
          final TractionId id = parseid(context, e.getEditTarget(), true);
          ne = sdk.createNewEntryEdit(id, context);
          displayRs = id.toString();
        }
        ne.setTitle(e.getTitle());
        ne.setContent(body);
        ne.setLabels(LabelName.splitLabelNames(e.getLabels()));
        ne.setAutomaticLineWrappingActive(e.isTextOnly());
        // Attachments are the last thing set before submit, as in the other variants.
        ne.setAttachments(getAttachmentsList(e.getAttachments()));
        TractionId newId = ne.submit();
        Debug.log.println("Successfully added new entry " + newId + " received via SOAP, as " + context.getUser().getName() + '.');
        if (displayRs == null) displayRs = newId.toString();
        return createPublishResult(context, newId, displayRs);
      }
    }
    catch (Exception ex) {
      throw exception2SoapException(ex, "Publish");
    }
  }

  /**
   * Returns the parsed id only when it parses and is valid. With xcp true, a null, unparsable or
   * invalid id throws a client fault such as "null is not a valid Traction ID." for a null id;
   * with xcp false it returns null instead.
   */
  private TractionId parseid(Context context, String id, boolean xcp)
    throws SOAPException
  {
    if (id != null) {
      RapidSelector rs = context.getRapidSelector();
      TractionId ret = rs.parseTractionId(id);
      if (ret != null && ret.isValid()) return ret;
    }
    if (xcp) {
      throw new SOAPException(Constants.FAULT_CODE_CLIENT,
                              id + " is not a valid Traction ID.");
    }
    else {
      return null;
    }
  }

  // target = entry/item traction ID
  public PublishResult Reclassify(SOAPContext soapContext,
                                  String userpw,
                                  String targetIdStr,
                                  String removeLabelNamesStr,
                                  String addLabelNamesStr)
    throws SOAPException
  {
    // Adds and removes labels on a single entry or item, then returns the submitted result like a
    // publish.
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final SdkFactory sdk = context.getSdkFactory();

        // The id is parsed directly rather than through parseid, so a missing id and an invalid id
        // get separate client fault messages.
        final TractionId targetId = context.getRapidSelector().parseTractionId(targetIdStr);
        if (targetId == null) throw new SOAPException(Constants.FAULT_CODE_CLIENT, "No target was specified.");
        if (!targetId.isValid()) throw new SOAPException(Constants.FAULT_CODE_CLIENT, "The ID " + targetId + " is not a valid Traction ID.");
        final int idType = targetId.getType();
        // 0 = entry, 3 = item
        if (idType != 0 && idType != 3) throw new SOAPException(Constants.FAULT_CODE_CLIENT, "The ID " + targetId + " does not seem to refer to an entry or item.");

        // Label names are resolved in the target's project. A null string skips that side, while
        // an unrecognised label fails the whole call as a client fault.
        LabelName[] removeLabelNames = null;
        if (removeLabelNamesStr != null) {
          try {
            removeLabelNames = context.getRapidSelector().parseLabelNames(removeLabelNamesStr, targetId.getProject());
          }
          catch (UnrecognizedLabelException ule1) {
            Debug.soap.printStackTrace(ule1);
            throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Error parsing label names to remove: " + ule1.getMessage());
          }
        }
        LabelName[] addLabelNames = null;
        if (addLabelNamesStr != null) {
          try {
            addLabelNames = context.getRapidSelector().parseLabelNames(addLabelNamesStr, targetId.getProject());
          }
          catch (UnrecognizedLabelException ule2) {
            Debug.soap.printStackTrace(ule2);
            throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Error parsing label names to add: " + ule2.getMessage());
          }
        }

        // sanity checks
        if ((removeLabelNames == null || removeLabelNames.length == 0) &&
            (addLabelNames == null || addLabelNames.length == 0)) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, "No recognized label names were specified to remove or add.");
        }

        NewSingleReclassify nsr;
        try {
          // Permission and range failures while preparing the change are reported as client faults
          // with specific messages.
          nsr = sdk.createNewSingleReclassify(targetId, context);
        }
        catch (AuthenticationException ae) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Unable to reclassify " + targetId + ": " + ae.getMessage());
        }
        catch (EntryOutOfRangeException eore) {
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, targetId + " does not exist: " + eore.getMessage());
        }

        // Entry-level labels use item number 0. For example, an entry id gives 0, while an item id
        // with number 4 gives 4.
        final int itemId = (idType == 0 ? 0 : targetId.getId());
        // All removals are applied before any additions, and the first label the user may not
        // change stops the call.
        if (removeLabelNames != null) {
          for (LabelName remLN : removeLabelNames) {
            try {
              Debug.soap.println("Removing label ", remLN, " to item ", itemId);
              nsr.remove(itemId, remLN);
            }
            catch (AuthenticationException aeRem) {
              throw new SOAPException(Constants.FAULT_CODE_CLIENT, "You do not have permission to remove the label " + remLN + ": " + aeRem.getMessage());
            }
          }
        }
        if (addLabelNames != null) {
          for (LabelName addLN : addLabelNames) {
            try {
              Debug.soap.println("Adding label ", addLN, " to item ", itemId);
              nsr.add(itemId, addLN);
            }
            catch (AuthenticationException aeAdd) {
              throw new SOAPException(Constants.FAULT_CODE_CLIENT, "You do not have permission to add the label " + addLN + ": " + aeAdd.getMessage());
            }
          }
        }

        TractionId newId;
        try {
          // The more specific SubmitAuthenticationException is caught first, so permission
          // failures get their own message. Both cases are logged as warnings and returned as
          // client faults.
          newId = nsr.submit();
        }
        catch (SubmitAuthenticationException e) {
          Debug.logWarning(Debug.soap, e, "SOAP reclassify failed");
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, "You do not have permission to perform this operation: " + e.getMessage());
        }
        catch (SubmitException e) {
          Debug.logWarning(Debug.soap, e, "SOAP reclassify failed");
          throw new SOAPException(Constants.FAULT_CODE_CLIENT, "There was an error submitting the reclassification: " + e.getMessage());
        }

        return createPublishResult(context, newId, newId.toString());
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "Reclassify");
    }
  }

  /**
   * Delegates to getTitle, which takes a project name and entry number.
   */
  public String GetTitle(SOAPContext soapContext, String userpw, String project, int entry)
    throws SOAPException
  {
    return getTitle(soapContext, userpw, project, entry);
  }

  /**
   * Resolves a full id string and returns the title item's content. Unlike most methods, every
   * exception here, including parseid's client fault, is re-wrapped with the fault code
   * StandardTractionServices.Exception and its stack trace printed.
   */
  public String GetTitle2(SOAPContext soapContext, String userpw, String tractionId)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("GetTitle2 for ", tractionId);
        Journal j = context.getJournal();
        TractionId id = parseid(context, tractionId, true);
        Entry e = j.getEntry(id, context.getDefaultJournalRequest());
        return e.getTitleItem().getContent();
      }
    }
    catch (Exception e) {
      Debug.soap.printStackTrace(e);
      throw new SOAPException("StandardTractionServices.Exception", e.getMessage(), e);
    }
  }

  /**
   * Loads an entry as an edit and copies its fields into a PublishEntry that can be sent back to
   * Publish. editTarget is set to the given id, and simplifyHtml is always false.
   */
  public PublishEntry GetEntryForEdit(SOAPContext soapContext, String userpw, String tractionId, String format)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        context.setFullyQualifyMode(2);
        SdkFactory sdk = context.getSdkFactory();
        TractionId id = parseid(context, tractionId, true);
        // The format string is converted to a content format, with null as the fallback for
        // unrecognised text.
        NewEdit ne = sdk.createNewEntryEdit(id, context, NewContentEntry.ContentFormat.fromString(format, null));
        PublishEntry pe = new PublishEntry();
        pe.setProject(id.getProject().getName());
        pe.setTitle(ne.getTitle());
        pe.setBody(ne.getContent());
        pe.setLabels(StringUtil.join(ne.getLabels(), ' '));
        pe.setTextOnly(ne.hasAutomaticLineWrapping());
        pe.setSimplifyHtml(false);
        pe.setEditTarget(tractionId);
        List<FileData> attachments = ne.getAttachments();
        // With no attachments, the array stays null rather than being set to an empty array.
        if (!CollectionsUtil.isNullOrEmpty(attachments)) {
          pe.setAttachments(attachments.toArray(new FileData[attachments.size()]));
        }
        pe.setNextAttachment(ne.getNextAttachmentNumber());
        return pe;
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetEntryForEdit", "StandardTractionServices.Exception");
    }
  }

  /**
   * Same as GetEntryForEdit but returns a PublishEntry2. Its initialStatus is always 1 or 0 from
   * the edit's publish-on-submit flag and is never -1.
   */
  public PublishEntry2 GetEntryForEdit2(SOAPContext soapContext, String userpw, String tractionId, String format)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        context.setFullyQualifyMode(2);
        SdkFactory sdk = context.getSdkFactory();
        TractionId id = parseid(context, tractionId, true);
        NewEdit ne = sdk.createNewEntryEdit(id, context, NewContentEntry.ContentFormat.fromString(format, null));
        PublishEntry2 pe = new PublishEntry2();
        pe.setProject(id.getProject().getName());
        pe.setTitle(ne.getTitle());
        pe.setBody(ne.getContent());
        pe.setLabels(StringUtil.join(ne.getLabels(), ' '));
        pe.setTextOnly(ne.hasAutomaticLineWrapping());
        pe.setSimplifyHtml(false);
        pe.setEditTarget(tractionId);
        pe.setInitialStatus(ne.getPublishOnSubmit() ? 1 : 0);
        List<FileData> attachments = ne.getAttachments();
        if (!CollectionsUtil.isNullOrEmpty(attachments)) {
          pe.setAttachments(attachments.toArray(new FileData[attachments.size()]));
        }
        pe.setNextAttachment(ne.getNextAttachmentNumber());
        return pe;
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetEntryForEdit2", "StandardTractionServices.Exception");
    }
  }

  /**
   * Stores uploaded bytes as a temporary file described by the client's metadata. A temp file that
   * reports an error becomes an AttachmentFailedException and then a server fault.
   */
  public FileMetadata UploadAttachment(SOAPContext soapContext,
                                       String userpw,
                                       byte[] content,
                                       NewAttachment file)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final FileData metadata = createFileData(file);
        Debug.soap.println("Accepting an attachment uploaded via SOAP service: ", metadata);
        final TempFile newAttachment =
          context.getSdkFactory().tryToCreateNewTempFile(context, new ByteArrayInputStream(content), metadata);
        if (newAttachment.hadError()) {
          throw new AttachmentFailedException(newAttachment.getErrorMessage());
        }
        Debug.soap.println("Successfully accepted attachment file ", newAttachment, " uploaded by " + context.getUser().getName() + '.');

        // The returned metadata comes from the stored file, so its fields reflect what the server
        // recorded rather than what the client sent.
        return createFileMetadata(newAttachment.getFileData());
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "UploadAttachment");
    }
  }

  // Fetches data from the data cache.
  public String GetStoredData(SOAPContext soapContext, String userpw, String datakey)
    throws SOAPException
  {
    // Reads the value stored under datakey through DataCache for the current context and returns
    // it as is.
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("GetStoredData(", datakey, ")");
        return DataCache.getData(context, datakey);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetStoredData");
    }
  }

  /**
   * Renders an email's subject and body from the template for the given entries and optionally
   * lists their attachments with absolute direct links.
   */
  public ContentForEmail GetContentForEmail(SOAPContext soapContext,
                                            String userpw,
                                            String entries,
                                            EmailOptions options)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("GetContentForEmail(", entries, ")");
        // Start empty so that a missing template still yields a usable result with blank subject
        // and content.
        String content = "", subject = "";
        final ArrayList<EmailAttachment> attachments = new ArrayList<>();
        // The parsed ids are used only to look up attachments. The templates receive the raw
        // entries string instead.
        final TractionId[] ids = context.getRapidSelector().parseTractionIds(entries);
        final SdlFactory sdl = context.getSdlFactory();
        final CompiledTemplate file = sdl.createTemplate("com.bralatix.sdl.emailout.email_using_outlook");
        if (file == null) {
          Debug.err.println("com.bralatix.sdl.emailout.email_using_outlook seems to be missing.  Unable to complete GetContentForEmail");
        }
        else {
          subject = render(context, sdl, file, "subject", entries, options);
          content = render(context, sdl, file, "content", entries, options);
        }
        if (options.isIncludeAttachments()) {
          // Attachment links need absolute URLs: use a copy of the URL
          // in fully qualified mode (2).
          TractionUrl url = context.getUrl().copy();
          url.setFullyQualifyMode(2);
          // The context is also switched to mode 2, which stays in effect for any later URL
          // generation in this request.
          context.setFullyQualifyMode(2);
          final TractionUrlGenerator urlgen = url.getUrlGenerator();
          Journal j = context.getJournal();
          EntryIterator iter = j.getEntries(ids, context.getDefaultJournalRequest());
          while (iter.hasNext()) {
            final Entry msg = iter.nextEntry();
            AttachmentIterator attachiter = msg.getAttachments();
            while (attachiter.hasNext()) {
              final Attachment attachment = attachiter.nextAttachment();
              // Only attachments that report themselves valid are listed.
              if (attachment.isValid()) {
                attachments.add(new EmailAttachment(attachment.getFilename(),
                                                    attachment.getDirectURL(urlgen)));
              }
            }
          }
        }

        return new ContentForEmail(subject, content,
                                   attachments.toArray(new EmailAttachment[attachments.size()]));
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetContentForEmail");
    }
  }

  /**
   * Records a sent email as a mail-out entry. It chooses the project to post in from the
   * referenced entries and options, adds the recipients, and optionally stores the trimmed email
   * body.
   */
  public PublishResult RecordEmail(SOAPContext soapContext,
                                   String userpw,
                                   final EmailRecord email,
                                   EmailOptions options)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("RecordEmail(", email.entries, ")");

        String content = email.getContent();
        final JournalRequest jreq = context.getDefaultJournalRequest().copy();
        // Applies to a copy of the default request, so the context's own request is not changed.
        jreq.setVolume('c');
        @SuppressWarnings("unused")
        final Journal j = context.getJournal();

        // Null ids are dropped and duplicates removed. An empty or null parse result gives an
        // empty set.
        final TractionId[] candidateIds = context.getRapidSelector().parseTractionIds(email.entries);
        final Set<TractionId> ids;
        if (ArrayUtils.isEmpty(candidateIds)) {
          ids = ImmutableSet.of();
        }
        else {
          ids = ImmutableSet.copyOf(Arrays.stream(candidateIds).filter(Objects::nonNull).iterator());
        }

        final Project postProj;
        // With no referenced entries, no project is chosen and null is passed to
        // createNewMailOutEntry.
        if (ids.isEmpty()) {
          postProj = null;
        }
        else {
          // The project id from the options is resolved first, and invalidToNull makes a project
          // that does not resolve as valid count as not given.
          final Project proj = HasBasicProperties.invalidToNull
            (context.getSdkFactory().createProject(context, options.recordToProjectId));
          if (proj == null) {
            TractionSecurityManager security = context.getSecurityManager();
            // post in the first default comment project the user can author in,
            // otherwise fall back to a status update unless content is recorded
            postProj = TractionId.getProjects(ids).stream()
              .map(project -> project.getDefaultProjectForComments(context))
              .filter(Objects::nonNull)
              .filter(security::checkAuthorQ)
              .findFirst()
              .orElse(options.recordContent ? null : context.getUser().getStatusProject(context));
          }
          else if (options.recordContent) {
            // When content is recorded into an explicit project, the author check runs first, and
            // any exception it throws ends the call as a fault.
            context.getSecurityManager().checkAuthorX(proj);
            postProj = proj;
          }
          else {
            // not recording content: post a status update
            postProj = context.getUser().getStatusProject(context);
          }

        }
        final NewMailOutEntry newEntry =
          context.getSdkFactory()
            .createNewMailOutEntry(ids,
                                   postProj,
                                   context,
                                   options.recordContent, ImmutableSet.of());

        // Addresses are passed through as the raw strings from the request, one call per recipient
        // type.
        newEntry.addRecipient(email.to, Message.SupportedRecipientType.TO);
        newEntry.addRecipient(email.cc, Message.SupportedRecipientType.CC);
        newEntry.addRecipient(email.bcc, Message.SupportedRecipientType.BCC);

        newEntry.setFrom(email.from);

        // Only when content is recorded does the entry get a body, prefixed with a fixed heading
        // and followed by two newlines.
        if (options.recordContent) {
          // cut the content off at the last <hr before the Traction content
          final StringBuilder entryContentBuilder = new StringBuilder();

          entryContentBuilder.append("Emailed Entries");
          entryContentBuilder.append("\n\n");

          // The marker is matched case-insensitively, and lastIndexOf then searches backwards from
          // it for the nearest "<hr". For example, "A<hr>B<hr>C tractioncontent" keeps "A<hr>B"
          // and appends closing BODY and HTML tags. With no marker or no preceding "<hr", the
          // content is kept whole.
          final int tractionContentStartIdx = StringUtils.indexOfIgnoreCase(content, "tractioncontent");
          if (tractionContentStartIdx != -1) {
            final int hr = content.lastIndexOf("<hr", tractionContentStartIdx);
            if (hr >= 0) {
              content = content.substring(0, hr) + "</BODY></HTML>";
            }
          }

          entryContentBuilder.append(Transformer.getNormalizedContent(content, false, false));

          entryContentBuilder.append("\n\n");
          newEntry.setContent(entryContentBuilder.toString());
        }
        // The format follows the textOnly option even when no body was set.
        newEntry.setContentFormat(options.isTextOnly() ? NewContentEntry.ContentFormat.TEXT : NewContentEntry.ContentFormat.HTML);
        final TractionId newId = newEntry.submit();
        return createPublishResult(context, newId, newId.toString());
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "RecordEmail");
    }
  }

  /**
   * Simplified publish for clients that expect a hashtable. Any non-zero textonly means text only;
   * no labels, targets or attachments are sent. displayUrl is not copied into the result.
   */
  public java.util.Hashtable<String, String> publish(SOAPContext s, String userpw, String project, String title, String body, int textonly)
    throws SOAPException
  {
    Debug.soap.println("made it into the publish method that returns a hashtable");
    Hashtable<String, String> ret = new Hashtable<>();
    PublishEntry entry =
      new PublishEntry(project, title, body, textonly != 0, false, null);
    PublishResult result = Publish(s, userpw, entry);
    if (result != null) {
      ret.put("tractionid", result.getTractionId());
      ret.put("entryid", String.valueOf(result.getEntryId()));
      ret.put("url", result.getUrl());
    }
    return ret;
  }

  /**
   * Same as the other hashtable form but routed through Publish2, so initialStatus 0 or 1 forces
   * draft or publish.
   */
  public java.util.Hashtable<String, String> publish(SOAPContext s, String userpw, String project, String title, String body, int textonly, int initialStatus)
    throws SOAPException
  {
    Debug.soap.println("made it into the publish method that returns a hashtable");
    Hashtable<String, String> ret = new Hashtable<>();
    PublishEntry2 entry =
      new PublishEntry2(project, title, body, textonly != 0, false, null, initialStatus);
    PublishResult result = Publish2(s, userpw, entry);
    if (result != null) {
      ret.put("tractionid", result.getTractionId());
      ret.put("entryid", String.valueOf(result.getEntryId()));
      ret.put("url", result.getUrl());
    }
    return ret;
  }

  /**
   * Calls the four-argument form with a null credential string.
   */
  public String getTitle(SOAPContext soapContext, String project, int entry)
    throws SOAPException
  {
    return getTitle(soapContext, null, project, entry);
  }

  /**
   * Builds the id from a project name and entry number and returns that entry's title text.
   * Failures use the fault code StandardTractionServices.Exception.
   */
  public String getTitle(SOAPContext soapContext, String userpw, String project, int entry)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        Debug.soap.println("getTitle(" + project + "," + entry + ")");
        Project p = context.getSdkFactory().createProject(context, project);
        TractionId id = context.getSdkFactory().createTractionId(p, entry);
        Entry e = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        return e.getTitleItem().getContent();
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "getTitle", "StandardTractionServices.Exception");
    }
  }

  /**
   * Evaluates the whole root block of a fixed template with no extra variables and returns the
   * produced text.
   */
  public String GetProjectsAndMilestones(SOAPContext soapContext, String userpw)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.tip.projAndMilestone");
        Tag root = template.getRootBlock(sdl);
        Scope scope = sdl.createScope(template, context, root);
        return root.getEvalChildrenResult(scope);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetProjectsAndMilestones");
    }
  }

  /**
   * Same template pattern as GetProjectsAndMilestones, using a different template and returning
   * its text output.
   */
  public String GetOwnTractionId(SOAPContext soapContext, String userpw)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.tip.ownTractionId");
        Tag root = template.getRootBlock(sdl);
        Scope scope = sdl.createScope(template, context, root);
        return root.getEvalChildrenResult(scope);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetOwnTractionId");
    }
  }

  /** Searches for users by user name or email address. */
  public User[] FindUser(SOAPContext soapContext, String userpw, String filter, boolean includeInactive, int maxresults)
    throws SOAPException
  {
    // Each matching SDK user is turned into a User snapshot, in the order the iterator returns
    // them.
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final List<User> results = new ArrayList<>();
        // Both the search and the User conversions run inside fast mode, which is closed before
        // the array is built.
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
          // Inactive users match only when includeInactive is true. Matching is by "contains" on
          // user name or any email address.
          UserIterator sdkResults = context.getJournal().getUsers(context).find(getUserQuery(context, filter, includeInactive, maxresults));
          while (sdkResults.hasNext()) {
            results.add(new User(context, sdkResults.next()));
          }
        }
        return results.toArray(new User[results.size()]);
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "findUser");
    }
  }

  /**
   * Returns the text produced by the custom entry types template, and logs it for debugging.
   */
  public String GetCustomEntryTypes(SOAPContext soapContext,
                                    String userpw)
    throws SOAPException
  {
    try {
      try (Context context = soapConnector().createContext(soapContext, userpw)) {
        final SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.tip.customEntryTypes");
        Tag root = template.getRootBlock(sdl);
        Scope scope = sdl.createScope(template, context, root);
        String result = root.getEvalChildrenResult(scope);
        Debug.soap.println("The CustomEntryTypes result was ", result);
        return result;
      }
    }
    catch (Exception e) {
      throw exception2SoapException(e, "GetCustomEntryTypes");
    }
  }
  
  /**
   * The template sees the caller's url as a variable. Its text output is returned and logged
   * unchanged.
   */
  public String GetShareCount(SOAPContext soapContext, String userpw, String url) 
		    throws SOAPException
		  {
		    try {
		      try (Context context = soapConnector().createContext(soapContext, userpw)) {
		        final SdlFactory sdl = context.getSdlFactory();
		        CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.widget.toolbar");
		        Tag root = template.getRootBlock(sdl);
		        Scope scope = sdl.createScope(template, context, root);
		        scope.setVariable("url", url);
		        String result = root.getEvalChildrenResult(scope);
		        Debug.soap.println("The GetShareCount result was ", result);
		        return result;
		      }
		    }
		    catch (Exception e) {
		      throw exception2SoapException(e, "GetShareCount");
		    }
		  }
  
  /**
   * Reports whether the server license covers the named component. License lookup failures become
   * faults rather than false.
   */
  public boolean CheckShareEnabled(SOAPContext soapContext, String userpw)
    	      throws SOAPException
    	    {
    	      try {
    	        try (Context context = soapConnector().createContext(soapContext, userpw)) {
    	          
    	          if (context.getServer().getLicenseRules().componentLicensed("sew")) {
    	            return true;
    	          }
    	          else {
    	            return false;
    	          }
    	        }
    	      }
    	      catch (Exception e) {
    	        throw exception2SoapException(e, "checkShareEnabled");
    	      }
    	    }

  /*************************************************************************
   Listener method that only logs the post it is notified about.
  **************************************************************************/
  public void notifyPost(SOAPContext s,
                         String project,
                         int id,
                         String tractionid,
                         String author,
                         String url,
                         String title,
                         Vector<?> labels,
                         String content) {
    // Each argument is written on its own line between separator lines. Nothing is returned or
    // stored, null values print as "null", and the labels vector prints through its toString.
    Debug.log.println("[TractionSOAPListener.notifyPost] -------------------------------");
    Debug.log.println("project=" + project);
    Debug.log.println("id=" + id);
    Debug.log.println("tractionid=" + tractionid);
    Debug.log.println("author=" + author);
    Debug.log.println("url=" + url);
    Debug.log.println("title=" + title);
    Debug.log.println("labels=" + labels);
    Debug.log.println("content=" + content);
    Debug.log.println("-----------------------------------------------------------------");
  }
}
