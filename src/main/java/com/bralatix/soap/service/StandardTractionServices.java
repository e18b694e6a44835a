/*
 * Exposes SDK operations as SOAP service methods, together with the bean types that carry their
 * requests and results. Most service methods open a Context from the SOAP context and user
 * credentials in a try-with-resources block, do one read or write through the SDK, and turn any
 * failure into a SOAPException through exception2SoapException. The three publish methods follow
 * one path: check the project, pick a new entry, comment or edit through parseid, copy the bean
 * fields onto a NewContentEntry, submit it, and build a PublishResult with createPublishResult.
 * Several other methods evaluate a named template from SdlFactory and return the rendered text.
 * The lower-case publish and getTitle methods wrap the capitalised ones and return simpler values.
 */
package com.bralatix.soap.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AttachmentFailedException;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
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
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.VisibleProjects;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

import tsi.admin.ServerAdmin;
import tsi.http.data.DataCache;

/**
 * The class has no instance fields. Each service method builds and closes its own Context, so
 * calls on one instance share no state.
 */
public class StandardTractionServices {

  /**
   * GetVersion returns this value whatever expect argument the client sends.
   */
  public static final int VERSION = 8;

  /**
   * Request bean for Publish, also returned by GetEntryForEdit. labels is one string that the
   * publish methods split with LabelName.splitLabelNames. The two target fields are ID strings
   * that parseid resolves, and attachments may be null to mean none.
   */
  public static class PublishEntry {
    private String project;
    private String title;
    private String body;
    private String labels;
    private boolean textOnly;
    private boolean simplifyHtml;
    private FileData[] attachments;
    /**
     * Filled from NewEdit.getNextAttachmentNumber in GetEntryForEdit and GetEntryForEdit2. It is
     * only carried back to the client here.
     */
    private int nextAttachment;
    /**
     * Resolved by parseid in lenient mode. A null or unresolvable value gives a new top-level
     * entry rather than a fault, and only a resolvable ID makes the post a comment.
     */
    private String commentTarget;
    /**
     * Resolved by parseid in strict mode. A non-blank value that cannot be resolved fails the
     * whole publish with a client fault instead of falling back to a new entry.
     */
    private String editTarget;
    private boolean autoCapture = true;

    /**
     * Leaves every field at its default, so attachments is null, which getAttachmentsList treats
     * as an empty list.
     */
    public PublishEntry() {
    }

    /**
     * labels, commentTarget and editTarget are not set here and stay null. With both targets null,
     * the publish path creates a plain new entry in the named project.
     */
    public PublishEntry(String project, String title, String body,
        boolean textOnly, boolean simplifyHtml, FileData[] attachments) {
      this.project = project;
      this.title = title;
      this.body = body;
      this.textOnly = textOnly;
      this.simplifyHtml = simplifyHtml;
      this.attachments = attachments;
    }

    public String getProject() {
      return project;
    }

    public void setProject(String project) {
      this.project = project;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getBody() {
      return body;
    }

    public void setBody(String body) {
      this.body = body;
    }

    public String getLabels() {
      return labels;
    }

    public void setLabels(String labels) {
      this.labels = labels;
    }

    public boolean isTextOnly() {
      return textOnly;
    }

    public void setTextOnly(boolean textOnly) {
      this.textOnly = textOnly;
    }

    public boolean isSimplifyHtml() {
      return simplifyHtml;
    }

    public void setSimplifyHtml(boolean simplifyHtml) {
      this.simplifyHtml = simplifyHtml;
    }

    /**
     * Reads straight from the array with no null or bounds handling, so an array must already be
     * set and the index must lie within it.
     */
    public FileData getAttachments(int index) {
      return attachments[index];
    }

    /**
     * Replaces one slot in the existing array and never grows it. The index rules are the same as
     * for the getter above.
     */
    public void setAttachments(int index, FileData attachment) {
      attachments[index] = attachment;
    }

    public int getNextAttachment() {
      return nextAttachment;
    }

    public void setNextAttachment(int nextAttachment) {
      this.nextAttachment = nextAttachment;
    }

    public FileData[] getAttachments() {
      return attachments;
    }

    public void setAttachments(FileData[] attachments) {
      this.attachments = attachments;
    }

    public String getEditTarget() {
      return editTarget;
    }

    public void setEditTarget(String editTarget) {
      this.editTarget = editTarget;
    }

    public String getCommentTarget() {
      return commentTarget;
    }

    public void setCommentTarget(String commentTarget) {
      this.commentTarget = commentTarget;
    }

    public boolean isAutoCapture() {
      return autoCapture;
    }

    public void setAutoCapture(boolean autoCapture) {
      this.autoCapture = autoCapture;
    }
  };

  /**
   * Adds initialStatus, where -1, the default, means the publish flag is not touched. Publish2 and
   * Publish3 map 0 to draft and 1 to published. GetEntryForEdit2 always fills it with 0 or 1 from
   * the edit's publish flag.
   */
  public static class PublishEntry2 extends PublishEntry {
    private int initialStatus = -1;

    public PublishEntry2() {
    }

    public PublishEntry2(String project, String title, String body,
        boolean textOnly, boolean simplifyHtml, FileData[] attachments,
        int initialStatus) {
      super(project, title, body, textOnly, simplifyHtml, attachments);
      this.initialStatus = initialStatus;
    }

    public int getInitialStatus() {
      return initialStatus;
    }

    public void setInitialStatus(int initialStatus) {
      this.initialStatus = initialStatus;
    }
  }

  /**
   * Two parallel arrays that Publish3 reads only through asMap, so a name and its value must share
   * an index. Both setters write a line to the SOAP debug log on every call.
   */
  public static final class CustomData {
    private String[] name, value;

    public String[] getName() {
      return name;
    }

    public void setName(String[] value) {
      Debug.soap.println("Tried to set name");
      this.name = value;
    }

    public String[] getValue() {
      return value;
    }

    public void setValue(String[] value) {
      Debug.soap.println("Tried to set Value");
      this.value = value;
    }

    /**
     * Pairs names with values by index and drops any extra tail. For example, names {a,b,c} with
     * values {1,2} gives {a=1,b=2}. If either array is null or empty, the result is an empty map.
     * A repeated name keeps its last value.
     */
    public Map<String, String> asMap() {
      if (ArrayUtils.isEmpty(name) || ArrayUtils.isEmpty(value)) {
        return Collections.emptyMap();
      }
      Map<String, String> map = new LinkedHashMap<>();
      int sz = Math.min(name.length, value.length);
      for (int i = 0; i < sz; ++i)
        map.put(name[i], value[i]);
      return map;
    }
  }

  /**
   * When customData stays null, Publish3 copies no custom properties and sets no entry class, and
   * so behaves like Publish2.
   */
  public static class PublishEntry3 extends PublishEntry2 {
    private CustomData customData = null;

    public PublishEntry3() {
      Debug.soap.println("In the null constructor");
    }

    public PublishEntry3(String project, String title, String body,
        boolean textOnly, boolean simplifyHtml, FileData[] attachments,
        int initialStatus, CustomData customData) {
      super(project, title, body, textOnly, simplifyHtml, attachments,
          initialStatus);
      this.customData = customData;
    }

    public CustomData getCustomData() {
      return customData;
    }

    public void setCustomData(CustomData customData) {
      this.customData = customData;
    }
  }

  /**
   * Result of UploadAttachment, filled by createFileMetadata from the stored temporary file.
   * localFilename maps to the file resource path in both directions: createFileMetadata reads it
   * from getFileResourcePath, and createFileData writes NewAttachment's local filename into
   * setFileResourcePath.
   */
  public static final class FileMetadata {
    private String filename;
    private String localFilename;
    private String description;
    private String mimetype;
    private String contentId;
    private String contentLocation;
    private String contentBase;

    public String getFilename() {
      return filename;
    }

    public void setFilename(String filename) {
      this.filename = filename;
    }

    public String getLocalFilename() {
      return localFilename;
    }

    public void setLocalFilename(String localFilename) {
      this.localFilename = localFilename;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getMimetype() {
      return mimetype;
    }

    public void setMimetype(String mimetype) {
      this.mimetype = mimetype;
    }

    public String getContentId() {
      return contentId;
    }

    public void setContentId(String contentId) {
      this.contentId = contentId;
    }

    public String getContentLocation() {
      return contentLocation;
    }

    public void setContentLocation(String contentLocation) {
      this.contentLocation = contentLocation;
    }

    public String getContentBase() {
      return contentBase;
    }

    public void setContentBase(String contentBase) {
      this.contentBase = contentBase;
    }
  }

  /**
   * Holds the raw bytes of a file together with the same descriptive fields as FileMetadata. It
   * has no constructor with arguments, so every value is set through setters.
   */
  public static final class FileAttachment {
    private byte[] content;
    private String filename;
    private String description;
    private String mimetype;
    private String contentId;
    private String contentLocation;
    private String contentBase;

    public byte[] getContent() {
      return content;
    }

    public void setContent(byte[] content) {
      this.content = content;
    }

    public String getFilename() {
      return filename;
    }

    public void setFilename(String filename) {
      this.filename = filename;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getMimetype() {
      return mimetype;
    }

    public void setMimetype(String mimetype) {
      this.mimetype = mimetype;
    }

    public String getContentId() {
      return contentId;
    }

    public void setContentId(String contentId) {
      this.contentId = contentId;
    }

    public String getContentLocation() {
      return contentLocation;
    }

    public void setContentLocation(String contentLocation) {
      this.contentLocation = contentLocation;
    }

    public String getContentBase() {
      return contentBase;
    }

    public void setContentBase(String contentBase) {
      this.contentBase = contentBase;
    }
  }

  /**
   * Built only by createPublishResult. tractionid is the ID's string form, project its project
   * name, entryid its entry number, url a permalink to the single entry, and displayUrl a
   * permalink for the display selector string.
   */
  public static final class PublishResult {
    private String tractionid;
    private String project;
    private int entryid;
    private String url;
    private String displayUrl;

    public PublishResult() {
    }

    public PublishResult(String tractionid, String project, int entryid,
        String url, String displayUrl) {
      this.tractionid = tractionid;
      this.project = project;
      this.entryid = entryid;
      this.url = url;
      this.displayUrl = displayUrl;
    }

