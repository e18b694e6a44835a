package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Represents an entry in the journal
 *
 */
@SDL (
    tag = "entry"
)
public interface Entry extends Document {

  // Chooses which date an entry shows. fromString maps a setting string to a value and falls back
  // to CREATED.
  public enum DateDisplayType {
    CREATED,
    LAST_UPDATED,
    PUBLISHED_VERSION_LAST_PUBLISHED;

    /**
     * Matching ignores case. Both the underscored and the run-together spellings are accepted, so
     * "LastUpdated" and "last_updated" both give LAST_UPDATED. A null or unrecognised string gives
     * CREATED, never an exception.
     */
    public static final DateDisplayType fromString(final String val) {
      if (val == null) {
          return CREATED; // Default
      } else if ("last_updated".equalsIgnoreCase(val) || "lastupdated".equalsIgnoreCase(val)) {
              return LAST_UPDATED;
      } else if ("published_version_last_published".equalsIgnoreCase(val) ||
                 "publishedversionlastpublished".equalsIgnoreCase(val) ||
                 "last_published".equalsIgnoreCase(val) ||
                 "lastpublished".equalsIgnoreCase(val)) {
            return PUBLISHED_VERSION_LAST_PUBLISHED;
      }
      return CREATED; // Default
    }
  }

  // Chooses whose attribution is shown. fromString falls back to ORIGINAL for null or unrecognised
  // input.
  public enum AttributionDisplayType {
    ORIGINAL,
    LAST_UPDATE,
    PUBLISHED_VERSION,
    NONE;

    public static final AttributionDisplayType fromString(final String val) {
      if (val == null) {
          return ORIGINAL; // Default
      } else if ("last_update".equalsIgnoreCase(val) || "lastupdate".equalsIgnoreCase(val)) {
          return LAST_UPDATE;
      } else if ("published_version".equalsIgnoreCase(val) || "publishedversion".equalsIgnoreCase(val) || "published".equalsIgnoreCase(val)) {
          return PUBLISHED_VERSION;
      } else if ("none".equalsIgnoreCase(val)) {
          return NONE;
      }
      return ORIGINAL; // Default
    }
  }

  // Values returned by getCustomEntryType for the known custom kinds.
  static final String CUSTOM_TYPE_GOAL = "goal";
  static final String CUSTOM_TYPE_MILESTONE = "milestone";
  static final String CUSTOM_TYPE_TASK = "task";
  static final String CUSTOM_TYPE_EVENT = "event";
  static final String CUSTOM_TYPE_STATUS = "status";
  static final String CUSTOM_TYPE_SEPARATOR = "separator";

  // Values returned by getEntryStyle. isPageStyle corresponds to ENTRY_STYLE_PAGE.
  static final String ENTRY_STYLE_ARTICLE = "article";
  static final String ENTRY_STYLE_PAGE = "page";

  // Aliases of the Type codes, so callers can write Entry.CONTENT and not Entry.Type.CONTENT.
  public static final int CONTENT = Type.CONTENT;
  public static final int UPDATE = Type.UPDATE;
  public static final int SINGLE_RECLASSIFICATION = Type.SINGLE_RECLASSIFICATION;
  public static final int MULTI_RECLASSIFICATION = Type.MULTI_RECLASSIFICATION;
  public static final int EXCISE = Type.EXCISE;
  public static final int EMAIL_RECORD = Type.EMAIL_RECORD;

  /**
   * Returns the type of this entry, one of the <code>Entry.Type</code> codes,
   * such as <code>Entry.CONTENT</code>, <code>Entry.UPDATE</code>,
   * <code>Entry.SINGLE_RECLASSIFICATION</code> or
   * <code>Entry.MULTI_RECLASSIFICATION</code>.
   *
   * @return Type code
   */
  public int getEntryType();

  public String getEntryTypeName();

  public String getCustomEntryType();

  public String getEntryStyle();

  public boolean isPageStyle();

  /**
   * Return the journal identifier of this entry.
   */
  public TractionId getTractionId();
  /**
   * Return the original identifier of this entry.  Every entry has an
   * &quot;original&quot; version ID, even single-versioned entries
   * which have only their original, single version.<p>
   * Multi-versioned entries share the original version ID, which
   * can be considered the entry's "real" ID.
   */
  public TractionId getOriginalId();

