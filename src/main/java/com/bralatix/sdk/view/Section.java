package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a section definition from the configuration.
 */
@SDL(tag="section")
public interface Section {

    /**
     * Fixed key rather than display text; meaning is defined where it is read.
     */
    String ENTRY_HAS_SECTIONS_FULL_TEXT = "ThisArticleHasSections";

    int SIZE_SMALL = 1;

    int SIZE_MEDIUM = 2;

    int SIZE_LARGE = 3;

    int WIDTH_SMALL = 1;

    int WIDTH_MEDIUM = 2;

    /**
     * Width steps are 1, 2 and 4, unlike size, which is 1 to 3; code must not assume the two
     * scales match.
     */
    int WIDTH_LARGE = 4;

    // Possible raw values of the showtitle property, as returned by getShowTitle().
    int SHOW_TITLE_UNSPECIFIED = -2;

    int SHOW_TITLE_NEVER = -1;

    int SHOW_TITLE_IF_NOT_EMPTY = 0;

    int SHOW_TITLE_ALWAYS = 1;

    public enum PropertyType {
        FRONTPAGE, NEWSPAGE, USER_PROFILE, DIGEST, ENTRY, SUBSCRIPTION,
        SDL_VARIABLE, PROPERTIES, OTHER;

        public static final PropertyType fromString(String typeName) {
            return fromString(typeName, null);
        }

        public static final PropertyType fromString(String typeName, PropertyType defaultType) {
            // Blank input returns defaultType, which is null in the single-argument overload.
            if (StringUtils.isBlank(typeName)) return defaultType;
            // Lower-cased first, so the aliases match in any case.
            typeName = typeName.toLowerCase();
            switch (typeName) {
                // translate from HTML names to property type name
                case "subscriptions":
                case "user_subscriptions":
                case "user_subscription":
                    return PropertyType.SUBSCRIPTION;
                case "sdlvariable":
                    return PropertyType.SDL_VARIABLE;
                case "dashboard":
                    return PropertyType.NEWSPAGE;
                case "user":
                    return PropertyType.USER_PROFILE;
                case "getproperty":
                    return PropertyType.PROPERTIES;
                default:
                    // Anything else is matched against the constant names, falling back to
                    // defaultType.
                    return ObjectsUtil.enumFromString(PropertyType.class, typeName, defaultType);
            }
        }
    }

    Context getContext();

    String getId();

    /**
     * Gets a unique ID for this {@link Section}, allowing this object to unambiguously identify the section and make it
     * possible to reference directly.
     *
     * @return a uniquely-generated ID for this section object.
     */
    @Beta
    @SDL(ignore=true)
    String getUniqueId();

    /**
     * Gets the 1-based count of this section in its containing view.
     *
     * @return the number representing this section in the containing view, or 0 if the section does not have a containing view.
     */
    @Beta
    @SDL(ignore=true)
    int getNumber();

    boolean getActive();

    /**
     * Gets a URL-safe string representing the section type.
     *
     * @return the type in the form most applicable to be reserialized to a string for use in URL-based referencing
     */
    String getType();

    /**
     * Return a URL for this section.
     * @return URL.
     */
    String getUrl(TractionUrlGenerator urlGenerator);

    String getTitle();

    /**
     * Get the underlying "showTitle" value, without translated meaning at the overloading scope.
     *
     * @return the raw underlying value, exposed for 100% accuracy in knowing the author's intent.
     */
    @SDL(ignore=true)
    int getShowTitle();

    /**
     * Determine whether or not the section should be shown with a title.
     *
     * @param scope the scope in which the current section is being considered; an implementation should retrieve the
     *  current section in order to make its decision.
     * @return whether or not the title should be shown.
     */
    @SDL(tag="showtitle")
    boolean shouldShowTitle(Scope scope);
    
    /**
     * Determines whether or not the title should always be shown, i.e. whether the raw "showTitle" value is
     * {@link #SHOW_TITLE_ALWAYS}.
     * 
     * @return <code>true</code> only if the title is configured to always be shown.
     */
    @SDL(tag="showtitlealways")
    default boolean shouldShowTitleAlways(){
        boolean showWhenPossible;
        // Only SHOW_TITLE_ALWAYS yields true; the unspecified value and any unknown number count
        // as not always.
        switch(this.getShowTitle()){
        case Section.SHOW_TITLE_ALWAYS:
            showWhenPossible = true;
            break;
        case Section.SHOW_TITLE_IF_NOT_EMPTY:
        case Section.SHOW_TITLE_UNSPECIFIED:
        case Section.SHOW_TITLE_NEVER:
        default:
            showWhenPossible = false;
        }
        return showWhenPossible;
    }

    /**
     * Notifies the section that an entry set iteration is beginning.
     */
    @SDL(ignore=true)
    void onBeforeSectionEntries(Scope scope);

    /**
     * Notifies the section that an entry set iteration is ending.
     */
    @SDL(ignore=true)
    void onAfterSectionEntries(Scope scope);

    /**
     * Determines whether or not the iteration of the content of a parent tag outside of a section has a section in
     * scope.
     *
     * @return whether or not any section is in scope at the time of the call.
     */
    @SDL(ignore=true)
    boolean isInSectionEntries(Scope scope);

    String getDescription();

    /**
     * Return a string used for full-text searching any entries in the section (can be used for counts).
     * @return a string used for full-text searching, or null to ignore this setting.
     */
    @SDL(ignore=true)
    String getSearch();

