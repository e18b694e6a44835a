package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.UrlUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * TractionId provides a single representation for a Traction item identifier which may be one of the following types:
 * <p>
 * <b>ENTRY<b>
 * <li>A Traction entry. Ex: [project:team:1020.1]
 * <li>Entries may be identified with a specific versionid. Ex: [project:team:1020].
 * <b>ITEM NUMBER</b>
 * <li>A sequential number, associated with a top level item within a Traction entry. The number is displayed to users of Traction and may be
 * omitted from the identifier. Ex: [project:team:1020.1.1]
 * <b>ITEM ID</b>
 * <li>An internal Traction identifier associated with an item within a Traction entry.
 * <b>ATTACHMENT</b>
 * <li>A file attachment to a Traction entry. Ex: [project:team:1020.1:1] or [project:team:1020:1].
 * <b>SECTION</b>
 * <li>A named, flowed document section. Contains name and must be actual URL. Ex: [project:team:1020@section_name]
 *
 */
@SDL
public interface TractionId {

    /**
     * The specified id is neither an item number nor item id.
     */
    public static final int NO_ID_SPEC = -1;

    /**
     * TractionId indicates an entry (or an attachment when the attachment type is valid).
     */
    public static final int ENTRY = 0;

    /**
     * TractionId indicates an item numbers.
     */
    public static final int NUMBER = 1;

    /**
     * TractionId indicates an attachment.
     */
    public static final int ATTACHMENT = 2;

    /**
     * TractionId indicates an item ID.
     */
    public static final int ITEM = 3;

    /*
     * Indicates a named section
     */
    public static final int SECTION = 4;

    /** order entryids by their fqid (ascending order). */
    public static final Comparator<TractionId> ORDER_FQID_ASCENDING =
            Comparator.comparing(TractionId::getFqid);

    /** order entryids by their entry number (ascending order). Note, we
     * only compare the entry numbers--generally use this when sorting IDs from
     * the same project. */
    public static Comparator<TractionId> SAME_PROJECT_OLDEST_ENTRY_FIRST =
            Comparator.comparing(TractionId::getEntry);

    /** order entryids by their entry number (descending order). Note, we
     * only compare the entry numbers--generally use this when sorting IDs from
     * the same project. */
    public static Comparator<TractionId> SAME_PROJECT_NEWEST_ENTRY_FIRST =
            SAME_PROJECT_OLDEST_ENTRY_FIRST.reversed();

    /**
     * Returns the single project shared by the ids of the system label names.
     *
     * @param labelNames the label names to inspect
     * @return the common project, or null if there is none or the projects differ
     */
    static Project getOnlyProjectForLabelNameEntryIds(Collection<? extends LabelName> labelNames) {
        // Only system label names contribute ids; the stream is adapted to an Iterable through its
        // iterator method reference, so it can be consumed once, which is all getOnlyProject does.
        return getOnlyProject(labelNames.stream().filter(LabelName::isSystem).map(LabelName::getTractionId)::iterator);
    }

    /**
     * Returns the single project shared by all valid ids; null and invalid ids are skipped.
     *
     * @param ids the ids to inspect
     * @return the common project, or null if there is none or the projects differ
     */
    static Project getOnlyProject(Iterable<? extends TractionId> ids) {
        // Stays null until the first valid id is seen, so an empty input or one holding only null
        // or invalid ids yields null.
        Project onlyProject = null;
        for (TractionId id : ids) {
            if (id != null && id.isValid()) {
                // The first valid id fixes the candidate project; every later valid id must equal
                // it.
                if (onlyProject == null) {
                    onlyProject = id.getProject();
                    continue;
                }
                // A single mismatch ends the search with null; remaining ids are not examined.
                if (!onlyProject.equals(id.getProject())) {
                    return null;
                }
            }
        }
        return onlyProject;
    }

    /**
     * Returns the projects of all valid ids, in iteration order.
     *
     * @param ids the ids to inspect
     * @return a non-null set
     */
    static Set<Project> getProjects(Iterable<? extends TractionId> ids) {
        // LinkedHashSet drops duplicate projects while keeping the order in which each was first
        // seen.
        Set<Project> projects = new LinkedHashSet<>();
        for (TractionId id : ids) {
            if (id != null && id.isValid()) {
                projects.add(id.getProject());
            }
        }
        return projects;
    }

    /**
     * Returns the id if it is valid, otherwise null.
     */
    static <T extends TractionId> T invalidToNull(T id) {
        // Null and invalid ids both become null, so callers need only one check.
        if (id != null && id.isValid()) {
            return id;
        }
        return null;
    }

