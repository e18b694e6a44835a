package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.SequencedSet;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Tag to query for entries in the current section of the current scope and write them
 * to the current out writer. If there is no current section, this tag acts as a none tag.
 * <p/>
 * Attributes, when set, override the corresponding values of the current section.
 */
public class SectionEntries extends Entries {

    /**
     * Attribute that sets whether the section's entries should be expanded.
     */
    public static final String ATTR_EXPANDED = "expanded";

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public SectionEntries(final Configuration configuration) {

        super(configuration);
    }

    /**
     * Evaluates the tag and writes the result to the given print writer.
     * <p/>
     * If there is no current section, logs a warning and adds a None iteration.
     * 
     * @param scope The {@link Scope} being evaluated.
     * @param writer The output writer.
     * @throws IOException If something goes wrong while retrieving entries.
     */
    @Override
    public void eval(final Scope scope, final PrintWriter writer) throws IOException {

        final Section currentSection = scope.getCurrentSection();

        if (currentSection == null) {
            // missing current section, follow none/empty branch
            logMissingObjectWarning(scope, Section.class);
            // When the loop-continuation check is not skipped, the none branch runs with index 0
            // in a child scope, so the template still renders its empty output.
            if (!skipLoopContinuationCheck(scope)) {
                evalNones(0, scope.create(this), writer);
            }
            // return without evaluating
            return;
        }

        // Call before and after entries read section logic.
        currentSection.onBeforeSectionEntries(scope);
        // The finally block makes sure the after-hook runs even if the query or output throws,
        // keeping the before and after calls paired.
        try {
            super.eval(scope, writer);
        } finally {
            currentSection.onAfterSectionEntries(scope);
        }
    }

    /**
     * Returns an object from the current section, logging a warning and returning null
     * when there is no current section or the {@code getObject} call
     * throws a {@link RuntimeException}.
     * 
     * @param <T> the type of object to get.
     * @param scope the scope to get the current section from to get the object
     * @param getObject function used to get the object from the current section
     * @return the object from the section or null
     */
    protected final <T> T getSectionObject(final Scope scope,
                                           final Function<Section, T> getObject) {
        final Section curSection = scope.getCurrentSection();
        if (curSection == null) {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }

        try {
            return getObject.apply(curSection);
        }
        catch (RuntimeException ex) {
            // Runtime failures of the section call are turned into a warning and a null result, so
            // one bad section does not abort the whole page.
            Debug.logWarning(Debug.sdl, ex, getName() +
                    " failed to retrieve an object from the section " + curSection, scope);
            return null;
        }
    }

    /**
     * Calls the callback with the current section if there is one, otherwise logs a warning.
     * 
     * @param scope scope with the current section to use as an argument
     * @param callback consumer that updates the section or its related objects
     */
    protected final void withSection(final Scope scope, final Consumer<Section> callback) {

        final Section section = scope.getCurrentSection();
        if (section == null) {
            logMissingObjectWarning(scope, Section.class);
            return;
        }

        callback.accept(section);
    }

    /**
     * Gets a string attribute, or a section value if the attribute is not set.
     * Returns null if there is no current section.
     * 
     * @param scope the scope to get the current section and attribute from
     * @param getValue function getting the string value from the section
     * @param attrName attribute name to check first
     * @return the string value or null
     */
    protected final String getAttributeOrSectionString(final Scope scope,
                                                       final Function<Section, String> getValue,
                                                       final String attrName) {

        final Section section = scope.getCurrentSection();
        if (section == null) {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }

        // A set attribute, even an empty one, always wins over the section value; the section is
        // consulted only when the attribute is absent.
        final String attrValue = getAttributeValue(attrName, scope);
        if (attrValue == null) {
            Object ret = getValue.apply(section);
            if (ret == null) {
                return null;
            }
            // Converted with toString, so a non-String value returned by the section still yields
            // text.
            return ret.toString();
        }
        else {
            return attrValue;
        }
    }

    /**
     * Gets a boolean attribute, or a section value if the attribute is not set.
     * <p/>
     * If there is no current section, logs a warning and returns the default.
     * 
     * @param scope the scope to get the current section and attribute from
     * @param getValue function getting the boolean value from the section
     * @param attrName attribute name to check first
     * @param defaultValue the default value to use
     * @return the boolean value of the attribute or the section
     */
    protected final boolean getAttributeOrSectionBoolean(final Scope scope,
                                                         final Function<Section, Boolean> getValue,
                                                         final String attrName,
                                                         final boolean defaultValue) {
        final Section section = scope.getCurrentSection();
        if (section == null) {
            logMissingObjectWarning(scope, Section.class);
            return defaultValue;
        }

        final String attrValue = getAttributeValue(attrName, scope);
        if (attrValue == null) {
            // Unboxing throws if the section returns null, because the default applies only when
            // there is no section.
            return getValue.apply(section).booleanValue();
        }
        else {
            // An attribute that does not parse falls back to the default, not to the section
            // value.
            return NativeTypeConversion.stringToBoolean(attrValue, defaultValue);
        }
    }