  /**
   * Return the version ID of this entry.
   **/
  public TractionId getVersionId();

  public boolean isSearchActive();
  public boolean isSearchHit();

  /**
   * Returns the title of this entry, if any.
   */
  String getTitle();

  public String getTitleText();

  @SDL(ignore=true)
  public Item getTitleItem();

  @SDL(ignore=true)
  public Item getLeadItem();

  public Item getItem(TractionId tractionId);

  /**
   * Generates and returns the title URL for this entry
   */
  @SDL(ignore=true)
  public String getTitleURL(TractionUrlGenerator urlGenerator);

  /**
   * Generates and returns the permalink for this entry
   */
  public String getPermalink(TractionUrlGenerator urlGenerator);

  /**
   * Generates and returns the trackback url for this entry
   */
  String getTrackbackUrl(TractionUrlGenerator urlGenerator);

  /**
  * Generates and returns the title URL for this entry's comments
  */
  @SDL(ignore=true)
  public String getTitleCommentsURL(TractionUrlGenerator urlGenerator);

  /**
   * Returns the creator of this entry.
   */
  public User getAuthor();

  public UserSet getContributors();

  /**
   * Returns the date that the first revision was created.
   */
  public Date getDate();

  /**
   * Returns the date that is most relevant to the position of this
   * entry on the blog or other display.
   */
  public Date getSortDate();

  /**
   * Get display date for this entry
   */
  public DisplayDate<DateDisplayType> getDisplayDate();

  /**
   * Return the date the current published version was last published
   * (if present).
   */
  public Date getPublishedVersionPublishedDate();

  /**
   * Return author of the current published version.
   *
   * @return Published version posting user
   */
  public User getPublishedVersionAuthor();

  /**
   * Convenience function returning true iff the entry has been updated.
   */
  public boolean hasUpdates();

  /**
   * Returns the author of the most recent update.
   */
  public User getUpdateAuthor();

  public Attribution<AttributionDisplayType> getAttribution();

  /**
   * Returns a description of the most recent update.
   */
  public String getUpdateDescription();

  /**
   * Returns the date that this entry was last updated.
   */
  public Date getDateUpdated();

  /**
   * Return a reference to the newest known version of this Entry.
   */
  public TractionId getEntryUpdated();
  // Unlike the no-argument form, which returns only an ID, this resolves the newest version to an
  // Entry in the given request.
  public Entry getEntryUpdated(final CJournalRequest currentContext);

  /**
   * Returns <code>true</code> iff this entry is an original entry (and not an update to an original entry).
   */
  public boolean isOriginal();

  public boolean isCurrent();

  /**
   * True if this entry was created by the logged in user.
   */
  public boolean isMine();

  /**
   * Retrieve the IDs of the versions in this entry's edit history.
   *
   * @return Array of TractionIDs
   */
  public TractionId[] getEditHistory();

  /**
   * Get this entry's age, given the supplied Context
   */
  public long getAge(Context ctx);

  /**
   * Get the items in this entry
   *
   * @return Entry ItemIterator
   */
  public ItemIterator getItems();

  /**
   * Get the comment items in this entry.
   *
   * @return Entry comment items
   */
  public ItemIterator getCommentItems(boolean includeErased);

  public ItemIterator getFlattenedThreadItems(boolean includeErased);

  public boolean showCommentTitle(boolean show);

  public int getAttachmentCount();

  /**
   * Get the attachments to this entry
   *
   * @see Attachment
   * @return All attachments to this entry
   */
  public AttachmentIterator getAttachments();

  /**
   * Get the attachments to this entry, not including inline images
   *
   * @return All attachments to this entry, not including inline images
   */
  public AttachmentIterator getNonInlineAttachments();

  public int getNonInlineAttachmentCount();

  /**
   * Get the inline images for this entry.
   *
   * @return inline images
   */
  public AttachmentIterator getInlineImages();

  public int getInlineImageCount();

  /**
   * Get an entry attachment by ID
   *
   * @param id The attachment ID
   * @return Attachment
   */
  public Attachment getAttachment(TractionId id);