    /**
     * Is this a valid id?
     *
     * @return true if it's valid
     */
    @SDL(ignore = true)
    public abstract boolean isValid();

    /**
     * Gets the project associated with the id.
     *
     * @return the project
     */
    @SDL(excludePaths = "entry.originalid,item.tractionid.originalid,attachment.tractionid.originalid,reference.tractionid.originalid,reference.targetid.originalid",
           aliases = "entry.tractionid.project:entry.originalid.project")
    public abstract Project getProject();

    /**
     * Gets the integer id of the project.
     *
     * @return
     */
    @SDL(ignore = true)
    public abstract int getProjectId();

    /**
     * Gets the entry number.
     *
     * @return the entry within the project
     */
    public abstract int getEntry();

    /**
     * Gets the item id, item number or attachment id as specified by the id set.
     *
     * @return
     */
    @SDL(excludePaths = "entry,entry.versionid,item.tractionid.originalid,attachment.tractionid.originalid,reference.tractionid.originalid,reference.targetid.originalid")
    public abstract int getId();

    /**
     * Gets the section identifier (request URL) associated with a specified
     * fqid.
     * @return	the section name or null if the ID specifies an unnamed section
     */
    @SDL(includePaths = "section,reference.tractionid,reference.targetid")
    public String getSectionId();

    /**
     * Gets the type of id.
     *
     * @return one of the declared id types
     */
    @SDL(includePaths = "section,reference.tractionid,reference.targetid")
    public abstract int getType();

    /**
     * Gets the fqid underlying this tractionid.
     *
     * @return the fully qualified id value as a long
     */
    public abstract long getFqid();

    /**
     * Gets the dom id, which will contain an items tractionid. Items in
     * entry markup have both an entry dom id and an items dom id.
     *
     * Ex:  entry 65421 has an item with item number 1 and item number 2, where
     * Item number 2 contains a subitem. Item number 2 has item id 96432.
     * In this case, the dom id for the entry will be "t65421", and the dom id
     * for item number 2 will be "t96432".
     * The subitem will have a dom id of "t1024X5"
     *
     * @return the HTML (DOM) identifier for this, may be null
     */
    @SDL(includePaths = "entry.traction,item.tractionid",
           excludePaths = "entry.tractionid.original,item.tractionid.originalid")
    public abstract String getDomId();

    /**
     * Gets the name associated with this id if any.
     *
     * @return the name or null
     */
    public abstract String getName();

    /**
     * Indicates if this tractionid refers to an item (by item id or item number).
     * @return
     */
    @SDL(tag="isitem", includePaths = "reference.tractionid|,reference.targetid|")
    public default boolean isItem() {
    	// Both item ids and item numbers count as items; ENTRY, ATTACHMENT, SECTION and NO_ID_SPEC
    	// do not.
    	switch(getType()) {
    	case ITEM:
    	case NUMBER:
    		return true;
    	
    	default:
    		return false;
    	}
	}

