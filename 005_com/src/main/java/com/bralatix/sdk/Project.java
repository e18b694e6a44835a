package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A project is both a Comparable and an SDL object under the tag "project"; members marked ignore
 * stay out of SDL, and aliases let older entry paths resolve to the same property.
 */
@SDL(tag = "project")
public interface Project extends Comparable<Project>, HasBasicProperties, HasNumericId {
    @Override
    @SDL(ignore = true)
    UUID getUuid();

    @Override
    @SDL(ignore = true)
    boolean isValid();

    @Override
    boolean isActive();

    @Override
    @SDL(aliases="entry.tractionid.project.name:entry.originalid.project.name")
    String getName();

    @Override
    @SDL(aliases="entry.tractionid.project.displayname:entry.originalid.project.displayname")
    String getDisplayName();

    @Override
    @SDL(ignore = true)
    default String getTypeName() {
        return "Project";
    }

    @Override
    @SDL(ignore = true)
    default String getTypeDisplayName() {
        return i18n.core("Project");
    }

    /**
     * @see HasNumericId#getId()
     */
    @Override
    @SDL(aliases="entry.tractionid.project.id:entry.originalid.project.id")
    int getId();

    String getKey();

    @SDL(ignore = true)
    default String getUrl(TractionUrlGenerator urlgen) {
        return urlgen.view("np", this);
    }

    default String getPermalink(TractionUrlGenerator urlgen) {
        return urlgen.permalink(this);
    }
    /**
     * An unknown, empty or null urlType falls back to the plain view URL, because defaultString
     * turns null into an empty string before lowercasing; matching is case-insensitive, so
     * "Permalink" selects the permalink branch.
     */
    default String getUrl(TractionUrlGenerator urlgen, @SDL(argumentFormula = "attribute:type") String urlType) {
        String url;
        switch(StringUtils.defaultString(urlType).toLowerCase()) {
            case "newspage_with_slice":
                // The explicit null third argument asks for the newspage view with a slice, which
                // differs from the two-argument view used by the default branch.
                url = urlgen.view("np", this, null);
                break;
            case "permalink":
                url = getPermalink(urlgen);
                break;
            default:
                url = getUrl(urlgen);
        }
        return url;
    }

    /**
     * Returns true if this project is a moderated project with draft publish enabled, false otherwise.
     * @return true if this project is a moderated project with draft publish enabled, false otherwise.
     */
    @SDL(includePaths = "project,journalrequest.project,entry.tractionid")
    boolean isDraftPublishEnabled();

    /**
     * Returns true if this project is read-only, no changes (edit, label, etc.) are allowed.
     * @return true if this project is read-only, no changes (edit, label, etc.) are allowed.
     */
    @SDL(includePaths = "project,journalrequest.project,entry.tractionid,attachment,file,pagename")
    boolean isReadOnly();

    LabelNameSet getLabels(Context context);

    LabelGroup[] getLabelGroups(Context context);

    /**
     * Scans the label groups in order and returns the first one whose name equals the topic label
     * type's name.
     */
    @SDL(ignore = true)
    default LabelGroup getTopicLabelGroup(Context context) {
        for (LabelGroup group: getLabelGroups(context)) {
            if (LabelType.TOPIC.getName().equals(group.getName())) {
                return group;
            }
        }
        // Reaching here means the project has no topic group; callers get an unchecked exception,
        // never null.
        throw new TractionRuntimeException("No topic label group in " + this + "?");
    }

    ReferenceType[] getReferenceTypes(Context context);

    ReferenceType[] getReferenceTypesForEdit(Context context);

    ProjectSettings getSettings();

    /**
     * Returns the current user's permissions for this project
     */
    @SDL(ignore = true)
    ProjectPermissions getPermissions(Context context);

    /**
     * Returns <code>user</code>'s permissions for this project
     */
    @SDL(ignore = true)
    ProjectPermissions getPermissions(Context context, User user);

    /**
     * A null status asks only whether the project is configured with a members group, while a
     * non-null status asks whether any actual member matches that filter, so the two answers can
     * differ.
     */
    @SDL(tag = "hasmembers", includePaths = "project|,journalrequest.project|")
    default boolean hasMembers(Context context, @SDL(argumentFormula = "attribute:status") ActiveStatusFilter status) {
        if (status == null) {
            // Project has members if it has a Project Members group
            return getSettings().hasMembers(context);
        }
        return getMembers(context).hasAny(status);
    }

