package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Date;

/**
 * A general definition of a section, implementation agnostic.
 */
@Beta
public interface SectionDefinition {

    /**
     * Parts whose visibility getShowDocumentPart reports, matching the show-title, details,
     * labels, comments and attachments flags of Section.
     */
    public static enum DocumentDisplayPart {
        TITLE,
        DETAILS,
        LABELS,
        COMMENTS,
        ATTACHMENTS;
    }

    /**
     * Binds this context-free definition to a context; per-request values such as the show-add and
     * author settings take the context here.
     */
    public Section createSection(Context context);

    public String getId();

    /**
     * Gets a unique ID for this {@link SectionDefinition} in the given {@link Context}, allowing this object to
     * unambiguously identify the section and make it possible to reference directly.
     *
     * @param context the context from which the ID is being retrieved.
     * @return a uniquely-generated ID for this section definition object in the passed context.
     */
    public String getUniqueId(Context context);

    /**
     * Gets the 1-based count of this section in its containing view.
     *
     * @return the number representing this section in the containing view, or 0 if the section does not have a containing view.
     */
    public int getNumber();

    public boolean getActive(Context context);

    /**
     * Gets a URL-safe string representing the section type.
     *
     * @return the type in the form most applicable to be reserialized to a string for use in URL-based referencing
     */
    public String getType();

    public String getTitle();

    /**
     * Get the raw "showTitle" value.
     *
     * @return the raw value, exposed for 100% accuracy in knowing the author's intent.
     * @see {@link Section#shouldShowTitle(com.bralatix.sdk.sdl.Scope)}
     */
    public int getShowTitle();

    public String getDescription();

    /**
     * Return a string used for full-text searching any entries in the section (can be used for counts).
     *
     * @param context the context in which the search is requested
     * @return a string used for full-text searching, or null to ignore this setting.
     */
    public String getSearch(Context context);

    public DateRange getFocusRange(Date ev);

    public boolean hasFocusRange();

    /**
     * @return the min number set for this section.
     */
    public int getMin();

    /**
     * @return the max number set for this section.
     */
    public int getMax();

    /**
     * @return true if duplicates are allowed.
     */
    public boolean getDuplicates();

    /**
     * @return list of exclusive labels
     */
    public String getLabels();

    /**
     * @return the collection for this exclusive list
     */
    public String getCollection();

    public int getSize();

    public int getWidth();

    /**
     * Return the volume attribute for this section. A is all, C is composite.
     *
     * @return the volume attribute.
     */
    public char getVolume();

    /**
     * Return the repeat flag for this section.
     *
     * @return the repeat flag for this section.
     */
    public boolean getRepeat();

    /**
     * @return The Traction id for entries referenced in this section.
     */
    public TractionId getEntryId();

    /**
     * @return The project for this section.
     */
    public Project getProject();

    /**
     * @return The project symbols. Can be single or multiple.
     */
    public String getProj();

    /**
     * Return the sort direction for this section.
     *
     * @return the sort direction for the section.
     */
    public int getSort();

    public boolean getShowAdd(Context context);

    /**
     * @return List of labels (comma separated) that should be included by default when adding to this section.
     */
    public String getLabelsForAdd(Context context);

    public boolean getRequireConfirmForAdd(Context context);

    /**
     * Get all the Traction Ids in the definition.
     *
     * @return the IDs specified for this definition.
     */
    public TractionId[] getTractionIds();

    /**
     * Return the author ID configured in this section.
     *
     * @return the author ID, or null if none is configured
     */
    public default String getAuthorId(Context context) {
        User user = this.getSearchAuthor(context);
        // No author means no ID, rather than a default user ID.
        if (user == null) return null;
        // User IDs are ints and are turned into strings; section IDs elsewhere use longs.
        return NativeTypeConversion.intToString(user.getId());
    }

    /**
     * Return the author of this section.
     *
     * @return the author, or null.
     */
    public User getSearchAuthor(Context context);

    /**
     * Return the target user of this section.
     *
     * @return the target user, or null.
     */
    public User getSearchTargetUser(Context context);

    /**
     * Singular here, while Section calls the matching method showCompleted.
     */
    public boolean showComplete();

    /**
     * One method covers all five display flags that Section exposes separately.
     */
    public boolean getShowDocumentPart(DocumentDisplayPart part);

    /**
     * Return the search engine filter to use with all queries from this
     * definition.
     *
     * @param context the context in which the filter is being requested.
     *
     * @return the search engine filter, or null if no filter is in place.
     */
    public String getSearchEngineFilter(Context context);

    /**
     * Return the search engine sort.
     *
     * @return the sort, or null.
     */
    public String getSearchEngineSort();

    public String getDocTypes();

    public String getDocStatuses();

    public String getSearchEngineQueryType();

    /**
     * Return the entry ID for templates.
     *
     * @return the entry ID, or null.
     */
    public TractionId getTemplateId();

    /**
     * Return the entry class to search for.
     *
     * @return the entry class and subclass.
     */
    public EntryClass getEntryClass();

    public Section.PropertyType getPropertyType();

    public boolean canAdd(Context context);

    public Project getRequiredProjectForAdd();

    /**
     * Takes a context while the required project does not, so the default can vary by request.
     */
    public Project getDefaultProjectForAdd(Context context);

    /**
     * Returns the entry type filter for this section.
     *
     * @return a comma-separated list of one or more locale names
     */
    public String getEntryTypeFilterSpecificTypes();

    /**
     * Return the setting for should include empty threads in a trails section
     *
     * @return whether or not empty threads should be included
     */
    public boolean includeEmptyThreads();

}