    /**
     * Gets an integer attribute, or a section value if the attribute is not set.
     * <p/>
     * If there is no current section, logs a warning and returns the default.
     * 
     * @param scope the scope to get the current section and attribute from
     * @param getValue function getting the integer value from the section
     * @param attrName attribute name to check first
     * @param defaultValue the default value to use
     * @return the integer value of the attribute or the section
     */
    protected final int getAttributeOrSectionInt(final Scope scope,
                                                 final Function<Section, Integer> getValue,
                                                 final String attrName,
                                                 final int defaultValue) {
        final Section section = scope.getCurrentSection();
        if (section == null) {
            logMissingObjectWarning(scope, Section.class);
            return defaultValue;
        }

        final String attrValue = getAttributeValue(attrName, scope);
        if (attrValue == null) {
            // Unboxing throws if the section returns null, because the default applies only when
            // there is no section.
            return getValue.apply(section).intValue();
        }
        else {
            // An unparsable attribute yields the default, for example min="abc" yields -1.
            return NativeTypeConversion.stringToInt(attrValue, defaultValue);
        }
    }

    @Override
    protected String getTitle(final Scope scope) {
        return getAttributeOrSectionString(scope, Section::getTitle, "title");
    }

    /**
     * Returns the type of the section.
     */
    @Override
    protected final String getType(final Scope scope) {
        // This only needs to check whether there is a current section, and it does not
        // need the attribute override since section determines type.
        final Section section = scope.getCurrentSection();
        if (section == null) {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }

        return section.getType();
    }

    @Override
    protected String getVolume(final Scope scope) {
        return getAttributeOrSectionString(scope, Section::getVolumeString, "volume");
    }


    /**
     * Returns the search string for that section, unless an attribute "search" is explicitly
     * set.
     */
    @Override
    protected String getSearch(final Scope scope) {
        // If this is an extsearch, we want to use the attribute search instead of
        // section.getSearch.
        if ("extsearch".equals(scope.getCurrentSection().getType())) {
            // For extsearch sections only the attribute is used; if it is absent the result is
            // null and the section search is ignored.
            return getAttributeValue("search", scope);
        }
        else {
            // In case the search attribute is in the section, optionally override with an
            // attribute value
            return getAttributeOrSectionString(scope, Section::getSearch, "search");
        }
    }

    /**
     * Returns the focus range of the section for today's date, or null if the section is
     * a target section of the default journal request and the form has a custom focus
     * range.
     */
    @Override
    protected DateRange getFocusRange(final Scope scope) {
        return getSectionObject(scope,
                curSection -> {
                    Context ctx = scope.getContext();
                    // Sections targeted by the default journal request yield to a custom focus
                    // range from the form, returning null so the request's own range applies.
                    if (SectionList.contains(ctx.getDefaultJournalRequest().getTargetSections(),
                            curSection) &&
                            ctx.getFormParser().hasCustomFocusRange()) {
                        return null;
                    }
                    else {
                        return curSection.getFocusRange(scope.getContext().getTodaysDate());
                    }
                });
    }

    /**
     * Returns the "duplicates" flag, unless an attribute of the same name is specified.
     */
    @Override
    protected boolean getDuplicates(final Scope scope) {
        // With no section, duplicates default to true.
        return getAttributeOrSectionBoolean(scope, Section::getDuplicates, "duplicates", true);
    }

    /**
     * Returns the min value, unless an attribute "min" is provided.
     */
    @Override
    protected int getMin(final Scope scope) {
        // -1 is returned when there is no section or the attribute is not a number.
        return getAttributeOrSectionInt(scope, Section::getMin, "min", -1);
    }

    /**
     * Returns the max count, unless an attribute "max" is provided.
     */
    @Override
    protected int getMax(final Scope scope) {
        return getAttributeOrSectionInt(scope, Section::getMax, "max", -1);
    }


    /**
     * Either delegates to {@link Entries} if the standard "label" attribute is specified
     * or to {@link Section#getLabels()}.
     */
    @Override
    protected boolean getLabels(final Scope scope, final Project curProj,
            final Collection<LabelName> labels, StringBuilder catRequestParam) {
        // Section labels are used only when the standard label attribute supplied none.
        final boolean hadLabels = super.getLabels(scope, curProj, labels, catRequestParam);
        if (!hadLabels) {
            withSection(scope,
                    section -> addLabels(scope, curProj, labels,
                            catRequestParam, scope.getCurrentSection().getLabels()));
        }
        // Always reports that labels were handled, even if neither source added any.
        return true;
    }