  /**
   * Return one particular version, by name, of a captured attachment.
   */
  public Attachment getCapturedVersion(String name);

  /**
   * Return <code>true</code> if this entry has an attachment of the given type.
   */
  public boolean hasAttachment(int type);

  /**
   * Get the references associated with this entry.
   *
   * @see ReferenceSet
   * @return Entry's ReferenceSet
   */
  public ReferenceSet getReferences();

  public boolean hasSignificantReferences();
  public int getSignificantReferencesCount();

  /**
   * Convenience test indicating that this entry has a non-zero number of references.
   */
  public boolean hasReferences();

  /**
   * Convenience test indicating that this entry has a non-zero number of comments.
   */
  public boolean hasComments();

  /**
   * Get the number of comments for this entry.
   */
  public int getCommentCount();

  /**
   * Is this entry a comment?
   */
  public boolean isComment();

  public boolean isContent();

  public boolean isUpdate();

  public boolean isSingleReclassification();

  public boolean isMultiReclassification();

  public boolean isErase();

  /**
   * Is this an email record entry?
   */
  public boolean isEmailRecord();

  @SDL(ignore=true)
  public boolean isProxy();

  public boolean isShare();

  public boolean isTemplate();

  public boolean isSeparator();

  /**
   * Return the proxy associated with this entry.
   */
  public Proxy getProxy();

  /**
   * If this entry is a comment, return the item it comments on.
   */
  @SDL(ignore=true)
  public Item getCommentTarget();

  /**
   * If this entry is a comment, return the root of its comment thread.
   *
   * @return root comment item
   */
  @SDL(ignore=true)
  public Item getCommentRoot();

  /**
   * Return an iterator over all labels of this entry.
   */
  public LabelIterator getAllLabels();

  /**
   * Return true iff this entry was erased.
   */
  public boolean wasErased();

  public EmailHeaders getEmailHeaders();

  public boolean isTextOnly();

  @SDL(ignore=true)
  int getHeaderVolume();

  /**
   * @see Section
   */
  Section[] getSections();

  void modifyEntryFormat(EntryFormat format);

  public GetProperty2 getProperties();
  public GetProperty getBlockProperties(String key);

  public CommentThread getCommentThread();
  public CommentThread getCommentThread(final CJournalRequest req);

  @Override
  public String getDocumentId();

  // Exposed to SDL under the tag "class", not a name derived from the method.
  @SDL (
      tag = "class"
  )
  EntryClass getEntryClass();

  @SDL(ignore=true)
  List<Entry> getThreadActivity();

  boolean hasThreadActivity();

  public int getActiveThreadSize();

  ReferenceType getCommentReferenceType();

  PageNameIterator getPageNames();

  /**
   * Get the status of this entry.
   *
   * @return Integer status
   */
  int getStatus();

  boolean isDraft();
  boolean isPublished();
  boolean isLocked();
  boolean isUnlocked();
  boolean isHidden();
  Set<Status> getStatuses();
  String getStatusDisplayName();

  @SDL(tag = "haspublished")
  boolean hasPublished();

  @SDL(tag = "hasdraft")
  boolean hasDraft();

  public boolean isCurrentPublished();
  public boolean isCurrentDraft();
  public boolean isHistoric();
  public boolean isExact();

  /**
   * Return the ID of the most recent previous version.
   *
   * @return The ID of the newest earlier version.
   */
  TractionId getPreviousVersionId();

  public TractionId getCurrentDraftId();
  public TractionId getCurrentPublishedId();

  EntryPermissions getPermissions();

  int getThreadPosition();

  public String getDefaultCommentTitle();
  @SDL(ignore = true)
  public String getDefaultCommentTitle(final String alt);

  @SDL(ignore = true)
  void decorate(PrintWriter writer) throws IOException;

  @SDL(ignore = true)
  void renderField(final String name, PrintWriter writer) throws IOException;
  @SDL(ignore = true)
  EntryFieldRenderer getFieldRenderer(final String name);
  @SDL(ignore = true)
  EntryFieldRenderer getFieldRenderer(final String name, final String variant);
  @SDL(ignore = true)
  void renderField(final EntryFieldRenderer fieldRenderer, PrintWriter writer) throws IOException;