    /**
     * Indicates if this tractionid refers to an item only.
     * @return
     */
    @SDL(tag="isitemid", includePaths = "reference.tractionid|,reference.targetid|")
    public default boolean isItemId() {
    	if (ITEM == getType()) {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Verify this is an attachment.
     *
     * @return true if an attachment
     */
    @SDL(tag="isattachment", includePaths = "reference.tractionid|,reference.targetid|")
    public default boolean isAttachment() {
    	if (ATTACHMENT == getType()) {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * If this tractionid refers to an item, indicates if it refers to an item
     * number (true) or an itemid (false). Will return false if not an item.
     * @return
     */
    @SDL(tag="isitemnumber", includePaths = "reference.tractionid|,reference.targetid|")
    public default boolean isItemNumber() {
    	if (NUMBER == getType()) {
    		return true;
    	}
    	
    	return false;
	}

    /**
     * Are both ids in the same project?
     *
     * @param otherId
     * @return true if the same project
     */
    @SDL(ignore = true)
    public abstract boolean inSameProject(TractionId otherId);

    /**
     * Are both ids the same entry? Note, this differs from a call to equals(), which
     * checks entryid (versionid), the item/attachment number.
     *
     * @param otherId the id you think refers to the same entry
     * @return true if the same entry
     */
    @SDL(ignore = true)
    public default boolean isSameEntry(TractionId otherId) {
        // A null id never matches, rather than throwing.
        if (otherId == null) {
            return false;
        }
        // we're the same entry if the fqid values match--no need to
        // involve the context, since the journal isn't consulted.
        if (getFqid() ==  otherId.getFqid()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the specified otherTractionId refers to a different version
     * of the same entry.
     *
     * @param sdkContext
     * @param otherId
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isVersionOfSameEntry(Context sdkContext, TractionId otherId);

    /**
     * Presuming we found two distinct attachments embedded in a entry version, returns true if they refer to the
     * same attachment (as opposed to two identically named but distinct files).
     *
     * @param sdkContext
     * @param otherId
     * @return
     */
    @SDL(ignore = true)
    public default boolean isSameAttachment(Context sdkContext, TractionId otherId) {
        // Captured before the checks; getId() is called again below, so both reads must agree for
        // the result to be true.
        int itemNumber = getId();

        // Both ids must be attachments; otherId is dereferenced without a null check, so a null
        // otherId throws here.
        if (isAttachment() && otherId.isAttachment()) {
            if (isVersionOfSameEntry(sdkContext, otherId)) {
                // Equal ids in sibling versions mean the same attachment; a negative id, such as
                // NO_ID_SPEC, never matches.
                if (itemNumber == otherId.getId() && getId() >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tracks when two similar entries match tightly or loosely.
     */
    @Beta
    public enum EntryMatchStatus {

        /**
         * Neither entry is identical nor are they the same entry.
         */
        NONE,

        /**
         * Both entries are exactly the same.
         */
        IDENTICAL,

        /**
         * Both entries are the same but belong to a different version.
         */
        DIFFERENT_VERSION;
    }

    /**
     * Return the match status against the specified other entry id.
     * @param context        the context to consult
     * @param otherId        the second id
     * @return if two entries are: identical, a different version, or non-
     * matching.
     */
    @SDL(ignore = true)
    public default EntryMatchStatus getEntryMatchStatus(
            Context context,
            TractionId otherId) {
        // Null compares as NONE instead of throwing.
        if (otherId == null) {
            return EntryMatchStatus.NONE;
        }
        // matching fqids means the ids are identical
        if (getFqid() ==  otherId.getFqid()) {
            return EntryMatchStatus.IDENTICAL;
        }
        else if (isVersionOfSameEntry(context, otherId)) {
            // no match for fq-ids, but versions match
            return EntryMatchStatus.DIFFERENT_VERSION;
        }
        // ok, neither is a match, and even their versions are wrong
        return EntryMatchStatus.NONE;
    }

    /**
     * returns a new tractionId that strips any item information in the tractionId
     *
     * @return
     */
    @SDL(ignore = true)
    public abstract TractionId removeItem();

    /**
     * @see TractionIdBuilder#exists(Context, TractionId)
     */
    @SDL(ignore = true)
    public abstract boolean exists(Context context);

    /**
     * Helper which returns the URL for the specified urlBuilder.
     *
     * @param urlGenerator
     * @return a non-null string
     */
    public abstract String getURL(TractionUrlGenerator urlGenerator);

    /**
     * Convenience method which retrieves the file associated with an attachment.
     *
     * @param sdkContext
     * @return the file for this attachmentid
     * @throws DocumentLoadFailedException 
     * @throws AuthenticationException 
     */
    @SDL(ignore = true)
    public default File getShare(Context sdkContext) throws AuthenticationException, DocumentLoadFailedException {
        // The share URL is built with a null generator and URL-decoded before the journal lookup;
        // for ids that are not attachments getShareURL may be null.
        return sdkContext.getJournal().getFile(UrlUtil.getUrlDecoded(this.getShareURL(null)), sdkContext.getDefaultJournalRequest());
    }

    /**
     * Returns the share URL for this tractionid. This will be null if not an
     * attachmentX tractionid.
     *
     * @return
     */
    @SDL(ignore = true)
    public abstract String getShareURL(TractionUrlGenerator urlGenerator);

    /**
     * Returns a string which tells you what this TractionId represents.
     *
     * @return
     */
    @Override
    public abstract String toString();

    /**
     * Returns a verbose string which tells you what this tractionid represents
     *
     * @param includeProjectId true to include the project in the id
     * @return a string representing this id
     */
    @SDL(ignore = true)
    public abstract String toString(boolean includeProjectId);

    /**
     * Returns an ASCII representation of this TractionId URL. Guaranteed
     * by this class.
     * @return
     */
    @SDL(ignore = true)
    public abstract String toAsciiString();

    /**
     * Returns original item.
     *
     * @return original tractionid
     */
    @SDL (includePaths = "entry.tractionid,attachment.tractionid,attachment.entrytractionid,item.tractionid,reference.tractionid,reference.targetid,pagename.tractionid,pagenameoperation.tractionid",
           excludePaths = "entry.tractionid.original,attachment.tractionid.original,attachment.entrytractionid.original,item.tractionid.original,reference.tractionid.original,reference.targetid.original,pagename.tractionid.original,pagenameoperation.tractionid.original")
    public abstract TractionId getOriginal();

    /**
     * Returns a tractionId which represents the version previous to the specified
     * tractionId. Can only be invoked on historic entries.
     *
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract TractionId getPreviousVersion(Context sdkContext);

    /**
     * Convenience method for acquiring the latest id associated with this TractionId: either a currently
     * published version or currently live item or attachment on a currently live entry.
     *
     * @param sdkContext
     * @return
     */
    @SDL (includePaths = "entry.tractionid,item.tractionid,attachment.tractionid")
    public abstract TractionId getLatest(Context sdkContext);

    /**
     * Return the overall status of this id. returns a listed constant of Status.DRAFT, PUBLISHED or UNPUBLISHED. Applies
     * to both entries and items within entries (embedded items).
     *
     * @param sdkContext
     * @return
     * @see Status
     */
    @SDL (ignore = true)
    public abstract int getStatus(Context sdkContext);

    /**
     * Returns the complete set of statuses associated with this id. This will return an empty
     * set for invalid items. Note, this method may produce two somewhat duplicative entries,
     * as it may return more than one "live" entry.
     * @param sdkContext
     * @return
     */
    public abstract Set<Status> getStatuses(Context sdkContext);

    /**
     * Return true if 1) this tractionid represents a draft or preview entry AND 2) this tractionid represents a draft or preview
     * item within an entry.
     *
     * @param sdkContext
     * @return
     * @see #isPublished(Context)
     */
    @SDL(ignore = true)
    public abstract boolean isDraft(Context sdkContext);

    /**
     * Return true if 1) this tractionid represents a published version of an entry, AND 2) this tractionid represents a published entry
     * @param sdkContext
     * @return
     * @see #isDraft(Context)
     */
    @SDL(ignore = true)
    public abstract boolean isPublished(Context sdkContext);

    /**
     * Return true if this tractionid represents a hidden item. Applies to embedded items only.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isHidden(Context sdkContext);

    /**
     * Calling this method on an item returns true if 1) the entry is visible, AND the item is visible.
     * Calling this on an entry returns true if the entry is visible.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isVisible(Context sdkContext);

    /**
     * Return true if the entry that this tractionid refers to is locked.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isEntryLocked(Context sdkContext);

    /**
     * Return true if the entry that this tractionid refers to is unlocked.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isEntryUnlocked(Context sdkContext);

    /**
     * Returns true if (1) the specified item is an entry and is historic, OR (2) is an item within
     * a previous version of an entry.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isHistoric(Context sdkContext);

    /**
     * Return true if this tractionid represents an entry or item that does *not* belong to an older entry version.  Will return false
     * when your tractionid represents a previous version of an entry.
     * @param sdkContext
     * @return
     */
    @SDL(ignore = true)
    public abstract boolean isCurrent(Context sdkContext);

    /**
     * Gets the current draft entry from the journal.
     * @param sdkContext
     * @return the current draft entry or null
     */
    @SDL(ignore = true)
    public abstract TractionId getCurrentDraftId(Context sdkContext);

    /**
     * Gets the latest published entry from the journal.
     * @param sdkContext
     * @return the latest published entry or null
     */
    @SDL(ignore = true)
    public abstract TractionId getCurrentPublishedId(Context sdkContext);

    /**
     * Returns the label name associated with this id.
     *
     * @return
     */
    @SDL(ignore = true)
    public abstract LabelName getLabelName();

    /**
     * Returns a tractionId referring to the specified item id.
     *
     * @param itemId
     * @return
     */
    @SDL(ignore = true)
    public abstract TractionId getItemId(int itemId);

    /**
     * Returns a tractionId with the specified item number.
     *
     * @param itemNum the item number within the entry
     * @return the larger tractionid or null
     */
    @SDL(ignore = true)
    public abstract TractionId getItemNumber(int itemNum);

    /**
     * Returns a tractionId referring to the specified attachment.
     *
     * @param attachmentNumber the attachment number
     * @return the larger tractionid or null
     */
    @SDL(ignore = true)
    public abstract TractionId getAttachmentId(int attachmentNumber);

    /**
     * If this is a valid content entryid, returns a new/non-null content entryid with the specified section.
     * Otherwise returns null or an invalid entry.
     *
     * @param sectionName not null or blank
     * @return non-null
     */
    @SDL(ignore = true)
    public abstract TractionId getSectionId(String sectionName);

    /**
     * Returns true if this refers to a preview entry version.
     * @return
     */
    @SDL(ignore = true)
    public boolean isPreview();
}