    @SDL(includePaths = "project|,journalrequest.project|",
            recurse = false,
            includeSelectTag = false)
    UserSet getMembers(Context context);

    @SDL(includePaths = "project|,journalrequest.project|,entry.tractionid,attachment,file,pagename")
    String getDescription(Context context);

    @SDL(tag = "moderationproject", includePaths = "project|,journalrequest.project|", recurse = false)
    Project getDefaultProjectForComments(Context context);

    @SDL(ignore = true)
    File getShare(Context context) throws AuthenticationException, DocumentLoadFailedException;

    @SDL(ignore = true)
    @Beta
    File getAttachmentsRoot(Context context) throws AuthenticationException, DocumentLoadFailedException;

    @SDL(includePaths = "project,journalrequest.project,entry.tractionid,attachment,file")
    String getShareURL(TractionUrlGenerator urlgen);

    @SDL(includePaths = "project,journalrequest.project,entry.tractionid")
    boolean isFavorite(Context context);

    /* STREAM METHODS */

    public Predicate<Entry> getEntryProjectFilter();

    public Predicate<LabelName> getLabelNameProjectFilter();

    /**
     * Returns the most recent modification date of any entry in the project.
     */
    @SDL(includePaths = "project|,journalrequest.project|,entry.tractionid.project|")
    @Beta
    default Date getLastModificationDate(Context context) {
        // The context is required up front because both the search-engine lookup and the journal
        // fallback depend on it.
        Objects.requireNonNull(context);
        SearchEngine<?, ?> engine = context.getUser().getUserPreferences(context).getSearchEngine();
        // Try external search engine
        if (engine != null) {
            // A failed external search is logged and not rethrown, so the result then comes from
            // the journal instead; when no engine is configured the journal is used directly.
            try {
                return engine.getLastDocumentDate(context, this);
            } catch (SearchFailedException e) {
                Debug.logWarning(e, "Failed to retrieve last modified document from " + engine);
            }
        }
        // Fallback- try the journal
        return context.getJournal().getLastEntryDate(context, this);
    }

    /**
     * Returns information about the project's current usage (total entries, last update date) for use on the manage projects page.
     * @return information about the project's current usage (total entries, last update date) for use on the manage projects page
     */
    @SDL(ignore = true)
    @Beta
    ProjectUsage getUsageForReport(Context context) throws AuthenticationException;

    @SDL(includePaths = "project,journalrequest.project,entry.tractionid,attachment")
    default String getRapidSelectorFormat() {
        return "::" + getName();
    }

    @SDL(tag = "hasroots", includePaths = "project|,journalrequest.project|")
    default boolean hasRoots() {
        return getSettings().hasRoots();
    }

    /**
     * Roots are resolved through the journal only when at least one root id is configured;
     * otherwise an empty set is returned without a journal call.
     */
    @SDL(recurse = false, includePaths = "project|,journalrequest.project|")
    default EntrySet getRoots(CJournalRequest jrequest) {
        Context context = jrequest.getContext();
        TractionId[] roots = getSettings().getRoots(context);
        return roots.length > 0 ? SimpleEntrySet.createInstance(jrequest, context.getJournal().getEntries(roots, jrequest))
                : SimpleEntrySet.createEmptyInstance(jrequest);
    }

    /**
     * The home entry id is read from settings with Long.MIN_VALUE as the default when the property
     * is absent.
     */
    @SDL(recurse = false, includePaths = "project|,journalrequest.project|")
    default Entry getHomeEntry(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        Context context = jrequest.getContext();
        TractionId id = context.getSdkFactory().createTractionId(context, getSettings().getLongProperty(ProjectSettings.ATTR_PROJECT_HOME_ENTRY_FQID, Long.MIN_VALUE));
        // If the stored id is missing or invalid, the home entry becomes entry 1 of this project.
        if (!id.isValid()) {
            // Use main series
            id = context.getSdkFactory().createTractionId(this, 1);
        }
        return context.getJournal().getEntry(id, jrequest);
    }

}