    /* Method for retrieving start and end date using EV and focus range */
    @SDL(ignore=true)
    DateRange getFocusRange(Date ev);

    @SDL(tag="hasfocusrange")
    boolean hasFocusRange();

    /**
     * @return the min number set for this section.
     */
    int getMin();

    /**
     * @return the max number set for this section.
     */
    int getMax();

    /**
     * @return true if duplicates are allowed.
     */
    @SDL(ignore=true)
    boolean getDuplicates();

    /**
     * @return list of exclusive labels
     */
    @SDL(ignore=true)
    String getLabels();

    /**
     * Return the collection key.
     * @return the collection key.
     */
    @SDL(ignore=true)
    String getCollectionKey();

    /**
     * Return the collection.
     * @return the collection, or null if no collection key is set.
     */
    @SDL(ignore=true)
    default CIdCollection getCollection(){
        // A null key short-circuits to null with no journal lookup; an empty key is still looked
        // up.
        String collectionKey = this.getCollectionKey();
        if(null == collectionKey){
            return null;
        }
        return this.getContext().getJournal().getIdCollection(
                collectionKey);
    }

    int getSize();

    int getWidth();

    /**
     * Return the volume attribute for this section. A is all, C is composite.
     * @return the volume attribute.
     */
    char getVolume();

    /**
     * Returns the volume attribute as a string, suitable for legacy methods.
     *
     * @return a string containing the volume attribute for this section.
     */
    @SDL(ignore=true)
    default String getVolumeString(){
        // Gives a one-character string, such as "A" for all.
        return String.valueOf(this.getVolume());
    }

    /**
     * Return the repeat flag for this section.
     * @return the repeat flag for this section.
     */
    @SDL(ignore=true)
    boolean getRepeat();

    /**
     * @return The Traction id for entries referenced in this section.
     */
    @SDL(ignore=true)
    TractionId getTractionId();

    /**
     * @return The project for this section.
     */
    @SDL(ignore=true)
    Project getProject();

    /**
     * @return The project symbols. Can be single or multiple.
     */
    @SDL(ignore=true)
    String getProj();

    /**
     * Return the sort direction for this section.
     * @return the sort direction for the section.
     */
    @SDL(ignore=true)
    int getSort();

    boolean getShowAdd();

    /**
     * @return List of labels (comma separated) that should be included by default when adding to this section.
     */
    @SDL(ignore=true)
    String getLabelsForAdd();

    boolean getRequireConfirmForAdd();

    /**
     * Returns all the traction ids specified in the section definition.
     *
     * @return the traction ids, or null if none were specified
     */
    @SDL(ignore=true)
    TractionId[] getTractionIds();

    /**
     * Return the author ID configured in this section.
     * @return the author ID, or null if none is configured
     */
    @SDL(ignore=true)
    String getAuthorId();

    /**
     * Return the author of this section.
     * @return the author, or null.
     */
    @SDL(ignore=true)
    User getSearchAuthor();

    /**
     * Return the target user of this section.
     *
     * @return the target user, or null.
     */
    @SDL(ignore=true)
    User getSearchTargetUser();

    @SDL(ignore=true)
    boolean showCompleted();

    boolean getShowTitles();

    boolean getShowDetails();

    boolean getShowLabels();

    boolean getShowComments();

    boolean getShowAttachments();

    /**
     * Return the search engine filter.
     *
     * @return the search engine filter, or null.
     */
    @SDL(ignore=true)
    String getSearchEngineFilter();

    /**
     * Return the search engine sort.
     *
     * @return the sort, or null.
     */
    @SDL(ignore=true)
    String getSearchEngineSort();

    @SDL(ignore=true)
    String getDocTypes();

    @SDL(ignore=true)
    String getDocStatuses();

    @SDL(ignore=true)
    String getSearchEngineQueryType();

    /**
     * Return the entry ID for templates.
     *
     * @return the entry ID, or null.
     */
    @SDL(ignore=true)
    TractionId getTemplateId();

    /**
     * Return the entry class to search for.
     * @return the entry class and subclass.
     */
    @SDL(ignore=true)
    EntryClass getEntryClass();

    @SDL(ignore=true)
    PropertyType getPropertyType();

    @SDL(ignore=true)
    boolean canAdd();

    @SDL(ignore=true)
    Project getRequiredProjectForAdd();

    @SDL(ignore=true)
    Project getDefaultProjectForAdd();

    /**
     * Returns the entry type filter for this section.
     *
     * @return a comma-separated list of one or more locale names
     */
    @SDL(ignore=true)
    String getEntryTypeFilterSpecificTypes();

    /**
     * Returns whether or not threads that return no entries should be included.
     * @return whether or not empty-content threads should be included
     */
    @SDL(ignore=true)
    boolean includeEmptyThreads();
    
    @Beta
    @SDL(ignore=true)
    default EntrySet getEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq){
        return null;
    }
    
    @Beta
    @SDL(ignore=true)
    default AttachmentIterator getAttachments(CJournalRequest stickyJreq, CJournalRequest localJreq, FileRequest<Attachment> attachmentsRequest){
        return null;
    }
    
    @Beta
    @SDL(ignore=true)
    default QueryResult<?, ?> getSearchQueryResult(CJournalRequest stickyJreq, CJournalRequest localJreq){
        return null;
    }

}