  LabelName getLabelName();

  Entry getEntryGoal(final CJournalRequest req);
  Entry getEntryMilestone(final CJournalRequest req);

  Entry getTaskGoal(CJournalRequest req);
  Entry getTaskMilestone(CJournalRequest req);
  Entry getMilestoneGoal(CJournalRequest req);

  EntryIterator getEntryGoals(CJournalRequest req);
  EntryIterator getEntryMilestones(CJournalRequest req);
  EntryIterator getTaskGoals(CJournalRequest req);
  EntryIterator getTaskMilestones(CJournalRequest req);
  EntryIterator getMilestoneGoals(CJournalRequest req);

  @SDL(ignore = true)
  public Date getDueDate();

  @SDL(ignore = true)
  public Date getStartDate();
  /*
   * Get a named standard date
   */
  @SDL(ignore = true)
  UTCDisplayDate getStandardDate(String name);

  @SDL(ignore = true)
  @Beta
  UTCCalendarDateRange getCalendarDateRange(boolean best_effort);

  boolean isComplete();

  Date getDateCompleted();
  @SDL (tag="reclassification")
  ReclassificationSummary getReclassificationSummary();

  EntryIterator getRelatedGoals(CJournalRequest q);
  EntryIterator getRelatedMilestones(CJournalRequest q);
  EntryIterator getRelatedEntries(CJournalRequest q);

  /*
   * Retrieve the email reply address of this entry, if any.
   * @see EmailAddress
   */
  @SDL(ignore = true)
  EmailAddress getEmailReplyAddress();

  List<? extends TractionId> getCommentThreadAncestors();

  /**
   * Returns the {@link User users} mentioned in this entry.
   */
  UserSet getMentionedUsers();

  /**
   * @see LabelGrouper
   */
  LabelGrouper getLabelGrouper();

  @SDL(ignore = true)
  CJournalRequest getJournalRequest();

  @Beta
  void modifyScopeForEntryResult(Scope scope);

  // String names of the entry types. toType and toTypes parse them. The parsing is case-sensitive,
  // unlike the display-type enums above.
  public static class TypeName {
    /**
     * Wildcard. Parses to Type.STAR (-1).
     */
    public static final String STAR = "*";
    public static final String CONTENT = "content";
    public static final String ARTICLE_CONTENT = "articlecontent";
    public static final String UPDATE = "update";
    public static final String SINGLE_RECLASSIFICATION = "singlereclassification";
    public static final String MULTI_RECLASSIFICATION = "multireclassification";
    public static final String EXCISE = "excise";
    public static final String EMAIL_RECORD = "emailrecord";
    public static final String EMAIL_CONTENT = "emailcontent";
    public static final String EMAIL_RECEIVED = "emailreceived";
    public static final String COMMENT = "comment";
    public static final String PUBLISH = "publish";
    public static final String UNPUBLISH = "unpublish";
    public static final String LOCK = "lock";
    public static final String UNLOCK = "unlock";
    public static final String HIDE = "hide";
    public static final String SHOW = "show";
    public static final String FOLLOW = "follow";
    public static final String UNFOLLOW = "unfollow";
    public static final String PROXY = "proxy";
    public static final String TEMPLATE = "template";
    public static final String EMAIL = "email";
    public static final String ARTICLE = "article";
    public static final String RECLASSIFICATION = "reclassification";
    public static final String MODERATION = "moderation";
    public static final String OTHER = "other";

