package com.bralatix.sdk.view;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Date;
import java.util.Objects;

/**
 * The simple or "default" implementation for {@link Section}.
 * It also offers a static helper method for finding {@link Section}
 * instances.
 */
public class SimpleSection implements Section {
    
    /**
     * Scope variable marking that section entries are in progress. A per-section variant adds the
     * unique id as a suffix.
     */
    public static final String VAR_IN_SECTION_ENTRIES = "__in_section_entries";
    
    private final Context context;
    private final SectionDefinition definition;
    
    /**
     * Helper method to find a configured {@link Section} in a collection of
     * sections. The search logic performs a case insensitive search on the
     * following fields and in the order specified:
     * 
     * <ol>
     *   <li>Compares specified selector against the section's id, e.g. "todo"
     *       or "customer_by_date", e.g. <code>{@link Section#getId()}</code>.</li>
     *   <li>Compares the selector (with any enclosing double quotes removed) against
     *       the title <code>"Todo List"</code> or <code>"Customer by Date"</code>,
     *       e.g. <code>{@link Section#getTitle()}</code>.</li>
     *   <li>Converts the selector to a one based index into the {@link Iterable}.
     *       The index must be greater than zero.</li>
     * </ol>
     * 
     * If any of the above matches, the {@link Section} is returned.
     * 
     * <p>Note if the specified iterable is null, or the section selector
     * value does not resolve to a Section, then null is returned.</p>
     * 
     * @param sectionSelectorFragment  The specified selection, see {@link NativeTypeConversion#string2int(String, int)}
     *        for details on format of textual numeric selections.
     * @param sectionIterator  The sections to search for the specified section.
     * @return the resolved section or null.
     */
    public static final Section findSection(String sectionSelectorFragment, Iterable<? extends Section> sectionIterator) {
        // A null selector or a null collection finds nothing.
        if (sectionIterator == null || sectionSelectorFragment == null) {
            return null;
        }
        sectionSelectorFragment = sectionSelectorFragment.trim();
        // Note run all id or title matches first before checking any number conversion.
        for (Section section : sectionIterator) {
            if (sectionSelectorFragment.equalsIgnoreCase(section.getId())) {
                return section;
            }
        }
        // Quotes are stripped only for the title pass. The id pass has already compared the
        // selector with the quotes in place.
        if (StringUtil.isDoubleQuoted(sectionSelectorFragment)) {
            // Extract the title value out of double quotes, e.g. "abc def" => abc def.
            sectionSelectorFragment = StringUtil.extractQuotation(sectionSelectorFragment);
        }
        for (Section section : sectionIterator) {
            if (sectionSelectorFragment.equalsIgnoreCase(section.getTitle())) {
                return section;
            }
        }
        // Check for a one based index. Only greater than zero is allowed.
        int sectionIndexSelector = NativeTypeConversion.string2int(sectionSelectorFragment, -1);
        if (sectionIndexSelector > 0) {
            sectionIndexSelector--; // make zero based.
            try {
                // Iterables.get walks the iterable again. An index past the end throws, which the
                // catch below turns into null.
                return Iterables.get(sectionIterator, sectionIndexSelector);
            } catch (RuntimeException exception) {
                // An index out of range (or an iteration failure) resolves to no section.
                Debug.logWarning(Debug.sdk, exception, "Failed to resolve section at index " + sectionIndexSelector);
                return null;
            }
        }
        return null;
    }
    