    /**
     * Delegates to {@link Section#getCollection()}.
     */
    @Override
    protected CIdCollection getCollection(final Scope scope) {
        return getSectionObject(scope, Section::getCollection);
    }

    /**
     * Returns the project of the section, unless an attribute named "proj" is specified.
     */
    @Override
    public String getProj(final Scope scope) {
        return getAttributeOrSectionString(scope, Section::getProj, "proj");
    }


    /**
     * Returns the authorid for that section, unless an attribute "authorid" is specified.
     */
    @Override
    protected String getAuthorId(final Scope scope) {
        return getAttributeOrSectionString(scope, Section::getAuthorId, "authorid");
    }

    /**
     * Returns the sort for that section, unless an attribute "sort" is specified.
     */
    @Override
    protected int getSort(final Scope scope) {
        // The default sort is computed eagerly on every call, even when the attribute or the
        // section supplies the value.
        return getAttributeOrSectionInt(scope, Section::getSort, "sort", getDefaultSort(scope));
    }

    /**
     * Returns the TractionIds as retrieved from the section.
     */
    @Override
    protected SequencedSet<? extends TractionId> getTractionIds(final Scope scope) {
        // Unlike the other getters, this does not check for a missing section and will throw when
        // there is none.
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(scope.getCurrentSection().getTractionIds()));
    }

    /**
     * This prefers the given filter attribute (when set). Otherwise, it delegates to
     * {@link Section#getEntryTypeFilterSpecificTypes()}.
     */
    @Override
    protected String getEntryTypeFilterSpecificTypes(final Scope scope) {
        return getAttributeOrSectionString(scope, Section::getEntryTypeFilterSpecificTypes,
                "entrytypesfilter");
    }

    /**
     * If an attribute specifies whether to include empty threads in active threads lists,
     * then that is returned. Otherwise, {@link Section#includeEmptyThreads()} is used to
     * get the value and finally the active threads setting of the server settings in the
     * current context is used to supply a default value.
     */
    @Override
    public boolean getIncludeInactiveThreads(final Scope scope) {
        // The server setting is read on every call and is used only when there is no section or
        // the attribute is unparsable.
        return getAttributeOrSectionBoolean(scope, Section::includeEmptyThreads, "emptythreads",
                scope.getContext().getServer().getSettings().getActiveThreadsIncludeEmpty());
    }


    /**
     * Indicates whether entries in the body of this section should be expanded.
     * <p/>
     * The default value is false and can be overridden with the attribute "expanded".
     */
    public boolean isExpanded(final Scope scope) {
        // Reads only the attribute; the section is never consulted, and missing or unparsable
        // values yield false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EXPANDED, scope), false);
    }

    /**
     * Returns an {@link EntrySet} from the current section.
     * 
     * @return {@link EntrySet} from the current section, or null.
     */
    @Override
    protected EntrySet getEntrySet(final Scope scope,
                                   final CJournalRequest originalJReq,
                                   final CJournalRequest localJReq) {
        // Null when there is no section or the section call throws a RuntimeException.
        return getSectionObject(scope,
                curSection -> curSection.getEntrySet(originalJReq, localJReq));
    }

    /**
     * Returns an {@link AttachmentIterator} from the current section.
     * 
     * @param scope the scope to get the attachments for
     * @return an iterator over attachments for the current section
     */
    @Override
    protected AttachmentIterator getAttachments(final Scope scope,
                                                final CJournalRequest originalJReq,
                                                final CJournalRequest localJReq,
                                                final FileRequest<Attachment> fileRequest) {
        // Null when there is no section or the section call throws a RuntimeException.
        return getSectionObject(scope, curSection ->
                curSection.getAttachments(originalJReq, localJReq, fileRequest));
    }

    /**
     * Returns a {@link QueryResult} from the current section.
     * 
     * @param scope the scope to get the entries for
     * @param originalJReq sticky journal request
     * @param localJReq local journal request
     * @return the {@link QueryResult} with entries for the current section
     */
    @Override
    protected QueryResult<?, ?> getSearchQueryResult(final Scope scope,
            final CJournalRequest originalJReq, final CJournalRequest localJReq) {
        // Null when there is no section or the section call throws a RuntimeException.
        return getSectionObject(scope,
                curSection -> curSection.getSearchQueryResult(originalJReq, localJReq));
    }
}
