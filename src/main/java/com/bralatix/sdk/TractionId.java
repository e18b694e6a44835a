package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.SequencedCollection;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Traction ID.
 */
@SDL
public interface TractionId {

  /**
   * Type codes returned by getType(); isEntry, isItem, isItemId, isAttachment and isItemNumber
   * test against these values.
   */
  public static final int ENTRY = 0;
  public static final int NUMBER = 1;
  public static final int ATTACHMENT = 2;
  public static final int ITEM = 3;
  public static final int SECTION = 4;

  public static final int NO_ID_SPEC = -1;

  /**
   * Orders by FQID; since equal FQIDs mean the same entry, this groups IDs of the same entry
   * together.
   */
  public static final Comparator<TractionId> ORDER_FQID_ASCENDING = Comparator.comparing(TractionId::getFqid);

  public static final Comparator<TractionId> ENTRY_ASCENDING = Comparator.comparing(TractionId::getEntry);
  public static final Comparator<TractionId> ENTRY_DESCENDING = ENTRY_ASCENDING.reversed();

  public static final Comparator<TractionId> ID_TYPE_ORDER = Comparator.comparing(TractionId::getType);
  public static final Comparator<TractionId> ID_ITEMID_ORDER = Comparator.comparing(TractionId::getId);

  /**
   * Project names compare case-insensitively, and ties within a project fall back to entry number
   * ascending.
   */
  public static final Comparator<TractionId> PROJECT_NAME_ASCENDING_ENTRY_ASCENDING
          = Comparator.comparing(TractionId::getProject, Project.NAME_CASE_INSENSITIVE_ORDER).thenComparing(TractionId.ENTRY_ASCENDING);

  /**
   * Same project ordering as above, but entries within one project run from highest to lowest
   * number.
   */
  public static final Comparator<TractionId> PROJECT_NAME_ASCENDING_ENTRY_DESCENDING
          = Comparator.comparing(TractionId::getProject, Project.NAME_CASE_INSENSITIVE_ORDER).thenComparing(TractionId.ENTRY_DESCENDING);

  /**
   * Renders Traction IDs, using only the entry number when the project is the same as that of the
   * previous ID.
   */
  public final static class CompressedRenderedIds implements Iterator<String> {

    private final Iterator<? extends TractionId> iter;
    /**
     * Starts as null, so the first ID always renders with its full name; updated after every
     * element.
     */
    private // not final
    Project lastProject;

    public CompressedRenderedIds(Iterable<? extends TractionId> entryIds) {
      this.iter = entryIds.iterator();
    }

    @Override
    public final boolean hasNext() {
      return iter.hasNext();
    }