    /**
     * Converts one type name to its code. Null, and any name without a single-code mapping, give
     * Type.UNKNOWN (-2). This includes the group names EMAIL, ARTICLE, RECLASSIFICATION and
     * MODERATION, which only toTypes expands. FOLLOW, UNFOLLOW, PROXY and TEMPLATE also give
     * UNKNOWN here, although Type.toName produces those names.
     */
    public static final int toType(final String type) {
      if (type == null)
        return Type.UNKNOWN;

      if (type.equals(CONTENT)) return Type.CONTENT;
      if (type.equals(ARTICLE_CONTENT)) return Type.ARTICLE_CONTENT;

      if (type.equals(UPDATE)) return Type.UPDATE;
      if (type.equals(SINGLE_RECLASSIFICATION)) return Type.SINGLE_RECLASSIFICATION;
      if (type.equals(MULTI_RECLASSIFICATION)) return Type.MULTI_RECLASSIFICATION;
      if (type.equals(EXCISE)) return Type.EXCISE;
      if (type.equals(EMAIL_RECORD)) return Type.EMAIL_RECORD;

      if (type.equals(EMAIL_CONTENT)) return Type.EMAIL_CONTENT;
      if (type.equals(EMAIL_RECEIVED)) return Type.EMAIL_RECEIVED;

      // "comment" maps to COMMENT_HACK (30), and toName maps that code back to "comment".
      if (type.equals(COMMENT)) return Type.COMMENT_HACK;

      if (type.equals(PUBLISH)) return Type.PUBLISH;
      if (type.equals(UNPUBLISH)) return Type.UNPUBLISH;
      if (type.equals(LOCK)) return Type.LOCK;
      if (type.equals(UNLOCK)) return Type.UNLOCK;
      if (type.equals(HIDE)) return Type.HIDE;
      if (type.equals(SHOW)) return Type.SHOW;

      if (type.equals(STAR)) return Type.STAR;
      if (type.equals(OTHER)) return Type.OTHER;

      return Type.UNKNOWN;
    }

    /**
     * Parses a list of type names into codes. Null input gives null. Unrecognised names are
     * dropped silently, so the result can be empty. Duplicates are kept, except that "moderation"
     * is expanded only once.
     */
    public static final int[] toTypes(final String typelist) {
      if (typelist == null)
        return null;

      final ArrayList<String> types = new ArrayList<String>();
      NativeTypeConversion.string2list(typelist, types);

      int keep = 0;
      final int sz = types.size();
      // Upper bound on codes written. Each group name expands to at most two codes, except
      // moderation, which gives six, but only once. So sz*2 plus 4 extra covers the worst case,
      // with one to spare. For example, 3 names allow 11 slots. If any group expands further, this
      // bound must grow with it, or the writes below overflow the array.
      final int sz2 = sz*2+5;
      final int[] ret = new int[sz2];
      boolean sawModeration = false;
      for (int i = 0; i < sz; i++) {
        final String cur = types.get(i);
        final int type = toType(cur);
        if (type != Type.UNKNOWN) {
          ret[keep++] = type;
        } else if (EMAIL.equals(cur)) {
          ret[keep++] = Type.EMAIL_RECORD;
          ret[keep++] = Type.EMAIL_CONTENT;
        } else if (ARTICLE.equals(cur)) {
          // "article" gives ARTICLE_CONTENT, the same code as "articlecontent".
          ret[keep++] = Type.ARTICLE_CONTENT;
        } else if (RECLASSIFICATION.equals(cur)) {
          ret[keep++] = Type.SINGLE_RECLASSIFICATION;
          ret[keep++] = Type.MULTI_RECLASSIFICATION;
        } else if (MODERATION.equals(cur) && !sawModeration) {
          sawModeration = true;
          ret[keep++] = Type.PUBLISH;
          ret[keep++] = Type.UNPUBLISH;
          ret[keep++] = Type.LOCK;
          ret[keep++] = Type.UNLOCK;
          ret[keep++] = Type.HIDE;
          ret[keep++] = Type.SHOW;
        }
      }

      // Trim to the number of type codes actually written
      if (keep < sz2) {
        final int[] ret2 = new int[keep];
        System.arraycopy(ret, 0, ret2, 0, keep);
        return ret2;
      }

      return ret;
    }
  };

  // Integer entry type codes. They are not contiguous: ARTICLE_CONTENT is 100, the email kinds are
  // 150 and 151, and the negative values are pseudo-types for the wildcard, unknown and other.
  // Existing values should be kept, since the codes are exchanged as plain ints.
  public static class Type {
    public static final int CONTENT = 0;
    public static final int ARTICLE_CONTENT = 100;
    public static final int UPDATE = 1;
    public static final int SINGLE_RECLASSIFICATION = 2;
    public static final int MULTI_RECLASSIFICATION = 3;
    public static final int EXCISE = 4;

    public static final int EMAIL_RECORD = 5;

    public static final int EMAIL_CONTENT = 150;
    public static final int EMAIL_RECEIVED = 151;