    public String getProject() {
      return project;
    }

    public void setProject(String project) {
      this.project = project;
    }

    public String getTractionId() {
      return tractionid;
    }

    public void setTractionId(String tractionid) {
      this.tractionid = tractionid;
    }

    public int getEntryId() {
      return entryid;
    }

    public void setEntryId(int entryid) {
      this.entryid = entryid;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getDisplayUrl() {
      return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
      this.displayUrl = displayUrl;
    }
  }

  public static final class SOAPLabelGroup {
    private String name;
    private String[] labels;

    public SOAPLabelGroup() {
    }

    public SOAPLabelGroup(String name, String[] labels) {
      this.name = name;
      this.labels = labels;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String[] getLabels() {
      return labels;
    }

    public void setLabels(String[] labels) {
      this.labels = labels;
    }

    /**
     * Two leading spaces, the name, " Label Group:", then each label after one space. For example,
     * name Status with labels open and closed gives "  Status Label Group: open closed". labels
     * must not be null here.
     */
    public String toString() {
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
  }

  public static final class SOAPProjectLabels {
    private String project;
    private SOAPLabelGroup[] groups;

    public SOAPProjectLabels() {
    }

    public SOAPProjectLabels(String project, SOAPLabelGroup[] groups) {
      this.project = project;
      this.groups = groups;
    }

    public String getProject() {
      return project;
    }

    public void setProject(String project) {
      this.project = project;
    }

    public SOAPLabelGroup[] getGroups() {
      return groups;
    }

    public void setGroups(SOAPLabelGroup[] groups) {
      this.groups = groups;
    }

    /**
     * Writes one line per group from SOAPLabelGroup.toString, each ending in a newline, and leaves
     * out the project name. groups must not be null.
     */
    public String toString() {
      StringBuilder ret = new StringBuilder();
      for (SOAPLabelGroup lg : groups) {
        ret.append(lg.toString());
        ret.append('\n');
      }
      return ret.toString();
    }
  }

  public static final class ProjectName {
    private String name;
    private String displayName;

    public ProjectName() {
    }

    public ProjectName(String Name, String DisplayName) {
      this.name = Name;
      this.displayName = DisplayName;
    }

    public void setName(String Name) {
      this.name = Name;
    }

    public String getName() {
      return this.name;
    }

    public void setDisplayName(String DisplayName) {
      this.displayName = DisplayName;
    }

    public String getDisplayName() {
      return this.displayName;
    }

    /**
     * Copies the name and display name once. Later changes to the project do not reach this bean.
     */
    public static final ProjectName fromProject(Project p) {
      return new ProjectName(p.getName(), p.getDisplayName());
    }

    /**
     * Display name first, then the short name in parentheses. For example, display name "Sales
     * Team" with name "sales" gives "Sales Team (sales)".
     */
    public String toString() {
      return getDisplayName() + " (" + getName() + ")";
    }
  }

  /**
   * Four flags for the published/draft choice on a new post, computed from the project, its
   * settings and the user's permissions by forAuthor or forComment.
   */
  public static final class ModerationInfo {
    private boolean pubDraftEnabled;
    private boolean canPublish;
    private boolean publishedByDefault;
    private boolean canChoosePublishedStatus;

    public ModerationInfo() {
    }

    public ModerationInfo(boolean pubDraftEnabled, boolean canPublish,
        boolean publishedByDefault, boolean canChoosePublishedStatus) {
      this.pubDraftEnabled = pubDraftEnabled;
      this.canPublish = canPublish;
      this.publishedByDefault = publishedByDefault;
      this.canChoosePublishedStatus = canChoosePublishedStatus;
    }

    public void setPubDraftEnabled(boolean pubDraftEnabled) {
      this.pubDraftEnabled = pubDraftEnabled;
    }

    public boolean getPubDraftEnabled() {
      return this.pubDraftEnabled;
    }

    public void setCanPublish(boolean canPublish) {
      this.canPublish = canPublish;
    }

    public boolean getCanPublish() {
      return this.canPublish;
    }

    public void setPublishedByDefault(boolean publishedByDefault) {
      this.publishedByDefault = publishedByDefault;
    }

    public boolean getPublishedByDefault() {
      return this.publishedByDefault;
    }

    public void setCanChoosePublishedStatus(boolean canChoosePublishedStatus) {
      this.canChoosePublishedStatus = canChoosePublishedStatus;
    }

    public boolean getCanChoosePublishedStatus() {
      return this.canChoosePublishedStatus;
    }

    /**
     * When publish/draft is disabled, everything counts as published. The user can publish,
     * entries publish by default, and no choice is offered. When it is enabled, publishing needs
     * the publish-own permission, the default comes from "publish_immediately_default", and the
     * choice comes from "publish_choose_pubstatus".
     */
    public static final ModerationInfo forAuthor(Project project,
        ProjectSettings projectSettings, TractionSecurityManager security) {
      boolean pubDraftEnabled = project.isDraftPublishEnabled();
      // For example, with drafts enabled, a user without publish-own, publish_immediately_default
      // true and publish_choose_pubstatus false, this yields (true, false, true, false). With
      // drafts disabled it is always (false, true, true, false), and neither setting is read.
      return new ModerationInfo(pubDraftEnabled,
          !pubDraftEnabled || security.checkPublishOwnQ(project)
          , !pubDraftEnabled
          || SimpleProperties.loadBoolean(projectSettings, "publish_immediately_default")
          , pubDraftEnabled
              && SimpleProperties.loadBoolean(projectSettings, "publish_choose_pubstatus"));
    }

    /**
     * A comment on an unpublished target follows the note below. When drafts are enabled, the user
     * cannot publish, posts default to draft, and the status can still be chosen.
     */
    public static final ModerationInfo forComment(Project project,
        ProjectSettings projectSettings, TractionSecurityManager security,
        boolean targetHasPublished) {
      if (targetHasPublished) {
        return forAuthor(project, projectSettings, security);
      }
      // if target hasn't published, you can only post as a draft
      boolean pubDraftEnabled = project.isDraftPublishEnabled();
      // With drafts enabled this is (true, false, false, true). With drafts disabled it is (false,
      // true, true, false), the same as forAuthor when drafts are off, so the unpublished target
      // only matters when drafts are on.
      return new ModerationInfo(pubDraftEnabled, !pubDraftEnabled,
          !pubDraftEnabled, pubDraftEnabled);
    }

    public String toString() {
      return "  Moderation Info:" + "\n    Publish/Draft Feature "
          + (pubDraftEnabled ? "Enabled" : "Disabled") + "\n    User "
          + (canPublish ? "Can" : "Cannot") + " Publish"
          + "\n    Post as " + (publishedByDefault ? "Published" : "Draft")
          + " by Default" + "\n    User "
          + (canChoosePublishedStatus ? "Can" : "Cannot") + " Published/Draft"
          + " Status";
    }
  }

  /**
   * Three naming flags for a post. canManageNames comes from security, and the other two from
   * project settings.
   */
  public static final class NamingInfo {
    private boolean canManageNames;
    private boolean namedByDefault;
    private boolean articleRequiresName;

    public NamingInfo() {
    }

    public NamingInfo(boolean canManageNames, boolean namedByDefault,
        boolean articleRequiresName) {
      this.canManageNames = canManageNames;
      this.namedByDefault = namedByDefault;
      this.articleRequiresName = articleRequiresName;
    }

    public void setCanManageNames(boolean canManageNames) {
      this.canManageNames = canManageNames;
    }

    public boolean getCanManageNames() {
      return this.canManageNames;
    }

    public void setNamedByDefault(boolean namedByDefault) {
      this.namedByDefault = namedByDefault;
    }

    public boolean getNamedByDefault() {
      return this.namedByDefault;
    }

    public void setArticleRequiresName(boolean articleRequiresName) {
      this.articleRequiresName = articleRequiresName;
    }

    public boolean getArticleRequiresName() {
      return this.articleRequiresName;
    }

    public static final NamingInfo forAuthor(Project project,
        ProjectSettings projectSettings, TractionSecurityManager security) {
      // Unlike ModerationInfo, none of these values depends on the draft feature or, for comments,
      // on whether the target has published. That is why forComment below reuses this method
      // unchanged.
      return new NamingInfo(security.checkManageNamesQ(project),
          SimpleProperties.loadBoolean(projectSettings, "link_by_names_default"),
          SimpleProperties.loadBoolean(projectSettings, "link_by_names_required"));
    }

    public String toString() {
      return "  Naming Info:" + "\n    User "
          + (canManageNames ? "Can" : "Cannot") + " Manage Names"
          + "\n    Articles Are " + (namedByDefault ? "Named" : "Not Named")
          + " by Default" + "\n    Articles "
          + (articleRequiresName ? "Must" : "Do Not Have to") + " Be Named";
    }
  }

  /**
   * Everything a client needs to offer one project as a post destination. getName and
   * getProjectName return the same field.
   */
  public static final class PostProjectInfo {
    private ProjectName name;
    private ModerationInfo modInfo;
    private NamingInfo namingInfo;
    private SOAPProjectLabels labels;
    private boolean canAttach;

    public PostProjectInfo() {
    }

    public PostProjectInfo(ProjectName name, ModerationInfo modInfo,
        NamingInfo namingInfo, SOAPProjectLabels labels, boolean canAttach) {
      this.name = name;
      this.modInfo = modInfo;
      this.labels = labels;
      this.namingInfo = namingInfo;
      this.canAttach = canAttach;
    }

    public void setName(ProjectName name) {
      this.name = name;
    }

    public ProjectName getName() {
      return this.name;
    }

    public ProjectName getProjectName() {
      return this.name;
    }

    public void setModInfo(ModerationInfo modInfo) {
      this.modInfo = modInfo;
    }

    public ModerationInfo getModInfo() {
      return this.modInfo;
    }

    public void setNamingInfo(NamingInfo namingInfo) {
      this.namingInfo = namingInfo;
    }

    public NamingInfo getNamingInfo() {
      return this.namingInfo;
    }

    public void setLabels(SOAPProjectLabels labels) {
      this.labels = labels;
    }

    public SOAPProjectLabels getLabels() {
      return labels;
    }

    public void setCanAttach(boolean canAttach) {
      this.canAttach = canAttach;
    }

    public boolean getCanAttach() {
      return this.canAttach;
    }

    public static final PostProjectInfo forAuthor(Project p, Context context) {
      TractionSecurityManager security = context.getSecurityManager();
      ProjectSettings projectSettings = p.getSettings();
      // Labels are built with a null filter, which getLabelsWithActive turns into active labels
      // only. Attachment rights come from the ADD_ATTACHMENTS permission on this project.
      return new PostProjectInfo(ProjectName.fromProject(p),
          ModerationInfo.forAuthor(p, projectSettings, security),
          NamingInfo.forAuthor(p, projectSettings, security),
          getSoapProjectLabels(p, context, null),
          security.checkPermissionQ(p, Permission.ADD_ATTACHMENTS));
    }

    public static final PostProjectInfo forComment(Project p, Context context,
        boolean targetHasPublished) {
      TractionSecurityManager security = context.getSecurityManager();
      ProjectSettings projectSettings = p.getSettings();
      // Differs from forAuthor only in the moderation info, which also depends on whether the
      // comment target has published.
      return new PostProjectInfo(ProjectName.fromProject(p),
          ModerationInfo.forComment(p, projectSettings, security,
              targetHasPublished),
          NamingInfo.forAuthor(p, projectSettings, security),
          getSoapProjectLabels(p, context, null),
          security.checkPermissionQ(p, Permission.ADD_ATTACHMENTS));
    }

    /**
     * Shows only the project name part and needs name to be set. The moderation, naming and label
     * details are left out.
     */
    public String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append(name.toString());
      return ret.toString();
    }
  }