    /** Constructs the simple section implementation. */
    public SimpleSection(Context context, SectionDefinition definition) {
        this.context = context;
        this.definition = definition;
    }
    
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == this) {
            // Equal if same reference.
            return true;
        }
        if (!(otherObject instanceof SimpleSection)) {
            return false;
        }
        // equality is based on the definition only
        if (this.definition.equals(((SimpleSection) otherObject).definition)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Just base the value on the definition.
        return Objects.hash(definition);
    }
    
    /**
     * A quick way to inspect and print a section, like "Section Title". 
     */
    @Override
    public String toString() {
        // Can return null if the definition has no title.
        return getTitle();
    }
    
    /**
     * Returns the {@link Context} supplied to the constructor.
     */
    @Override
    final public Context getContext() {
        return context;
    }
    
    /**
     * Returns the id of this section.
     */
    @Override
    public String getId() {
        return definition.getId();
    }
    
    /**
     * Returns the unique id for this section.
     */
    @Override
    public String getUniqueId() {
        // The unique id also names the per-section scope variable, so it must be stable for as
        // long as the scope is used.
        return definition.getUniqueId(context);
    }
    
    /** Returns the position/display number of the section. */
    @Override
    public int getNumber() {
        return definition.getNumber();
    }
    
    /** Resolves whether the section is active. */
    @Override
    public boolean getActive() {
        return definition.getActive(context);
    }

    @Override
    public String getUrl(TractionUrlGenerator urlgen) {
        return urlgen.section(getTractionId(), this);
    }

    /**
     * Returns the id of the section's entry extended with the section title, or null if there is no entry id.
     */
    @Override
    public TractionId getTractionId() {
        TractionId entryId = definition.getEntryId();
        // Without an entry id the section has no id at all, and the URL built from it gets null as
        // its id.
        if (entryId == null) {
            return null;
        } else {
            // Extend the id with the section title.
            return entryId.getSectionId(this.getTitle());
        }
    }

    @Override
    public String getTitle() {
        return definition.getTitle();
    }

    @Override
    public int getShowTitle() {
        return definition.getShowTitle();
    }

    /**
     * A somewhat 'interpreted' version of {link Section#getShowTitle()} which may change depending on the inside/
     * outside section position.
     */
    @Override
    public boolean shouldShowTitle(Scope scope) {
        // The show-title setting is read as a tri-state: -1 never shows, 1 always shows, and any
        // other value shows outside section entries or on a loop's first iteration.
        if (isInSectionEntries(scope)) {
            if (scope.getLoopState().isNone()) {
                // Inside section entries but not in a loop: only show the title if it's set to 1.
                return (getShowTitle() == 1);
            }
            // Only the first iteration shows the title.
            if (scope.getLoopState().isFirst()) {
                // Inside a loop, only the first iteration can show the title, which avoids
                // repeating it on every entry.
                return getShowTitle() != -1;
            } else {
                return false;
            }
        }
        // Not inside section entries - return if we should show the title
        return getShowTitle() != -1;
    }

    /** Returns <code>true</code> if we are within section entries for this section. */
    @Override
    public boolean isInSectionEntries(Scope scope) {
        if (scope == null) {
            return false;
        }
        // Reads the per-section variable, so an enclosing section's flag does not count for a
        // nested one.
        return SimpleProperties.loadBoolean(scope, getIsInSectionEntriesVariableName(), false);
    }
    
    /**
     * Tags the specified scope to track that we're in section entries.
     */
    @Override
    public void onBeforeSectionEntries(Scope scope) {
        // For use in general cases we tag within this scope common property.
        SimpleProperties.saveBoolean(scope, VAR_IN_SECTION_ENTRIES, true);
        // For the nested inner entry template use case were we need to know our depth tag it uniquely as well.
        SimpleProperties.saveBoolean(scope, getIsInSectionEntriesVariableName(), true);
    }
    
    /**
     * Does nothing at the moment.
     */
    @Override
    public void onAfterSectionEntries(Scope scope) {
    }
    
    @Override
    public String getDescription() {
        return definition.getDescription();
    }

    @Override
    public String getSearch() {
        return definition.getSearch(context);
    }

    @Override
    public DateRange getFocusRange(Date now) {
        // A null time falls back to the context's current date, which is looked up only when it is
        // needed.
        return definition.getFocusRange(ObjectsUtil.defaultIfNull(now, context::getTodaysDate));
    }
    
    @Override
    public boolean hasFocusRange() {
        return definition.hasFocusRange();
    }

    @Override
    public int getMin() {
        return definition.getMin();
    }

    @Override
    public int getMax() {
        return definition.getMax();
    }

    @Override
    public boolean getDuplicates() {
        return definition.getDuplicates();
    }

    @Override
    public String getLabels() {
        return definition.getLabels();
    }
    
    @Override
    public String getCollectionKey() {
        return definition.getCollection();
    }

    @Override
    public int getSize() {
        return definition.getSize();
    }

    @Override
    public int getWidth() {
        return definition.getWidth();
    }

    @Override
    public char getVolume() {
        return definition.getVolume();
    }

    @Override
    public boolean getRepeat() {
        return definition.getRepeat();
    }

    @Override
    public Project getProject() {
        return definition.getProject();
    }

    @Override
    public String getProj() {
        return definition.getProj();
    }

    @Override
    public int getSort() {
        return definition.getSort();
    }

    @Override
    public boolean getShowAdd() {
        return definition.getShowAdd(context);
    }

    @Override
    public String getLabelsForAdd() {
        return definition.getLabelsForAdd(context);
    }

    @Override
    public boolean getRequireConfirmForAdd() {
        return definition.getRequireConfirmForAdd(context);
    }

    @Override
    public TractionId[] getTractionIds() {
        return definition.getTractionIds().toArray(new TractionId[0]);
    }

    @Override
    public String getAuthorId() {
        return definition.getAuthorId(context);
    }

    @Override
    public User getSearchAuthor() {
        return definition.getSearchAuthor(context);
    }

    @Override
    public User getSearchTargetUser() {
        return definition.getSearchTargetUser(context);
    }

    @Override
    public String getType() {
        return definition.getType();
    }

    @Override
    public boolean showCompleted() {
        return definition.showComplete();
    }

    @Override
    public boolean getShowTitles() {
        return definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.TITLE);
    }

    @Override
    public boolean getShowDetails() {
        return definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.DETAILS);
    }

    @Override
    public boolean getShowLabels() {
        return definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.LABELS);
    }

    @Override
    public boolean getShowComments() {
        return definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.COMMENTS);
    }

    @Override
    public boolean getShowAttachments() {
        return definition.getShowDocumentPart(SectionDefinition.DocumentDisplayPart.ATTACHMENTS);
    }
    
    @Override
    public String getSearchEngineFilter() {
        return definition.getSearchEngineFilter(context);
    }

    @Override
    public String getSearchEngineSort() {
        return definition.getSearchEngineSort();
    }

    @Override
    public String getDocTypes() {
        return definition.getDocTypes();
    }

    @Override
    public String getDocStatuses() {
        return definition.getDocStatuses();
    }

    @Override
    public String getSearchEngineQueryType() {
        return definition.getSearchEngineQueryType();
    }

    @Override
    public TractionId getTemplateId() {
        return definition.getTemplateId();
    }

    @Override
    public EntryClass getEntryClass() {
        return definition.getEntryClass();
    }

    @Override
    public PropertyType getPropertyType() {
        // The definition's SectionList.Type has the same constants.
        final SectionList.Type type = definition.getPropertyType();
        return type == null ? null : PropertyType.valueOf(type.name());
    }

    @Override
    public boolean canAdd() {
        return definition.canAdd(context);
    }

    @Override
    public Project getRequiredProjectForAdd() {
        return definition.getRequiredProjectForAdd();
    }
    
    @Override
    public Project getDefaultProjectForAdd() {
        return definition.getDefaultProjectForAdd(context);
    }

    @Override
    public String getEntryTypeFilterSpecificTypes() {
        return definition.getEntryTypeFilterSpecificTypes();
    }

    @Override
    public boolean includeEmptyThreads() {
        return definition.includeEmptyThreads();
    }
    
    /**
     * Fetches the name of the variable holding the "are we in section entries" answer specific to this
     * section. The specific format this persists as should be considered an internal state not for use
     * through SDL.
     */
    final protected String getIsInSectionEntriesVariableName() {
        // Example: "__in_section_entries_" followed by the unique id.
        return VAR_IN_SECTION_ENTRIES + "_" + getUniqueId();
    }
}