    public static final int PUBLISH = 8;
    public static final int UNPUBLISH = 9;
    public static final int LOCK = 10;
    public static final int UNLOCK = 11;
    public static final int HIDE = 12;
    public static final int SHOW = 13;

    public static final int FOLLOW = 14;
    public static final int UNFOLLOW = 15;

    public static final int PROXY = 16;
    public static final int TEMPLATE = 17;

    public static final int COMMENT_HACK = 30;

    public static final int STAR = -1;

    public static final int UNKNOWN = -2;
    public static final int OTHER = -3;

    /**
     * Reverse of TypeName.toType. Codes with no name, including UNKNOWN, give null.
     */
    public static final String toName(final int type) {
      switch (type) {
      case CONTENT : return TypeName.CONTENT;
      case UPDATE : return TypeName.UPDATE;
      case SINGLE_RECLASSIFICATION : return TypeName.SINGLE_RECLASSIFICATION;
      case MULTI_RECLASSIFICATION : return TypeName.MULTI_RECLASSIFICATION;
      case EXCISE : return TypeName.EXCISE;
      case EMAIL_RECORD : return TypeName.EMAIL_RECORD;

      case PUBLISH : return TypeName.PUBLISH;
      case UNPUBLISH : return TypeName.UNPUBLISH;
      case LOCK : return TypeName.LOCK;
      case UNLOCK : return TypeName.UNLOCK;
      case HIDE : return TypeName.HIDE;
      case SHOW : return TypeName.SHOW;

      case FOLLOW: return TypeName.FOLLOW;
      case UNFOLLOW: return TypeName.UNFOLLOW;

      case PROXY : return TypeName.PROXY;
      case TEMPLATE : return TypeName.TEMPLATE;

      case STAR : return TypeName.STAR;
      case OTHER: return TypeName.OTHER;

      case ARTICLE_CONTENT : return TypeName.ARTICLE_CONTENT;

      case EMAIL_CONTENT : return TypeName.EMAIL_CONTENT;
      case EMAIL_RECEIVED : return TypeName.EMAIL_RECEIVED;

      case COMMENT_HACK : return TypeName.COMMENT;

      default : return null;
      }
    }

    /**
     * Only content-like types can be moderated. Action types such as publish, lock,
     * reclassification and excise cannot.
     */
    public static final boolean typeCanBeModerated(final int type) {
      switch (type) {
      case CONTENT : return true;
      case UPDATE : return true;

      case EMAIL_RECORD : return true;
      case EMAIL_CONTENT : return true;

      case TEMPLATE: return true;

      case OTHER: return true;

      case ARTICLE_CONTENT: return true;

      default : return false;
      }
    }

    /**
     * Deny-list, so new codes are editable by default. EXCISE cannot be edited, but it can be
     * erased.
     */
    public static final boolean typeCanBeEdited(final int type) {
      switch (type) {
      case SINGLE_RECLASSIFICATION : return false;
      case MULTI_RECLASSIFICATION : return false;
      case EXCISE : return false;

      case PUBLISH : return false;
      case UNPUBLISH : return false;
      case LOCK : return false;
      case UNLOCK : return false;
      case HIDE :return false;
      case SHOW : return false;

      case FOLLOW: return false;
      case UNFOLLOW: return false;

      case PROXY: return false;

      default : return true;
      }
    }

    /**
     * Same deny-list as typeCanBeEdited except for EXCISE, which is allowed here.
     */
    public static final boolean typeCanBeErased(final int type) {
      switch (type) {
      case SINGLE_RECLASSIFICATION : return false;
      case MULTI_RECLASSIFICATION : return false;

      case PUBLISH : return false;
      case UNPUBLISH : return false;
      case LOCK : return false;
      case UNLOCK : return false;
      case HIDE :return false;
      case SHOW : return false;

      case FOLLOW: return false;
      case UNFOLLOW: return false;

      case PROXY: return false;

      default : return true;
      }
    }

    /**
     * Moving is allowed for exactly the types that can be erased. Changing typeCanBeErased changes
     * this as well.
     */
    public static final boolean typeCanBeMoved(final int type) {
      return typeCanBeErased(type);
    }
  };

}