  public static final class PostProjectInfoSet {
    private PostProjectInfo[] projects;

    public PostProjectInfoSet() {
    }

    public PostProjectInfoSet(PostProjectInfo[] projects) {
      this.projects = projects;
    }

    public void setProjects(PostProjectInfo[] projects) {
      this.projects = projects;
    }

    public PostProjectInfo[] getProjects() {
      return this.projects;
    }

    /**
     * With a null or empty array the text is the header followed by "\n (NONE)". Otherwise each
     * project is written on its own line after the header.
     */
    public String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append("Eligible Projects for a New Article:");
      if (projects == null || projects.length == 0) {
        ret.append("\n (NONE)");
      } else {
        for (PostProjectInfo ppi : projects) {
          ret.append('\n');
          ret.append(ppi.toString());
        }
      }
      return ret.toString();
    }
  }

  /**
   * Result of GetCommentProjects. defaultTitle is the target entry's default comment title, and
   * the project order comes from getCommentProjects, with the default comment project first.
   */
  public static final class CommentProjectInfoSet {
    private PostProjectInfo[] projects;
    private String defaultTitle;

    public CommentProjectInfoSet() {
    }

    public CommentProjectInfoSet(PostProjectInfo[] projects,
        String defaultTitle) {
      this.projects = projects;
      this.defaultTitle = defaultTitle;
    }

    public void setProjects(PostProjectInfo[] projects) {
      this.projects = projects;
    }

    public PostProjectInfo[] getProjects() {
      return this.projects;
    }

    public void setDefaultTitle(String defaultTitle) {
      this.defaultTitle = defaultTitle;
    }

    public String getDefaultTitle() {
      return this.defaultTitle;
    }

    /**
     * The default title line always comes first, then the same project listing rules as
     * PostProjectInfoSet, under its own header.
     */
    public String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append("Default Title = ");
      ret.append(defaultTitle);
      ret.append('\n');
      ret.append("Eligible Projects for This Comment:");
      if (projects == null || projects.length == 0) {
        ret.append("\n (NONE)");
      } else {
        for (PostProjectInfo ppi : projects) {
          ret.append('\n');
          ret.append(ppi.toString());
        }
      }
      return ret.toString();
    }
  }

  /**
   * A simple map-like way to pass options into the SDL.
   */
  public static final class EmailOptions implements GetProperty {
    /**
     * Only the keys parsed from the options string. The four fixed flags live in the fields below,
     * and getProperty reads them from there.
     */
    private final Map<String, String> opts = new HashMap<>();

    /**
     * The raw string is kept so getOptions returns exactly what was set, while opts holds the
     * parsed form.
     */
    private String options;
    private boolean textOnly;
    private boolean record;
    private boolean recordContent;
    private int recordToProjectId;

    /**
     * -1 is the value when no target project is given. RecordEmail builds a project from this
     * number and falls back to default comment projects whenever that project is not valid.
     */
    public EmailOptions() {
      recordToProjectId = -1;
    }

    public String getOptions() {
      return options;
    }

    /**
     * Replaces every earlier option. The opts map is cleared before the new string is parsed.
     */
    public void setOptions(String OptionsStr) {
      options = OptionsStr;
      opts.clear();
      NativeTypeConversion.string2map(OptionsStr, opts);
    }

    public boolean isIncludeLinks() {
      return opt("includeLinks", false);
    }

    public boolean isIncludeDetails() {
      return opt("includeDetails", false);
    }

    public boolean isIncludeComments() {
      return opt("includeComments", false);
    }

    public boolean isIncludeLabels() {
      return opt("includeLabels", false);
    }

    /**
     * Attachments are included unless turned off. The other include flags default to off.
     */
    public boolean isIncludeAttachments() {
      return opt("includeAttachments", true);
    }

    /**
     * Looks the key up in opts and passes the result, which may be null for a missing key, to
     * string2boolean with def as the fallback.
     */
    private boolean opt(String name, boolean def) {
      return NativeTypeConversion.string2boolean(opts.get(name), def);
    }

    public boolean isTextOnly() {
      return textOnly;
    }

    public void setTextOnly(boolean v) {
      textOnly = v;
    }

    public boolean isRecord() {
      return this.record;
    }

    public void setRecord(boolean v) {
      this.record = v;
    }

    public boolean isRecordContent() {
      return this.recordContent;
    }

    public void setRecordContent(boolean v) {
      this.recordContent = v;
    }

    public int getRecordToProjectId() {
      return this.recordToProjectId;
    }

    public void setRecordToProjectId(int recordToProjectId) {
      this.recordToProjectId = recordToProjectId;
    }

    /**
     * The four fixed names always come from the fields, even when the options string sets a key
     * with the same name.
     */
    @Override
    public String getProperty(String name) {
      // A null name returns null before the switch, which would otherwise throw on a null string.
      if (name == null) {
        return null;
      }
      switch (name) {
      case "textOnly":
        return s(textOnly);
      case "record":
        return s(this.record);
      case "recordContent":
        return s(this.recordContent);
      case "recordToProjectId":
        return String.valueOf(this.recordToProjectId);
      default:
        return opts.get(name);
      }
    }

    /**
     * A live union view. Keys added by a later setOptions call appear without rebuilding the set.
     */
    @Override
    public Set<String> getPropertyNames() {
      // The basic properties that are setters of this type
      return Sets.union(ImmutableSet.of("textOnly", "record", "recordContent", "recordToProjectId")
          // plus the dynamic ones currently set
          , Collections.unmodifiableSet(opts.keySet()));
    }

    /**
     * Fixed lowercase spellings, so template code sees the same text that setOptions would parse
     * for the dynamic flags.
     */
    private String s(boolean value) {
      return value ? "true" : "false";
    }

  }

  /**
   * Built in GetContentForEmail from each valid attachment's filename and its direct URL. It has
   * no no-argument constructor.
   */
  public static final class EmailAttachment {
    private String filename, url;

    public EmailAttachment(String Filename, String URL) {
      filename = Filename;
      url = URL;
    }

    public String getFilename() {
      return filename;
    }

    public void setFilename(String Filename) {
      filename = Filename;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String URL) {
      url = URL;
    }
  }

  /**
   * subject and content are the rendered "subject" and "content" template blocks. attachments is
   * never null when built by GetContentForEmail, only empty.
   */
  public static final class ContentForEmail {
    private String subject, content;
    private EmailAttachment[] attachments;

    public ContentForEmail() {
    }

    public ContentForEmail(String subject, String content,
        EmailAttachment[] attachments) {
      this.subject = subject;
      this.content = content;
      this.attachments = attachments;
    }

    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public String getSubject() {
      return subject;
    }

    public void setSubject(String subject) {
      this.subject = subject;
    }

    public EmailAttachment[] getAttachments() {
      return attachments;
    }

    public void setAttachments(EmailAttachment[] attachments) {
      this.attachments = attachments;
    }
  }

  /**
   * RecordEmail reads these fields directly rather than through the getters. entries is a selector
   * string of IDs, and to, cc and bcc are passed to addRecipient as they are.
   */
  public static final class EmailRecord {
    private String entries = null;
    private String to = null;
    private String cc = null;
    private String bcc = null;
    private String from = null;
    private String subject = null;
    private String content = null;

    public String getEntries() {
      return this.entries;
    }

    public void setEntries(String v) {
      this.entries = v;
    }

    public String getTo() {
      return this.to;
    }

    public void setTo(String v) {
      this.to = v;
    }

    public String getCc() {
      return this.cc;
    }

    public void setCc(String v) {
      this.cc = v;
    }

    public String getBcc() {
      return this.bcc;
    }

    public void setBcc(String v) {
      this.bcc = v;
    }

    public String getFrom() {
      return this.from;
    }

    public void setFrom(String v) {
      this.from = v;
    }

    public String getSubject() {
      return this.subject;
    }

    public void setSubject(String v) {
      this.subject = v;
    }

    public String getContent() {
      return this.content;
    }

    public void setContent(String v) {
      this.content = v;
    }
  }

  /**
   * Response bean with public fields and matching getters. The second constructor fills it from an
   * SDK user for FindUser.
   */
  public static final class User {
    public int id;
    public String name, displayName, preferredEmail, tinyProfileUrl;

    public User() {
    }