    @Override
    public final String next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      TractionId id = iter.next();
      Project project = id.getProject();
      final String str;
      // Called on the ID's project, so an ID whose getProject returns null fails here with a
      // NullPointerException instead of rendering.
      if (project.equals(lastProject)) {
        str = NativeTypeConversion.intToString(id.getEntry());
      } else {
        str = id.getName();
      }
      // Updated on every element, including those already in the same project, so the comparison
      // is always against the directly preceding ID.
      lastProject = project;
      return str;
    }
  }

  /**
   * Writes the IDs as one comma-separated spec; a single ID is written by name without building a
   * joiner, and an empty collection writes nothing.
   */
  public static void printCompressedTractionIdsSpec(
          Appendable out,
          SequencedCollection<? extends TractionId> entryIds
  ) throws IOException {
    switch (CollectionsUtil.size(entryIds)) {
      case 0:
        break;
      case 1:
        out.append(entryIds.getFirst().getName());
        break;
      default:
        // The iterator is joined with a null-skipping joiner, so any null strings produced by
        // getName are left out rather than written as text.
        StringUtil.getNullSkippingJoiner(',').appendTo(out, new CompressedRenderedIds(entryIds));
    }
  }

  /**
   * StringBuilder counterpart of printCompressedTractionIdsSpec with the same rules, and no
   * IOException since appending to a StringBuilder cannot fail.
   */
  public static void appendCompressedTractionIdsSpec(
          StringBuilder buff,
          SequencedCollection<? extends TractionId> entryIds
  ) {
    switch (CollectionsUtil.size(entryIds)) {
      case 0:
        break;
      case 1:
        buff.append(entryIds.getFirst().getName());
        break;
      default:
        StringUtil.getNullSkippingJoiner(',').appendTo(buff, new CompressedRenderedIds(entryIds));
    }
  }

  /**
   * Gets the only project of the Traction IDs of the system label names.
   *
   * @param labelNames Label names to find name Traction IDs in
   * @return The project all those Traction IDs are in, or null if there are none or they are in
   * several projects.
   */
  public static Project getOnlyProjectForLabelNameEntryIds(
          Collection<? extends LabelName> labelNames
  ) {
    // Only system label names take part; the stream is handed over as an Iterable through its
    // iterator, so it can be walked only once.
    return getOnlyProject(labelNames.stream()
            .filter(LabelName::isSystem)
            .map(LabelName::getTractionId)::iterator);
  }

  /**
   * Gets the only Project for the IDs, if all the projects are the same, or returns null.
   *
   * @param ids Traction IDs which may be null, invalid, or may include multiple projects
   * (but that's OK)
   * @return If all valid Traction IDs are in the same project, that project, or null
   */
  public static Project getOnlyProject(
          Iterable<? extends TractionId> ids
  ) {
    Project onlyProject = null;
    for (TractionId id : ids) {
      // Null and invalid IDs are skipped rather than counted, so an input holding nothing but
      // invalid IDs yields null.
      if (null == id || !id.isValid()) {
        continue;
      }
      if (null == onlyProject) {
        onlyProject = id.getProject();
      } else if (!onlyProject.equals(id.getProject())) {
        // Returns as soon as a second distinct project appears, without looking at the remaining
        // IDs.
        return null;
      }
    }
    return onlyProject;
  }

  /**
   * Keeps the projects in the order they are first seen, with duplicates removed; a null or empty
   * input gives an empty set.
   */
  public static SequencedSet<Project> getProjects(Collection<? extends TractionId> ids) {
    if (null == ids) {
      return SequencedSetUtil.emptySequencedSet();
    }
    return ids.stream()
            .filter(Objects::nonNull)
            .filter(TractionId::isValid)
            .map(TractionId::getProject)
            .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Account for the fact that invalid TractionIds should be treated as null.
   *
   * @param id A Traction ID which may be validly set to null, or may be a invalid IDs which should
   * be treated as null.
   * @return A valid Traction ID or null.
   */
  public static <T extends TractionId> T invalidToNull(T id) {
    if (null != id && id.isValid()) {
      return id;
    } else {
      return null;
    }
  }

  /**
   * @return {@code true} if this TractionID is valid.
   */
  @SDL(ignore = true)
  public boolean isValid();

  /**
   * Ensure that this TractionID is valid.
   * <p>
   * This can never be called for a null id!
   */
  @SDL(ignore = true)
  public default void checkValidX() {
    // Called on the instance itself, so a null reference fails with NullPointerException before
    // this check is ever reached.
    if (!isValid()) {
      throw new MessageException("Invalid Traction ID.");
    }
  }

  /**
   * Retrieve the Project of this Traction ID.
   *
   * @return The Project for this Traction ID.
   * @see #getEntry()
   */
  @SDL(excludePaths = "entry.originalid,item.tractionid.originalid,attachment.tractionid.originalid,reference.tractionid.originalid,reference.targetid.originalid", aliases = "entry.tractionid.project:entry.originalid.project")
  public Project getProject();

  /**
   * @return The Project ID for this Traction ID.
   */
  @SDL(ignore = true)
  public int getProjectId();

  /**
   * Retrieves the Entry number for this Traction ID.
   *
   * @return The entry number.
   */
  public int getEntry();

  /**
   * @return the ID of the thing.
   */
  @SDL(excludePaths = "entry,entry.versionid,item.tractionid.originalid,attachment.tractionid.originalid,reference.tractionid.originalid,reference.targetid.originalid")
  public int getId();

  @SDL(includePaths = "section,reference.tractionid,reference.targetid")
  public String getSectionId();

  @SDL(includePaths = "section,reference.tractionid,reference.targetid")
  public int getType();

  /**
   * Retrieves the traction ID formatted as a fully qualified ID (FQID).
   * <p>
   * Two Traction IDs are for the same entry when their FQIDs are equal, so this can provide an
   * efficient <em>key</em> for maps.
   * </p>
   *
   * @return The full qualified entry number.
   */
  public long getFqid();

  /**
   * A unique ID for the thing.
   */
  @SDL(includePaths = "entry.traction,item.tractionid", excludePaths = "entry.tractionid.original,item.tractionid.originalid")
  public String getDomId();

  /**
   * @return the full string for this ID
   */
  public String getName();

  @SDL(ignore = true)
  public default boolean isEntry() {
    return getType() == ENTRY;
  }

  /**
   * Retrieve whether this Traction ID refers to an item, either by number or by item ID.
   *
   * @return Whether this traction ID refers to a number item or an item ID.
   * @see #isItemId()
   * @see #isItemNumber()
   */
  @SDL(tag = "isitem", includePaths = "reference.tractionid|,reference.targetid|")
  public default boolean isItem() {
    return switch (getType()) {
      case NUMBER, ITEM -> true;
      default -> false;
    };
  }

  /**
   * Retrieve whether this Traction ID is an 'item ID' item.
   *
   * @return Whether this traction ID is an 'item ID' item.
   * @see #isItem()
   * @see #isItemNumber()
   * @see #isAttachment()
   */
  @SDL(tag = "isitemid", includePaths = "reference.tractionid|,reference.targetid|")
  public default boolean isItemId() {
    return ITEM == getType();
  }

  /**
   * Retrieve whether this Traction ID is for an attachment.
   *
   * @return Whether this Traction ID is for an attachment.
   * @see #isItem()
   * @see #isItemId()
   */
  @SDL(tag = "isattachment", includePaths = "reference.tractionid|,reference.targetid|")
  public default boolean isAttachment() {
    return ATTACHMENT == getType();
  }

  /**
   * Retrieve whether this Traction ID is for an item's number.
   *
   * @return Whether this Traction ID is for an item's number.
   * @see #isItem()
   * @see #isItemId()
   */
  @SDL(tag = "isitemnumber", includePaths = "reference.tractionid|,reference.targetid|")
  public default boolean isItemNumber() {
    return NUMBER == getType();
  }

  /**
   * Retrieve whether the Traction IDs are for the same project.
   *
   * @return {@code true} if both are from the same project.
   * @see #isValid()
   * @see #getProjectId()
   */
  @SDL(ignore = true)
  public boolean inSameProject(TractionId that);

  /**
   * @return {@code true} if both Traction IDs have the same FQID.
   * @see #isVersionOfSameEntry
   */
  @SDL(ignore = true)
  public default boolean isSameEntry(TractionId that) {
    // A null argument is simply not the same entry, never an error.
    if (that == null) {
      return false;
    } // easy case
    return getFqid() == that.getFqid();
  }

  /**
   * Determine whether both Traction ID are versions of the same entry, considering versioning.
   *
   * @param context The context for this call.
   * @param that The Traction ID to compare with this ID for a version match.
   * @return Whether the two Traction IDs are versions of the same entry.
   */
  @SDL(ignore = true)
  public boolean isVersionOfSameEntry(Context context, TractionId that);

  /**
   * Whether both IDs have the same type and ID and are versions of the same entry.
   *
   * @param candidate Another TractionId
   * @return True if the two are the same object in versions of the same entry.
   */
  @SDL(ignore = true)
  public default boolean isSameObjectInVersionOfSameEntry(Context context, TractionId candidate) {
    if (null == candidate) {
      return false;
    } else if (getType() != candidate.getType() || getId() != candidate.getId()) {
      return false;
    } else {
      return isVersionOfSameEntry(context, candidate);
    }
  }

  /**
   * Both IDs match if they are attachments in versions of the same entry with the same,
   * non-negative ID.
   *
   * @param candidate Another TractionId
   * @return True if both are the same attachment.
   */
  @SDL(ignore = true)
  public default boolean isSameAttachment(Context context, TractionId candidate) {
    if (null == candidate) {
      return false;
    } else if (this.isAttachment()
            && candidate.isAttachment()
            && this.isVersionOfSameEntry(context, candidate)) {
      int itemId = getId();
      // Negative IDs never match, even when both sides carry the same value.
      return (itemId == candidate.getId()) && itemId >= 0;
    } else {
      return false;
    }
  }

  @Beta
  public enum EntryMatchStatus {
    /**
     * The IDs are not for the same entry.
     */
    NONE,
    /**
     * Both IDs are for the identical entry version.
     */
    IDENTICAL,
    /**
     * The IDs are different versions of the same entry.
     */
    DIFFERENT_VERSION,;
  }
  
  @SDL(ignore=true)
  public default EntryMatchStatus getEntryMatchStatus(Context context, TractionId thatId) {
    if (null == thatId) {
      return EntryMatchStatus.NONE;
    } else if (this.getFqid() == thatId.getFqid()) {
      return EntryMatchStatus.IDENTICAL;
    } else if (this.isVersionOfSameEntry(context, thatId)) {
      return EntryMatchStatus.DIFFERENT_VERSION;
    } else {
      return EntryMatchStatus.NONE;
    }
  }

  @SDL(ignore = true)
  public TractionId removeItem();

  @SDL(ignore = true)
  public boolean exists(Context context);

  /**
   * Retrieve the view URL for this ID.
   *
   * @param gen The URL generator.
   * @return The view URL.
   */
  public String getURL(TractionUrlGenerator gen);

  /**
   * Loads the shared file for this ID from the journal.
   */
  @SDL(ignore = true)
  public default File getShare(Context context) throws AuthenticationException, DocumentLoadFailedException {
    // The share URL is built with a null generator and then URL-decoded before it is used as the
    // journal file path.
    return context.getJournal().getFile(UrlUtil.getUrlDecoded(getShareURL(null)), context.getDefaultJournalRequest());
  }

  /**
   * Retrieve the share URL for this ID, that can be used directly from the Journal API to load the
   * rendered content.
   *
   * @param gen The URL generator.
   * @return The URL for the share endpoint.
   */
  @SDL(ignore = true)
  public String getShareURL(TractionUrlGenerator gen);

  /**
   * @see #toString(boolean)
   */
  @Override
  public String toString();

  /**
   * Variant for {@link #toString()}.
   *
   * @param full Whether to show the full ID.
   * @see #toString()
   */
  @SDL(ignore = true)
  public String toString(boolean full);

  /**
   * This string is suitable for URLs or otherwise transmitting to external systems.
   *
   * @return ASCII-only identifier for this {@link TractionId}.
   */
  @SDL(ignore = true)
  public String toAsciiString();

  /**
   * Retrieve the original Traction ID for this ID.
   *
   * @see #getCurrentDraftId(Context)
   * @see #getCurrentPublishedId(Context)
   */
  @SDL(
          includePaths = "entry.tractionid,attachment.tractionid,attachment.entrytractionid,item.tractionid,reference.tractionid,reference.targetid,pagename.tractionid,pagenameoperation.tractionid",
          excludePaths = "entry.tractionid.original,attachment.tractionid.original,attachment.entrytractionid.original,item.tractionid.original,reference.tractionid.original,reference.targetid.original,pagename.tractionid.original,pagenameoperation.tractionid.original")
  public TractionId getOriginal();

  /**
   * Retrieves the previous version of this Traction ID.
   *
   * @param context The current context.
   * @return The previous version of this Traction ID.
   * @see #isHistoric(Context)
   * @see #getCurrentPublishedId(Context)
   * @see #getLatest(Context)
   */
  @SDL(ignore = true)
  public TractionId getPreviousVersion(Context context);

  /**
   * Retrieves a Traction ID for the <em>latest</em> version of the current entry.
   *
   * @param context The current context.
   * @return The latest version of this Traction ID.
   * @see #getCurrentPublishedId(Context)
   * @see #isPublished(Context)
   */
  @SDL(includePaths = "entry.tractionid,item.tractionid,attachment.tractionid")
  public TractionId getLatest(Context context);

  /**
   * Retrieves the <em>current</em> status of the entry that this Traction ID references.
   *
   * @param context The current context
   * @return The status of the entry portion of this Traction ID.
   * @see #getStatuses(Context)
   */
  @SDL(ignore = true)
  public int getStatus(Context context);

  public Set<Status> getStatuses(Context context);

  /**
   * Check if the Traction ID refers to an entry version that is a draft.
   *
   * @param context The current context.
   * @return true if this Traction ID refers to a Draft version of an entry
   * @see #getCurrentDraftId(Context)
   * @see #isHistoric(Context)
   */
  @SDL(ignore = true)
  public boolean isDraft(Context context);

  /**
   * Check if the Traction ID refers to a published entry version.
   *
   * @param context The current context.
   * @see #isDraft(Context)
   * @see #isHistoric(Context)
   * @see #isPreview()
   * @see #getCurrentPublishedId(Context)
   */
  @SDL(ignore = true)
  public boolean isPublished(Context context);

  /**
   * Checks if the entry for this Traction ID is hidden.
   *
   * @param context The current context.
   * @see #isEntryLocked
   * @see #isEntryUnlocked
   * @see #isVisible
   * @see #isDraft(Context)
   */
  @SDL(ignore = true)
  public boolean isHidden(Context context);

  /**
   * Checks if the entry for this Traction ID is visible.
   *
   * @param context The current context.
   * @see #isHistoric(Context)
   * @see #isHidden(Context)
   */
  @SDL(ignore = true)
  public boolean isVisible(Context context);

  /**
   * Checks if the entry for this Traction ID is locked.
   *
   * @param context The current context.
   * @see #isEntryUnlocked
   * @see #isVisible
   */
  @SDL(ignore = true)
  public boolean isEntryLocked(Context context);

  /**
   * Checks if the entry for this Traction ID is unlocked.
   *
   * @param context The current context.
   * @see #isEntryLocked
   * @see #isVisible
   */
  @SDL(ignore = true)
  public boolean isEntryUnlocked(Context context);

  /**
   * Check if the Traction ID refers to an entry version that has been superseded by a newer
   * version.
   *
   * @param context The current context.
   * @see #isCurrent
   * @see #isHidden
   * @see #isVisible
   * @see #getCurrentDraftId(Context)
   * @see #isPublished(Context)
   */
  @SDL(ignore = true)
  public boolean isHistoric(Context context);

  /**
   * Determine whether this Traction ID is a <em>current</em> Traction ID.
   *
   * @param context The current context.
   * @see #isHistoric(Context)
   * @see #getCurrentDraftId(Context)
   * @see #getCurrentPublishedId(Context)
   */
  @SDL(ignore = true)
  public boolean isCurrent(Context context);

  /**
   * Retrieve the Traction ID of the current draft.
   *
   * @param context The current context.
   * @return The Traction ID of the current draft for this Traction ID.
   */
  @SDL(ignore = true)
  public TractionId getCurrentDraftId(Context context);

  /**
   * Retrieves a Traction ID for the <em>current</em> published version of the entry.
   *
   * @param context The current context.
   * @see #isItem()
   * @see #isCurrent(Context)
   * @see #getCurrentDraftId(Context)
   * @see #getPreviousVersion(Context)
   * @see #isHistoric(Context)
   */
  @SDL(ignore = true)
  public TractionId getCurrentPublishedId(Context context);

  /**
   * Retrieve the LabelName that this Traction ID represents.
   *
   * @see #isValid()
   * @see #getProject()
   * @see #getOriginal()
   */
  @SDL(ignore = true)
  public LabelName getLabelName();

  /**
   * Create an item ID for the item whose item ID matches the value supplied.
   *
   * @see #getItemNumber(int)
   */
  @SDL(ignore = true)
  public TractionId getItemId(int id);

  /**
   * @see #getItemId(int)
   */
  @SDL(ignore = true)
  public TractionId getItemNumber(int number);

  /**
   * @see #isAttachment()
   */
  @SDL(ignore = true)
  public TractionId getAttachmentId(int id);

  @SDL(ignore = true)
  public TractionId getSectionId(String sectionId);

  /**
   * @return True if this is a preview Traction ID.
   * @see #getFqid()
   */
  @SDL(ignore = true)
  public boolean isPreview();

}