    public User(Context context, com.bralatix.sdk.User user) {
      id = user.getId();
      name = user.getName();
      displayName = user.getDisplayName();
      // The preferred email is resolved with the caller's context, so it is computed for that
      // context rather than read as a plain field.
      preferredEmail = user.getPreferredEmail(context);
      // The profile picture is optional. A failure leaves tinyProfileUrl null and the user is
      // still returned.
      try {
        tinyProfileUrl = user.getUserPreferences(context)
            .getProfilePicture(ProfilePicture.DisplayType.MEDIUM).getImage()
            .getImageURL(context.getUrl().getUrlGenerator());
      } catch (AuthenticationException | IOException e) {
        Debug.logWarning(Debug.soap, e,
            "Failed to retrieve medium profile picture URL for " + user);
      }
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getPreferredEmail() {
      return preferredEmail;
    }

    public String getTinyProfileUrl() {
      return tinyProfileUrl;
    }
  }

  /**
   * url comes from singleEntry for the new ID, and displayUrl from rapidSelector for displayRs,
   * which callers pass as the ID itself or as "<id> comments".
   */
  private static final PublishResult createPublishResult(Context context,
      TractionId newId, String displayRs) {
    // The generator is switched to permalink mode, so the returned URLs are permanent links.
    TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
    urlgen.setPermalinkMode(true);
    return new PublishResult(newId.toString(),
        newId.getProject().getName(), newId.getEntry(),
        urlgen.singleEntry(newId), urlgen.rapidSelector(displayRs));
  }

  /**
   * Mirror of createFileData. contentType becomes mimetype and the file resource path becomes
   * localFilename, and every other field copies across by the same name.
   */
  private static final FileMetadata createFileMetadata(IFileData fileData) {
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
   * Copies the client's attachment description into an SDK FileData. mimetype becomes contentType
   * and localFilename becomes the file resource path.
   */
  private static final FileData createFileData(NewAttachment attachmentMetadata) {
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
   * Evaluates one named block of the template, with the raw entries string and the options bound
   * as variables.
   */
  private static final String render(Context context, SdlFactory sdl,
      CompiledTemplate template, String function, String entries,
      EmailOptions options) throws IOException {
    // The block is looked up by its name in the compiled template. The two variables are bound
    // after the scope is created, so the block can read entries and options when its children are
    // evaluated.
    Tag tag = template.getBlock(function);
    Scope scope = sdl.createGlobalScope(template, context, tag);
    scope.setVariable("entries", entries);
    scope.setVariable("options", options);
    return tag.getEvalChildrenResult(scope);
  }

  /**
   * A null or unrecognised filter value means active labels only. "inactive" and "all" widen or
   * switch the set.
   */
  private static final LabelNameIterator getLabelsWithActive(
      LabelNameSet labels, String active) {
    LabelNameIterator activeLabels;
    if (active == null) {
      activeLabels = labels.getActive();
    } else {
      // The switch is case-sensitive. For example, "Active" or "ALL" reach the default branch and
      // give active labels only.
      switch (active) {
      case "active":
        activeLabels = labels.getActive();
        break;
      case "inactive":
        activeLabels = labels.getInactive();
        break;
      case "all":
        activeLabels = labels.getAll();
        break;
      default:
        activeLabels = labels.getActive();
        break;
      }
    }
    return activeLabels;
  }

  /**
   * Keeps only each label's short name, in iterator order. An empty iterator gives an empty array
   * rather than null.
   */
  private static final String[] getLabelsFromIterator(LabelNameIterator iter) {
    ArrayList<String> ret = new ArrayList<>();
    while (iter.hasNext()) {
      ret.add(iter.next().getShortName());
    }
    return ret.toArray(new String[ret.size()]);
  }

  /**
   * Shortcut that uses the server fault code. Callers that need another code pass it to the
   * three-argument form.
   */
  private static final SOAPException exception2SoapException(Exception e,
      String where) {
    return exception2SoapException(e, where, Constants.FAULT_CODE_SERVER);
  }

  /**
   * Returns an existing SOAPException as it is, so client faults thrown inside a service method
   * keep their code. Any other exception is logged and wrapped, using msg as the fault code, which
   * is the server fault code by default.
   */
  private static final SOAPException exception2SoapException(Exception e,
      String where, String msg) {
    // Every exception is logged at info level with its location and code, including SOAPExceptions
    // that are passed through unchanged.
    Debug.logInfo(Debug.soap, e, "Exception in " + where + " (" + msg + ")");
    if (e instanceof SOAPException) {
      return (SOAPException) e;
    } else {
      // The cause's message becomes the fault string, and the original exception is kept inside
      // the new SOAPException.
      return new SOAPException(msg, e.getMessage(), e);
    }
  }

  private static final SOAPProjectLabels getSoapProjectLabels(Project project,
      Context context, String active) {
    // A fresh empty list on every call satisfies the empty-list rule of the overload below.
    return getSoapProjectLabels(project, context, active,
        new ArrayList<SOAPLabelGroup>());
  }

  /**
   * Appends one group for each label group of the project to gl, then returns them all. The caller
   * must pass an empty list, or groups from earlier calls are included again. GetLabels clears and
   * reuses a single list across projects, which is safe only because toArray copies the list
   * first.
   */
  private static final SOAPProjectLabels getSoapProjectLabels(Project project,
      Context context, String active, ArrayList<SOAPLabelGroup> gl) {
    // One SOAPLabelGroup per label group, in the order getLabelGroups returns them, each holding
    // the labels that pass the active filter.
    for (LabelGroup group : project.getLabelGroups(context)) {
      String[] labels = getLabelsFromIterator(
          getLabelsWithActive(group.getLabels(), active));
      gl.add(new SOAPLabelGroup(group.getName(), labels));
    }
    return new SOAPProjectLabels(project.getName(),
        gl.toArray(new SOAPLabelGroup[gl.size()]));
  }

  /**
   * Returns all visible project names in which the user has the given permission, or if the
   * permission is null, article posting.
   */
  public static void getProjectNames(Context context, String permission,
      Collection<String> fill) {
    // Names are added in the iteration order of the chosen project set, and forEachOrdered keeps
    // that order in the target collection.
    getProjectsWithPermission(context.getProjects(), permission).stream()
        .map(Project::getName).forEachOrdered(fill::add);
  }

  /**
   * Maps a permission keyword to a project set. A null or unknown word falls back to the projects
   * the user can author. A single character is looked up as a Permission code and restricted to
   * active projects. A longer unknown word, or a character that matches no case, ends in the
   * author fallback.
   */
  public static Set<? extends Project> getProjectsWithPermission(
      VisibleProjects p, String permission) {
    if (permission == null) {
      return p.getAuthor();
    }
    // Matching is case-sensitive. For example, "Read" has four characters, matches no case, and
    // ends at the author fallback below.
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
      return p.getAllVisibleProjects();
    case "active":
      return p.getActiveVisible();
    case "inactive":
      return p.getInactiveVisible();

    default:
      // Any one-character string returns here with getActive of whatever getPermission gives for
      // that character. Only longer unknown words reach the getAuthor call below.
      if (permission.length() == 1) {
        char permchar = permission.charAt(0);
        Permission perm = Permission.getPermission(permchar);
        return p.getActive(perm);
      }
    }

    return p.getAuthor();
  }

  public static final void getPostProjects(Context context,
      Collection<PostProjectInfo> fill) {
    // One PostProjectInfo per authorable project, each built with forAuthor, in the set's
    // iteration order.
    context.getProjects().getAuthor().stream()
        .map(project -> PostProjectInfo.forAuthor(project, context))
        .forEachOrdered(fill::add);
  }

  /**
   * The default comment project, if there is one, is added first. The remaining comment-eligible
   * projects follow, with the default skipped so it does not appear twice.
   */
  public static final void getCommentProjects(Context context,
      Collection<PostProjectInfo> fill, Entry commentTargetEntry) {
    // Both lookups use the target entry's project, so the candidates depend on where the target
    // lives, not on the projects the user can author.
    VisibleProjects projects = context.getProjects();
    Project defaultProjectForComments = projects.getDefaultProjectForCommentsOn(
        commentTargetEntry.getTractionId().getProject());
    boolean targetHasPublished = commentTargetEntry.hasPublished();
    if (defaultProjectForComments != null) {
      fill.add(PostProjectInfo.forComment(defaultProjectForComments, context,
          targetHasPublished));
    }
    for (Project project : projects
        .getCommentOn(commentTargetEntry.getTractionId().getProject())) {
      // Because the default is compared with equals, a default of null is never equal to a
      // project, and all comment-on projects are added.
      if (!project.equals(defaultProjectForComments)) {
        fill.add(PostProjectInfo.forComment(project, context,
            targetHasPublished));
      }
    }
  }

  /**
   * Recurses into the comments of each item of the entry. With the Item overload below, the walk
   * alternates entry, items, comments, items again.
   */
  private static final void getAllComments(JournalRequest jreq,
      List<TractionId> killIdList, Entry curentry, ArrayList<TractionId> list)
      throws Exception {
    ItemIterator iter = curentry.getItems();
    while (iter.hasNext()) {
      getAllComments(jreq, killIdList, iter.next(), list);
    }
  }

  /**
   * Walks comment trees depth-first through items. IDs already collected or present in killIdList
   * are skipped, and their subtrees are not visited, which also stops cycles.
   */
  private static final void getAllComments(JournalRequest jreq,
      List<TractionId> killIdList, Item curitem, ArrayList<TractionId> list)
      throws Exception {
    EntryIterator iter = curitem.getComments(jreq);
    while (iter.hasNext()) {
      Entry curentry = iter.next();
      TractionId curid = curentry.getTractionId();
      // If it has been deleted, or is on the list, don't include it
      if ((killIdList != null && killIdList.contains(curid))
          || list.contains(curid)) {
        continue;
      }
      list.add(curid);
      getAllComments(jreq, killIdList, curentry, list);
    }
  }

  /**
   * Matches the filter as a substring of the user name or of any email address. Inactive users
   * are matched only when includeInactive is true.
   */
  private static final UserQuery getUserQuery(Context context, String filter,
      boolean includeInactive, int maxresults) {
    // Both the name and email matches are substring matches, so a filter of "ann" finds a user
    // name "joanne" or an address holding "ann".
    TextSearchMatchType nameMatch = TextSearchMatchType.CONTAINS;
    TextSearchMatchType emailMatch = TextSearchMatchType.CONTAINS;

    EnumSet<UserQueryMatchField> fields = EnumSet.of(
        UserQueryMatchField.USER_NAME, UserQueryMatchField.EMAIL_ADDRESS_ANY);
    GetProperty props = SimpleProperties.emptyGetProperty();
    // With includeInactive false only active users can match, and with true the status is ignored.
    ActiveStatusFilter aen = includeInactive ? ActiveStatusFilter.EITHER
        : ActiveStatusFilter.ACTIVE;
    return SimpleUserQuery.createInstance(context, filter, nameMatch, fields,
        maxresults, props, true, aen, false, null);
  }

  /**
   * Looked up from the global server configuration on every call, with no caching in this class.
   */
  public static final SoapConnector soapConnector() {
    return ServerConfiguration.getInstance().getServer().getSoapConnector();
  }

  /**
   * Null stands for no attachments. Arrays.asList wraps the caller's array rather than copying it.
   */
  private static final List<FileData> getAttachmentsList(FileData[] files) {
    // The empty list is immutable, so callers must not add to the result in either case.
    if (files == null) {
      return ImmutableList.of();
    } else {
      return Arrays.asList(files);
    }
  }

  /**
   * Needs no Context, so no credentials are checked, and expect is ignored.
   */
  public int GetVersion(SOAPContext soapContext, int expect)
      throws SOAPException {
    return VERSION;
  }

  /**
   * Also creates no Context and ignores expect. The value comes from a static constant of the
   * server admin class.
   */
  public double GetServerVersion(SOAPContext soapContext, int expect)
      throws SOAPException {
    return ServerAdmin.TRACTION_SERVER_VERSION_ID;
  }

  /**
   * Returns one SOAPProjectLabels per project in the set chosen by the permission keyword, with
   * the same active filter applied to every group of every project.
   */
  public SOAPProjectLabels[] GetLabels(SOAPContext soapContext, String userpw,
      String permission, String active) throws SOAPException {
    // try-with-resources closes the Context before the catch block runs, so it is closed even when
    // the fault is thrown from the catch.
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Set<? extends Project> projects = getProjectsWithPermission(
          context.getProjects(), permission);
      ArrayList<SOAPProjectLabels> pl = new ArrayList<>();
      ArrayList<SOAPLabelGroup> gl = new ArrayList<>();
      for (Project project : projects) {
        gl.clear();
        pl.add(getSoapProjectLabels(project, context, active, gl));
      }
      return pl.toArray(new SOAPProjectLabels[pl.size()]);
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "GetLabels");
    }
  }

  public SOAPLabelGroup[] GetLabelGroups(SOAPContext soapContext,
      String userpw, String project, String active) throws SOAPException {
    throw new SOAPException(Constants.FAULT_CODE_SERVER, "GetLabelGroups Not Implemented!");
  }

  public SOAPLabelGroup GetLabelGroup(SOAPContext soapContext, String userpw,
      String project, String group, String active) throws SOAPException {
    throw new SOAPException(Constants.FAULT_CODE_SERVER, "GetLabelGroup Not Implemented!");
  }

  /**
   * Success means only that createContext accepted the credentials. A rejected login surfaces as
   * whatever createContext throws, passed through if it is already a SOAPException and wrapped as
   * a server fault otherwise.
   */
  public void VerifyLogin(SOAPContext soapContext, String userpw)
      throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println("Successfully verified login for ", context.getUser());
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "VerifyLogin");
    }
  }

  /**
   * The permission keyword has the meaning defined by getProjectsWithPermission. A null keyword
   * gives the authorable projects.
   */
  public String[] GetProjectNames(SOAPContext soapContext, String userpw,
      String permission) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      ArrayList<String> keep = new ArrayList<>();
      getProjectNames(context, permission, keep);
      return keep.toArray(new String[keep.size()]);
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "GetProjectNames");
    }
  }

  /**
   * The result is logged through PostProjectInfoSet.toString, which lists only project names.
   */
  public PostProjectInfoSet GetPostProjects(SOAPContext soapContext,
      String userpw) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      ArrayList<PostProjectInfo> keep = new ArrayList<>();
      getPostProjects(context, keep);
      PostProjectInfoSet ret = new PostProjectInfoSet(
          keep.toArray(new PostProjectInfo[keep.size()]));
      Debug.soap.println("Result from GetPostProjects: ", ret);
      return ret;
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "GetPostProjects");
    }
  }

  public CommentProjectInfoSet GetCommentProjects(SOAPContext soapContext,
      String userpw, String commentTargetIdSpec) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      // The target must resolve, because parseid is strict here. An unreadable ID fails with a
      // client fault before any project is examined.
      Entry commentTargetEntry = context.getJournal().getEntry(
          parseid(context, commentTargetIdSpec, true),
          context.getDefaultJournalRequest());
      ArrayList<PostProjectInfo> keep = new ArrayList<>();
      getCommentProjects(context, keep, commentTargetEntry);
      return new CommentProjectInfoSet(
          keep.toArray(new PostProjectInfo[keep.size()]),
          commentTargetEntry.getDefaultCommentTitle());
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "GetCommentProjects");
    }
  }

  /**
   * Unlike getCommentProjects, the default project is included only when it is also in the
   * comment-on set, and it is moved to the front instead of being added separately.
   */
  public String[] GetProjectNamesForComment(SOAPContext soapContext,
      String userpw, String target) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      TractionId commentTarget = parseid(context, target, true);
      VisibleProjects p = context.getProjects();
      Set<? extends Project> projects = p.getCommentOn(commentTarget.getProject());
      Project defaultProject = p
          .getDefaultProjectForCommentsOn(commentTarget.getProject());
      boolean foundDefault = false;
      ArrayList<String> keep = new ArrayList<>();
      // For example, a set in the order b, a, c with default a gives a, b, c. With no default, or
      // a default outside the set, the set's own order is kept.
      for (Project curproj : projects) {
        // The default project is moved to the front once. The foundDefault flag stops a second
        // match from also being moved.
        if (!foundDefault && curproj.equals(defaultProject)) {
          keep.addFirst(curproj.getName());
          foundDefault = true;
        } else {
          keep.add(curproj.getName());
        }
      }
      return keep.toArray(new String[keep.size()]);
    } catch (Exception e) {
      // If anything goes wrong, just notify the client.
      throw exception2SoapException(e, "GetProjectNamesForComment");
    }
  }

  public PublishResult Publish2(SOAPContext soapContext, String userpw,
      PublishEntry2 entry) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdkFactory sdk = context.getSdkFactory();
      // An unknown project name is detected with isValid rather than by an exception, and it is
      // checked before any target is resolved or content is changed.
      Project dest = sdk.createProject(entry.getProject());
      if (!dest.isValid()) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            entry.getProject() + " is not a valid project name.");
      }
      String body = entry.getBody();
      if (entry.isSimplifyHtml()) {
        // Simplifying happens before the target is chosen, so the same body is used for a new
        // entry, a comment or an edit.
        body = Transformer.getSimplifiedContent(body, false);
      }
      NewContentEntry ne;
      String displayRs = null;
      // An edit target takes precedence over a comment target. When the edit target is non-blank,
      // the comment target is never read. The display selector is the edited entry's ID, or "<id>
      // comments" for a comment, and for a new entry it is filled in after submit.
      if (StringUtils.isBlank(entry.getEditTarget())) {
        TractionId commentTarget = parseid(context, entry.getCommentTarget(),
            false);
        if (commentTarget != null) {
          ne = sdk.createNewComment(dest, commentTarget);
          displayRs = commentTarget + " comments";
        } else {
          ne = sdk.createNewEntry(dest);
        }
      } else {
        TractionId id = parseid(context, entry.getEditTarget(), true);
        ne = sdk.createNewEntryEdit(id);
        displayRs = id.toString();
      }

      ne.setTitle(entry.getTitle());
      ne.setContent(body);
      // The single labels string is split into label names. GetEntryForEdit performs the reverse
      // join with spaces.
      ne.setLabels(LabelName.splitLabelNames(entry.getLabels()));
      // textOnly is stored as the automatic line wrapping flag. GetEntryForEdit reads it back from
      // the same flag.
      ne.setAutomaticLineWrappingActive(entry.isTextOnly());

      // Only 0 (draft) and 1 (published) change the publish flag. The default of -1, or any other
      // value, leaves the entry's own default in place.
      switch (entry.getInitialStatus()) {
      case 0:
        ne.setPublishOnSubmit(false); // Draft entry
        break;
      case 1:
        ne.setPublishOnSubmit(true); // Published entry
        break;
      }

      Debug.soap.println("about to make attachment in Publish2");
      ne.setAttachments(getAttachmentsList(entry.getAttachments()));

      // Nothing is stored until submit. Every fault raised before this line leaves the journal
      // unchanged.
      TractionId newId = ne.submit();

      Debug.log.println("Successfully added new entry " + newId
          + " received via SOAP, as " + context.getUser().getName() + ".");

      // Only a new top-level entry reaches here with no display selector, and it then uses its own
      // new ID.
      if (displayRs == null) {
        displayRs = newId.toString();
      }
      return (createPublishResult(context, newId, displayRs));
    } catch (Exception e) {
      // The location text is "Publish" for Publish, Publish2 and Publish3 alike, so the log lines
      // do not tell the three apart.
      throw exception2SoapException(e, "Publish");
    }
  }

  /**
   * Follows the same steps as Publish2, then applies the custom data to the unsubmitted entry
   * before submit.
   */
  public PublishResult Publish3(SOAPContext soapContext, String userpw,
      PublishEntry3 entry) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdkFactory sdk = context.getSdkFactory();
      Project dest = sdk.createProject(entry.getProject());
      if (!dest.isValid()) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            entry.getProject() + " is not a valid project name.");
      }
      String body = entry.getBody();
      if (entry.isSimplifyHtml()) {
        body = Transformer.getSimplifiedContent(body, false);
      }
      NewContentEntry ne;
      String displayRs = null;
      if (StringUtils.isBlank(entry.getEditTarget())) {
        TractionId commentTarget = parseid(context, entry.getCommentTarget(),
            false);
        if (commentTarget != null) {
          ne = sdk.createNewComment(dest, commentTarget);
          displayRs = commentTarget + " comments";
        } else {
          ne = sdk.createNewEntry(dest);
        }
      } else {
        TractionId id = parseid(context, entry.getEditTarget(), true);
        ne = sdk.createNewEntryEdit(id);
        displayRs = id.toString();
      }

      ne.setTitle(entry.getTitle());
      ne.setContent(body);
      ne.setLabels(LabelName.splitLabelNames(entry.getLabels()));
      ne.setAutomaticLineWrappingActive(entry.isTextOnly());

      switch (entry.getInitialStatus()) {
      case 0:
        ne.setPublishOnSubmit(false); // Draft entry
        break;
      case 1:
        ne.setPublishOnSubmit(true); // Published entry
        break;
      }

      ne.setAttachments(getAttachmentsList(entry.getAttachments()));

      // Taken from the unsubmitted entry, so the custom pairs below become part of what submit
      // stores.
      GetPutProperty entryProps = ne.getProperties();
      // Two reserved keys, "__custom_entry_type" and "_class", choose the entry class and are not
      // stored as entry properties. Every other pair is copied into the new entry's properties.
      // The entry class is set only when at least one of the two reserved keys is non-blank.
      if (entry.customData != null) {
        String customTypeName = null, entryClassName = null;
        Map<String, String> customMap = entry.customData.asMap();
        // asMap keeps insertion order and the last value for a repeated name, so with a repeated
        // reserved key the later value wins.
        for (Map.Entry<String, String> prop : customMap.entrySet()) {
          String propName = prop.getKey(), propValue = prop.getValue();
          if ("__custom_entry_type".equals(propName)) {
            customTypeName = propValue;
          } else if ("_class".equals(propName)) {
            entryClassName = propValue;
          } else {
            entryProps.putProperty(propName, propValue);
          }
        }
        // Both negations together mean both values are blank. If either value is present, the
        // effective class is resolved from the pair, and the missing one is passed as null.
        if (!StringUtils.isNotBlank(customTypeName)
            && !StringUtils.isNotBlank(entryClassName)) {
          Debug.soap.println(
              "No custom entry type or entry class name specified for this new entry");
        } else {
          // For example, names {"__custom_entry_type", "color", "_class"} with values {"T", "red"}
          // give two pairs, since asMap drops the third name. color=red is stored as a property,
          // and the class comes from getEffectiveEntryClass("T", null).
          ne.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory()
              .getEffectiveEntryClass(customTypeName, entryClassName));
          Debug.soap.println("Custom entry type ",
              Objects.toString(customTypeName, "(none)"),
              ", entry class name ",
              Objects.toString(entryClassName, "(none)"),
              " => " + ne.getEntryClass());
        }
      }

      TractionId newId = ne.submit();

      Debug.log.println("Successfully added new entry " + newId
          + " received via SOAP, as " + context.getUser().getName() + ".");

      if (displayRs == null) {
        displayRs = newId.toString();
      }
      return (createPublishResult(context, newId, displayRs));
    } catch (Exception e) {
      throw exception2SoapException(e, "Publish");
    }
  }

  public PublishResult Publish(SOAPContext soapContext, String userpw,
      PublishEntry entry) throws SOAPException {
    // The oldest publish variant. It has no initialStatus, so the entry's own default publish flag
    // always applies, and it has no custom data.
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println("Trying to publish");
      SdkFactory sdk = context.getSdkFactory();
      Project dest = sdk.createProject(entry.getProject());
      if (!dest.isValid()) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            entry.getProject() + " is not a valid project name.");
      }
      String body = entry.getBody();
      if (entry.isSimplifyHtml()) {
        body = Transformer.getSimplifiedContent(body, false);
      }
      NewContentEntry ne;
      String displayRs = null;
      if (StringUtils.isBlank(entry.getEditTarget())) {
        TractionId commentTarget = parseid(context, entry.getCommentTarget(),
            false);
        if (commentTarget != null) {
          ne = sdk.createNewComment(dest, commentTarget);
          displayRs = commentTarget + " comments";
        } else {
          ne = sdk.createNewEntry(dest);
        }
      } else {
        TractionId id = parseid(context, entry.getEditTarget(), true);
        ne = sdk.createNewEntryEdit(id);
        displayRs = id.toString();
      }

      ne.setTitle(entry.getTitle());
      ne.setContent(body);
      ne.setLabels(LabelName.splitLabelNames(entry.getLabels()));
      ne.setAutomaticLineWrappingActive(entry.isTextOnly());

      // Attachments are set last before submit, in the same order as in the other two publish
      // methods.
      ne.setAttachments(getAttachmentsList(entry.getAttachments()));

      TractionId newId = ne.submit();

      Debug.log.println("Successfully added new entry " + newId
          + " received via SOAP, as " + context.getUser().getName() + ".");

      if (displayRs == null) {
        displayRs = newId.toString();
      }
      return (createPublishResult(context, newId, displayRs));
    } catch (Exception e) {
      throw exception2SoapException(e, "Publish");
    }
  }

  /**
   * Resolves an ID string through the rapid selector. A null string, an unparseable string or an
   * invalid ID fails with a client fault when xcp is true, and returns null otherwise. That lets
   * optional targets such as the comment target be absent while required ones such as the edit
   * target must resolve.
   */
  private TractionId parseid(Context context, String id, boolean xcp)
      throws SOAPException {
    if (id != null) {
      RapidSelector rs = context.getRapidSelector();
      TractionId ret = rs.parseTractionId(id);
      // A null result and an invalid ID both fall through to the same handling. For example, with
      // xcp true and a null id, the fault text is "null is not a valid Traction ID."
      if (ret != null && ret.isValid())
        return ret;
    }
    if (xcp)
      throw new SOAPException(Constants.FAULT_CODE_CLIENT,
          id + " is not a valid Traction ID.");
    return null;
  }

  /**
   * Removes the 'remove' labels from the targeted entry or item and adds the 'add' labels to the
   * targeted entry or item. Label names are parsed in the context of the target's project.
   */
  public PublishResult Reclassify(SOAPContext soapContext, String userpw,
      String targetIdStr, String removeLabelNamesStr, String addLabelNamesStr)
      throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdkFactory sdk = context.getSdkFactory();
      // The ID is parsed here directly rather than with parseid, so a missing target and an
      // invalid one get separate client fault messages.
      TractionId targetId = context.getRapidSelector()
          .parseTractionId(targetIdStr);
      if (targetId == null) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "No target was specified.");
      }
      if (!targetId.isValid()) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "The ID " + targetId + " is not a valid Traction ID.");
      }
      // Labels can only be changed on an entry or an item. Type 0 selects the entry itself, with
      // item 0, and type 3 uses the ID's own number as the item.
      int idType = targetId.getType();
      // 0 is an entry ID, 3 an item ID
      if (idType != 0 && idType != 3) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "The ID " + targetId + " does not seem to refer to an entry or item.");
      }

      Set<? extends LabelName> removeLabelNames = null;
      // A null string skips parsing, so the set stays null. An unrecognised label fails the call
      // with a client fault that carries the parser's message.
      if (removeLabelNamesStr != null) {
        try {
          removeLabelNames = context.getRapidSelector()
              .parseLabelNames(removeLabelNamesStr, targetId.getProject());
        } catch (UnrecognizedLabelException ule1) {
          Debug.soap.printStackTrace(ule1);
          throw new SOAPException(Constants.FAULT_CODE_CLIENT,
              "Error parsing label names to remove: " + ule1.getMessage());
        }
      }

      Set<? extends LabelName> addLabelNames = null;
      if (addLabelNamesStr != null) {
        try {
          addLabelNames = context.getRapidSelector()
              .parseLabelNames(addLabelNamesStr, targetId.getProject());
        } catch (UnrecognizedLabelException ule2) {
          Debug.soap.printStackTrace(ule2);
          throw new SOAPException(Constants.FAULT_CODE_CLIENT,
              "Error parsing label names to add: " + ule2.getMessage());
        }
      }

      //If there are no labels, the action won't achieve anything.
      if (CollectionsUtil.isNullOrEmpty(removeLabelNames)
          && CollectionsUtil.isNullOrEmpty(addLabelNames)) {
        // Both sets null, both empty, or one of each, all end here, before any reclassify object
        // is created.
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "No recognized label names were specified to remove or add.");
      }

      NewSingleReclassify nsr;
      try {
        // A permission failure and a missing entry each become a client fault with their own text,
        // before any label change is queued.
        nsr = sdk.createNewSingleReclassify(targetId);
      } catch (AuthenticationException ae) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "Unable to reclassify " + targetId + ": " + ae.getMessage());
      } catch (EntryOutOfRangeException eore) {
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            targetId + " does not exist: " + eore.getMessage());
      }

      int itemId = (idType == 0) ?
          0 :
          targetId.getId();

      // Removals are queued before additions. Keep this order if a label appears in both sets, so
      // that the add is applied last.
      if (removeLabelNames != null) {
        for (LabelName remLN : removeLabelNames) {
          try {
            Debug.soap.println("Removing label ", remLN, " to item ",
                itemId);
            nsr.remove(itemId, remLN);
          } catch (AuthenticationException aeRem) {
            throw new SOAPException(Constants.FAULT_CODE_CLIENT,
                "You do not have permission to remove the label " + remLN
                    + ": " + aeRem.getMessage());
          }
        }
      }
      if (addLabelNames != null) {
        for (LabelName addLN : addLabelNames) {
          try {
            Debug.soap.println("Adding label ", addLN, " to item ", itemId);
            nsr.add(itemId, addLN);
          } catch (AuthenticationException aeAdd) {
            throw new SOAPException(Constants.FAULT_CODE_CLIENT,
                "You do not have permission to add the label " + addLN + ": "
                    + aeAdd.getMessage());
          }
        }
      }

      TractionId newId;
      try {
        // Submit failures are logged as warnings and become client faults. The permission case is
        // caught first because it is handled apart from the general submit failure.
        newId = nsr.submit();
      } catch (SubmitAuthenticationException e) {
        Debug.logWarning(Debug.soap, e, "SOAP reclassify failed");
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "You do not have permission to perform this operation: "
                + e.getMessage());
      } catch (SubmitException e) {
        Debug.logWarning(Debug.soap, e, "SOAP reclassify failed");
        throw new SOAPException(Constants.FAULT_CODE_CLIENT,
            "There was an error submitting the reclassification: "
                + e.getMessage());
      }

      // Each specific failure above becomes a client fault with its own message. The outer catch
      // passes SOAPException through unchanged, so those fault codes reach the caller.
      return createPublishResult(context, newId, newId.toString());
    } catch (Exception e) {
      throw exception2SoapException(e, "Reclassify");
    }
  }

  public String GetTitle(SOAPContext soapContext, String userpw,
      String project, int entry) throws SOAPException {
    // Delegates to the lower-case getTitle with the same credentials. Its faults therefore use the
    // code StandardTractionServices.Exception.
    return getTitle(soapContext, userpw, project, entry);
  }

  public String GetTitle2(SOAPContext soapContext, String userpw,
      String tractionId) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println("GetTitle2 for ", tractionId);
      Journal journal = context.getJournal();
      // Strict parsing, so an unreadable ID fails before the journal is read. That fault is then
      // rewrapped by the catch below.
      TractionId id = parseid(context, tractionId, true);

      Entry e = journal.getEntry(id, context.getDefaultJournalRequest());
      // Returns the content of the entry's title item as it is stored, with no further formatting.
      return e.getTitleItem().getContent();
    } catch (Exception e) {
      Debug.soap.printStackTrace(e);
      // Unlike the other methods, this builds the fault directly. A client fault from parseid is
      // therefore rewrapped under this fault code.
      throw new SOAPException("StandardTractionServices.Exception",
          e.getMessage(), e);
    }
  }

  public PublishEntry GetEntryForEdit(SOAPContext soapContext, String userpw,
      String tractionId, String format) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      // Mode 2 is the same fully-qualify setting used for email attachment URLs, applied before
      // the edit content is produced.
      context.setFullyQualifyMode(2);
      SdkFactory sdk = context.getSdkFactory();
      TractionId id = parseid(context, tractionId, true);
      // The format string is converted with a null fallback, and the edit object is built for the
      // resolved ID in that format.
      NewEdit ne = sdk.createNewEntryEdit(id,
          NewContentEntry.ContentFormat.fromString(format, null));

      PublishEntry pe = new PublishEntry();
      pe.setProject(id.getProject().getName());
      pe.setTitle(ne.getTitle());
      pe.setBody(ne.getContent());
      // Labels are joined with single spaces, the form the publish methods split again, so the
      // bean can be sent back unchanged.
      pe.setLabels(StringUtil.join(ne.getLabels(), ' '));
      pe.setTextOnly(ne.hasAutomaticLineWrapping());
      // simplifyHtml is false, so a round trip through Publish stores the body exactly as it was
      // read here.
      pe.setSimplifyHtml(false);
      // editTarget is the caller's original string, not the resolved ID. Sending this bean back to
      // Publish therefore edits the same entry again.
      pe.setEditTarget(tractionId);
      List<FileData> attachments = ne.getAttachments();
      // For an empty or null attachment list, the attachments array stays null rather than empty.
      if (!CollectionsUtil.isNullOrEmpty(attachments)) {
        pe.setAttachments(attachments.toArray(new FileData[attachments.size()]));
      }
      pe.setNextAttachment(ne.getNextAttachmentNumber());
      return pe;
    } catch (Exception e) {
      // Uses the code StandardTractionServices.Exception instead of the server fault code. A
      // SOAPException from parseid still passes through with its client code.
      throw exception2SoapException(e, "GetEntryForEdit",
          "StandardTractionServices.Exception");
    }
  }

  /**
   * Same steps as GetEntryForEdit, and also reports the current publish flag so that Publish2
   * keeps the status on a round trip.
   */
  public PublishEntry2 GetEntryForEdit2(SOAPContext soapContext, String userpw,
      String tractionId, String format) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      context.setFullyQualifyMode(2);
      SdkFactory sdk = context.getSdkFactory();
      TractionId id = parseid(context, tractionId, true);
      NewEdit ne = sdk.createNewEntryEdit(id,
          NewContentEntry.ContentFormat.fromString(format, null));

      PublishEntry2 pe = new PublishEntry2();
      pe.setProject(id.getProject().getName());
      pe.setTitle(ne.getTitle());
      pe.setBody(ne.getContent());
      pe.setLabels(StringUtil.join(ne.getLabels(), ' '));
      pe.setTextOnly(ne.hasAutomaticLineWrapping());
      pe.setSimplifyHtml(false);
      pe.setEditTarget(tractionId);
      // Only 1 or 0 is produced here, never the -1 that would leave the status untouched.
      pe.setInitialStatus(ne.getPublishOnSubmit() ? 1 : 0);
      List<FileData> attachments = ne.getAttachments();
      if (!CollectionsUtil.isNullOrEmpty(attachments)) {
        pe.setAttachments(attachments.toArray(new FileData[attachments.size()]));
      }
      pe.setNextAttachment(ne.getNextAttachmentNumber());
      return pe;
    } catch (Exception e) {
      // Same custom fault code as GetEntryForEdit, with its own location text in the log.
      throw exception2SoapException(e, "GetEntryForEdit2",
          "StandardTractionServices.Exception");
    }
  }

  public FileMetadata UploadAttachment(SOAPContext soapContext, String userpw,
      byte[] content, NewAttachment file) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      FileData metadata = createFileData(file);
      Debug.soap.println("Accepting an attachment uploaded via SOAP service: ",
          metadata);
      // The supplier opens a new stream over the same byte array each time it is called. content
      // must therefore not be null.
      TempFile newAttachment = context.getSdkFactory().tryToCreateNewTempFile(
          () -> new ByteArrayInputStream(content), metadata);
      // A failed temporary file becomes an AttachmentFailedException carrying its message, which
      // the catch below turns into a server fault.
      if (newAttachment.hadError()) {
        throw new AttachmentFailedException(newAttachment.getErrorMessage());
      }

      Debug.soap.println("Successfully accepted attachment file ",
          newAttachment, " uploaded by "
              + context.getUser().getName() + ".");
      // The returned metadata describes the stored temporary file, whose resource path may differ
      // from the one the client sent.
      return createFileMetadata(newAttachment.getFileData());
    } catch (Exception e) {
      throw exception2SoapException(e, "UploadAttachment");
    }
  }

  public String GetStoredData(SOAPContext soapContext, String userpw,
      String datakey) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println("GetStoredData(", datakey, ")");
      // The key is looked up with the caller's context, and the stored value is returned as it is,
      // null included.
      return DataCache.getData(context, datakey);
    } catch (Exception e) {
      throw exception2SoapException(e, "GetStoredData");
    }
  }

  public ContentForEmail GetContentForEmail(SOAPContext context, String userpw,
      String entries, EmailOptions options) throws SOAPException {
    try (Context jcontext = soapConnector().createContext(context, userpw)) {
      Debug.soap.println("GetContentForEmail(", entries, ")");
      String content = "", subject = "";
      ArrayList<EmailAttachment> attachments = new ArrayList<>();
      // The parsed IDs are used only for the attachment links. Both template blocks receive the
      // raw entries string instead.
      Set<? extends TractionId> ids = jcontext.getRapidSelector()
          .parseTractionIds(entries);
      SdlFactory sdl = jcontext.getSdlFactory();
      CompiledTemplate file = sdl
          .getCompiledTemplate("com.bralatix.sdl.emailout.email_using_outlook");
      // The email template is required. Without it, the call fails with a configuration error
      // before anything is rendered.
      if (file == null)
        throw new ConfigurationException(
            "This server is missing a required component.");
      // The subject is rendered before the content, and both see the same entries string and
      // options object.
      subject = render(jcontext, sdl, file, "subject", entries, options);
      content = render(jcontext, sdl, file, "content", entries, options);
      if (options.isIncludeAttachments()) {
        // Attachment links are generated from a copy of the URL set to fully qualified mode, so
        // they can be used outside the server. The context's mode is also changed for the rest of
        // this call.
        TractionUrl url = jcontext.getUrl().copy();
        url.setFullyQualifyMode(2);
        jcontext.setFullyQualifyMode(2);
        TractionUrlGenerator urlgen = url.getUrlGenerator();
        Journal journal = jcontext.getJournal();
        EntryIterator iter = journal.getEntries(ids,
            jcontext.getDefaultJournalRequest());
        Entry msg;
        Attachment attachment;
        AttachmentIterator attachiter;
        while (iter.hasNext()) {
          msg = iter.next();
          attachiter = msg.getAttachments();
          while (attachiter.hasNext()) {
            attachment = attachiter.next();
            // Attachments that are not valid are skipped, so the array can hold fewer links than
            // the entries have attachments.
            if (attachment.isValid()) {
              attachments.add(new EmailAttachment(attachment.getFilename(),
                  attachment.getDirectURL(urlgen)));
            }
          }
        }
      }
      // When attachments are excluded, or none are valid, the array is empty rather than null.
      return new ContentForEmail(subject, content,
          attachments.toArray(new EmailAttachment[attachments.size()]));
    } catch (Exception e) {
      throw exception2SoapException(e, "GetContentForEmail");
    }
  }

  /*
   * Returns publish result that refers to the MailOut target entry.
   */
  public PublishResult RecordEmail(SOAPContext context, String userpw,
      EmailRecord email, EmailOptions options) throws SOAPException {
    try (Context jcontext = soapConnector().createContext(context, userpw)) {
      // The entries string is parsed below with the same rapid selector as GetContentForEmail.
      Debug.soap.println("RecordEmail(", email.entries, ")");
      String content = email.getContent();
      // A copy of the request is changed so that the context's shared default request stays
      // untouched.
      JournalRequest jreq = jcontext.getDefaultJournalRequest().copy();
      jreq.setVolume('c');
      jcontext.getJournal();
      // Null and unreadable IDs are dropped. The insertion-ordered set keeps the first readable
      // entry's project first when choosing the comment project below.
      Set<? extends TractionId> ids = jcontext.getRapidSelector()
          .parseTractionIds(email.entries).stream()
          .filter(Objects::nonNull)
          .filter(jcontext.getSecurityManager()::checkReadQ)
          .collect(Collectors.toCollection(LinkedHashSet::new));
      Project postProj;
      // When no readable entries remain, there is no post project at all.
      if (ids.isEmpty()) {
        postProj = null;
      } else {
        Project proj = HasBasicProperties.invalidToNull(
            jcontext.getSdkFactory().createProject(options.recordToProjectId));
        // With no valid explicit target project, the first authorable default comment project
        // among the entries is used. If there is none, recording content yields null, and
        // otherwise the user's status project is used.
        if (proj == null) {
          TractionSecurityManager security = jcontext.getSecurityManager();
          postProj = TractionId.getProjects(ids).stream()
              .map(project -> project.getDefaultProjectForComments(jcontext))
              .filter(Objects::nonNull)
              .filter(security::checkAuthorQ)
              .findFirst()
              .orElse(options.recordContent ?
                  null :
                  jcontext.getUser().getStatusProject(jcontext));
        } else if (options.recordContent) {
          // An explicit project must be authorable when content is recorded. checkAuthorX throws
          // instead of falling back.
          jcontext.getSecurityManager().checkAuthorX(proj);
          postProj = proj;
        } else {
          postProj = jcontext.getUser().getStatusProject(jcontext);
        }
      }

      // ids can be empty and postProj null here. The call is still made, with recordContent passed
      // on and an empty set as the last argument.
      NewMailOutEntry newEntry = jcontext.getSdkFactory()
          .createNewMailOutEntry(ids, postProj, options.recordContent,
              ImmutableSet.of());
      newEntry.addRecipient(email.to, Message.SupportedRecipientType.TO);
      newEntry.addRecipient(email.cc, Message.SupportedRecipientType.CC);
      newEntry.addRecipient(email.bcc, Message.SupportedRecipientType.BCC);
      newEntry.setFrom(email.from);
      if (options.recordContent) {
        StringBuilder entryContentBuilder = new StringBuilder();
        entryContentBuilder.append("Emailed Entries");
        entryContentBuilder.append("\n\n");
        // Everything from the last "<hr" before the first case-insensitive "tractioncontent"
        // onwards is cut, and the document is closed again. If either marker is absent, the
        // content is kept whole.
        int tractionContentStartIdx = Strings.CI.indexOf(content,
            "tractioncontent");
        // For example, "<p>a</p><hr><div class=TractionContent>x" is cut at "<hr" and becomes
        // "<p>a</p></BODY></HTML>". A "tractioncontent" with no earlier "<hr" leaves the content
        // whole.
        if (tractionContentStartIdx != -1) {
          int hr = content.lastIndexOf("<hr", tractionContentStartIdx);
          if (hr >= 0) {
            content = content.substring(0, hr) + "</BODY></HTML>";
          }
        }
        // The possibly cut content is normalised and framed by the fixed heading and blank lines
        // before it is set on the entry.
        entryContentBuilder.append(
            Transformer.getNormalizedContent(content, false, false));
        entryContentBuilder.append("\n\n");
        newEntry.setContent(entryContentBuilder.toString());
      }

      // The format is set whether or not content was recorded, and follows only the textOnly
      // option.
      newEntry.setContentFormat(
          options.isTextOnly() ?
              NewContentEntry.ContentFormat.TEXT :
              NewContentEntry.ContentFormat.HTML
      );

      TractionId newId = newEntry.submit();
      return (createPublishResult(jcontext, newId, newId.toString()));
    } catch (Exception e) {
      throw exception2SoapException(e, "RecordEmail");
    }
  }

  /**
   * Compatibility form that returns a string table. Any non-zero textonly means text only, HTML is
   * never simplified, and there are no attachments. The map has only the tractionid, entryid and
   * url keys, with no display URL or project.
   */
  public Hashtable<String, String> publish(SOAPContext context, String userpw,
      String project, String title, String body, int textonly)
      throws SOAPException {
    Debug.soap.println(
        "made it into the publish method that returns a hashtable");
    Hashtable<String, String> ret = new Hashtable<>();
    PublishEntry entry = new PublishEntry(project, title, body,
        textonly != 0, false, null);
    PublishResult result = Publish(context, userpw, entry);
    // The result is never null when Publish returns, because failures throw.
    if (result != null) {
      ret.put("tractionid", result.getTractionId());
      ret.put("entryid", String.valueOf(result.getEntryId()));
      ret.put("url", result.getUrl());
    }
    return (ret);
  }

  /**
   * Same as the form above, but goes through Publish2 so that initialStatus 0 or 1 sets draft or
   * published.
   */
  public Hashtable<String, String> publish(SOAPContext context, String userpw,
      String project, String title, String body, int textonly,
      int initialStatus) throws SOAPException {
    Debug.soap.println(
        "made it into the publish method that returns a hashtable");
    Hashtable<String, String> ret = new Hashtable<>();
    PublishEntry2 entry = new PublishEntry2(project, title, body,
        textonly != 0, false, null, initialStatus);
    PublishResult result = Publish2(context, userpw, entry);
    if (result != null) {
      ret.put("tractionid", result.getTractionId());
      ret.put("entryid", String.valueOf(result.getEntryId()));
      ret.put("url", result.getUrl());
    }
    return (ret);
  }

  public String getTitle(SOAPContext soapContext, String project, int entry)
      throws SOAPException {
    // Passes a null user string, so the context is created without explicit credentials.
    return getTitle(soapContext, null, project, entry);
  }

  /**
   * Builds the ID from the project name and entry number instead of parsing a selector. The
   * project is not checked with isValid, so any failure while loading the entry becomes a fault
   * with the code StandardTractionServices.Exception.
   */
  public String getTitle(SOAPContext soapContext, String userpw,
      String project, int entry) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      Debug.soap.println(
          "getTitle(" + project + "," + entry + ")");
      Project p = context.getSdkFactory().createProject(project);
      TractionId id = context.getSdkFactory().createTractionId(p, entry);
      Entry e = context.getJournal().getEntry(id,
          context.getDefaultJournalRequest());
      return e.getTitleItem().getContent();
    } catch (Exception e) {
      throw exception2SoapException(e, "getTitle",
          "StandardTractionServices.Exception");
    }
  }

  /**
   * Evaluates the root block of a fixed template with only the global scope and returns the
   * rendered text. No variables are bound.
   */
  public String GetProjectsAndMilestones(SOAPContext soapContext,
      String userpw) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl
          .getCompiledTemplate("com.bralatix.sdl.tip.projAndMilestone");
      Tag root = template.getRootBlock();
      Scope scope = sdl.createGlobalScope(template, context, root);
      return root.getEvalChildrenResult(scope);
    } catch (Exception e) {
      throw exception2SoapException(e, "GetProjectsAndMilestones");
    }
  }

  /**
   * Same pattern as GetProjectsAndMilestones with another template. What the text holds is decided
   * by that template.
   */
  public String GetOwnTractionId(SOAPContext soapContext, String userpw)
      throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl
          .getCompiledTemplate("com.bralatix.sdl.tip.ownTractionId");
      Tag root = template.getRootBlock();
      Scope scope = sdl.createGlobalScope(template, context, root);
      return root.getEvalChildrenResult(scope);
    } catch (Exception e) {
      throw exception2SoapException(e, "GetOwnTractionId");
    }
  }

  /**
   * The result holds at most what the query returns for maxresults. Each SDK user becomes a User
   * bean, whose constructor only logs a failed profile picture lookup and still keeps the user.
   */
  public User[] FindUser(SOAPContext soapContext, String userpw, String filter,
      boolean includeInactive, int maxresults) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      List<User> results = new ArrayList<>();
      // Fast mode is held only for the search and the conversion, and is closed before the array
      // is built.
      try (Resource fastMode = ThreadLocalData.startFastMode()) {
        UserIterator sdkResults = context.getJournal().getUsers().find(
            getUserQuery(context, filter, includeInactive, maxresults));
        while (sdkResults.hasNext()) {
          results.add(new User(context, sdkResults.next()));
        }
      }

      return results.toArray(new User[results.size()]);
    } catch (Exception e) {
      // The location text in the log is "findUser", in lower case unlike the method name.
      throw exception2SoapException(e, "findUser");
    }
  }

  /**
   * Same root-block pattern as the other template methods. The rendered result is also written to
   * the SOAP debug log.
   */
  public String GetCustomEntryTypes(SOAPContext soapContext, String userpw)
      throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl
          .getCompiledTemplate("com.bralatix.sdl.tip.customEntryTypes");
      Tag root = template.getRootBlock();
      Scope scope = sdl.createGlobalScope(template, context, root);
      String result = root.getEvalChildrenResult(scope);
      Debug.soap.println("The CustomEntryTypes result was ", result);
      return result;
    } catch (Exception e) {
      throw exception2SoapException(e, "GetCustomEntryTypes");
    }
  }

  public String GetShareCount(SOAPContext soapContext, String userpw,
      String url) throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl
          .getCompiledTemplate("com.bralatix.sdl.widget.toolbar");
      Tag root = template.getRootBlock();
      Scope scope = sdl.createGlobalScope(template, context, root);
      // url is the only variable bound, and it is set before the root block's children are
      // evaluated.
      scope.setVariable("url", url);
      String result = root.getEvalChildrenResult(scope);
      Debug.soap.println("The GetShareCount result was ", result);
      return result;
    } catch (Exception e) {
      throw exception2SoapException(e, "GetShareCount");
    }
  }

  public boolean CheckShareEnabled(SOAPContext soapContext, String userpw)
      throws SOAPException {
    try (Context context = soapConnector().createContext(soapContext, userpw)) {
      // The answer is exactly the license rule's check for this component. The context is still
      // created first, so bad credentials fault instead of returning false.
      if (context.getServer().getLicenseRules().componentLicensed("sew")) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      throw exception2SoapException(e, "checkShareEnabled");
    }
  }

  /**
   * Logs the details of a post notification.
   */
  public void notifyPost(SOAPContext soapContext, String project, int id,
      String tractionid, String author, String url, String title,
      Vector<?> labels, String content) {
    // Creates no Context and checks no credentials. soapContext is not read, and each argument is
    // written to the main log on its own line between two separator lines.
    Debug.log.println(
        "[TractionSOAPListener.notifyPost] -------------------------------");
    Debug.log.println("project=" + project);
    Debug.log.println("id=" + id);
    Debug.log.println("tractionid=" + tractionid);
    Debug.log.println("author=" + author);
    Debug.log.println("url=" + url);
    Debug.log.println("title=" + title);
    Debug.log.println("labels=" + labels);
    Debug.log.println("content=" + content);
    Debug.log.println(
        "-----------------------------------------------------------------");
  }

}
