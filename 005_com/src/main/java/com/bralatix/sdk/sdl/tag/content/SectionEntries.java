/*
 * Resolves the settings of an entries tag from the enclosing section. Each getter that the base
 * Entries tag consults is overridden to take a tag attribute first and otherwise the current
 * section's property. The entry set, attachments and search results are fetched from the section
 * itself. eval wraps the base evaluation in the section's before and after hooks, and without a
 * current section it logs a warning and renders the none case instead. The typed helpers share one
 * pattern: find the section in the scope, return a fallback when it is absent, prefer a non-null
 * attribute value, and otherwise ask the section through the supplied function.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The same as <entries/> but gets missing values from the enclosing
 * <section/> element.  Missing attribute values are searched for as
 * following:
 *
 * 1) attribute
 * 2) section property
 * 3) defaults to "non-existent" or generic value
 */
public class SectionEntries extends Entries
{
    /**
     * Attribute read by isExpanded; an absent value, or one that stringToBoolean cannot convert,
     * gives false through the default passed to it.
     */
    public static final String ATTR_EXPANDED = "expanded";

    @Override
    public void eval(Scope caContext, PrintWriter out) throws IOException
    {
        Section section = caContext.getCurrentSection();
        // Without a section there is nothing to query. The tag either stops when the
        // loop-continuation check says to skip, or renders its none content in a child scope,
        // passing 0.
        if (section == null)
        {
            logMissingObjectWarning(caContext, Section.class);
            if(skipLoopContinuationCheck(caContext))
            {
                return;
            }
            evalNones(0, caContext.create(this), out);
            return;
        }
        // The after hook sits in a finally block so the section is notified even when the base
        // evaluation throws, which keeps each onBeforeSectionEntries paired with an
        // onAfterSectionEntries.
        section.onBeforeSectionEntries(caContext);
        try
        {
            super.eval(caContext, out);
        }
        finally
        {
            section.onAfterSectionEntries(caContext);
        }
    }

    /**
     * Applies getObject to the current section. It returns null when there is no section, and also
     * when the function throws a RuntimeException, which is logged as a warning instead of
     * propagating. The getters whose value comes only from the section rely on this null.
     */
    protected final <T> T getSectionObject(Scope scope, Function<Section, T> getObject)
    {
        Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }
        try
        {
            return getObject.apply(section);
        }
        catch (RuntimeException re)
        {
            Debug.logWarning(Debug.sdl, re, getName() + " failed to retrieve an object from the section " + section, scope);
            return null;
        }
    }

    /**
     * Runs callback only when a section is present; otherwise it logs the missing section and does
     * nothing.
     */
    protected final void withSection(Scope scope, Consumer<Section> callback)
    {
        Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return;
        }
        callback.accept(section);
    }

    /**
     * The attribute wins over the section. For example, title="News" returns "News" even if the
     * section has its own title. With no attribute, the section value's toString is returned, or
     * null if the section yields null. A missing section returns null before the attribute is
     * read, so an attribute alone is not enough.
     */
    protected final String getAttributeOrSectionString(Scope scope, Function<Section, String> getValue, String attrName)
    {
        final Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }

        String attrValue = getAttributeValue(attrName, scope);
        if(attrValue != null)
        {
            return attrValue;
        }
        Object ret = getValue.apply(section);
        if(ret == null)
        {
            return null;
        }
        return ret.toString();
    }

    /**
     * Same precedence as the string variant. defaultValue is returned when there is no section and
     * is the conversion fallback for the attribute text. When the attribute is absent, the
     * section's value is returned and defaultValue is not consulted.
     */
    protected final boolean getAttributeOrSectionBoolean(Scope scope, Function<Section, Boolean> getValue, String attrName, boolean defaultValue)
    {
        final Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return defaultValue;
        }

        String attrValue = getAttributeValue(attrName, scope);
        if(attrValue == null)
        {
            return getValue.apply(section);
        }
        return NativeTypeConversion.stringToBoolean(attrValue, defaultValue);
    }

    /**
     * For example, getMin with min="5" yields 5, and with no attribute it yields the section's
     * getMin. The default comes back only when there is no section or as stringToInt's fallback.
     */
    protected final int getAttributeOrSectionInt(Scope scope, Function<Section, Integer> getValue, String attrName,  int defaultValue)
    {
        final Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return defaultValue;
        }

        String attrValue = getAttributeValue(attrName, scope);
        if(attrValue == null)
        {
            return getValue.apply(section);
        }
        return NativeTypeConversion.stringToInt(attrValue, defaultValue);
    }

    @Override
    protected String getTitle(Scope scope)
    {
        return getAttributeOrSectionString(scope, Section::getTitle, "title");
    }

    @Override
    protected final String getType(Scope scope)
    {
        // Unlike the other getters, the type ignores any attribute and comes straight from the
        // section.
        final Section section = scope.getCurrentSection();
        if (section == null)
        {
            logMissingObjectWarning(scope, Section.class);
            return null;
        }
        return section.getType();
    }

    @Override
    protected String getVolume(Scope scope)
    {
        return getAttributeOrSectionString(scope, Section::getVolumeString, "volume");
    }

    @Override
    protected String getSearch(Scope scope)
    {
        // For an extsearch section only the search attribute counts, and the section's own search
        // value is never consulted as a fallback.
        if("extsearch".equals(scope.getCurrentSection().getType()))
        {
            return getAttributeValue("search", scope);
        }
        return getAttributeOrSectionString(scope, Section::getSearch, "search");
    }

    @Override
    protected DateRange getFocusRange(Scope scope)
    {
        return getSectionObject(scope, section -> {
            final Context context = scope.getContext();
            // When this section is a target of the default journal request and the form supplies a
            // custom focus range, null is returned so the section's range does not override the
            // form's. Otherwise the section computes its range relative to today's date.
            if (CollectionsUtil.contains(context.getDefaultJournalRequest().getTargetSections(), section)
                    && context.getFormParser().hasCustomFocusRange())
            {
                return null;
            }
            return section.getFocusRange(scope.getContext().getTodaysDate());
        });
    }

    @Override
    protected boolean getDuplicates(Scope scope)
    {
        return getAttributeOrSectionBoolean(scope, Section::getDuplicates, "duplicates", true);
    }

    @Override
    protected int getMin(Scope scope)
    {
        return getAttributeOrSectionInt(scope, Section::getMin, "min", -1);
    }

    @Override
    protected int getMax(Scope scope)
    {
        return getAttributeOrSectionInt(scope, Section::getMax, "max", -1);
    }

    @Override
    protected boolean getLabels(Scope scope, Project curProj, Collection<LabelName> labelInfos, StringBuilder catRequestParam)
    {
        // Section labels are added only when the attribute-driven lookup in the base class found
        // none, so explicit labels replace the section's labels rather than merging with them. The
        // method then returns true in both cases.
        boolean hadLabels = super.getLabels(scope, curProj, labelInfos, catRequestParam);
        if (!hadLabels)
        {
            withSection(scope, section -> addLabels(scope, curProj, labelInfos, catRequestParam, scope.getCurrentSection().getLabels()));
        }
        return true;
    }

    @Override
    protected CIdCollection getCollection(Scope scope)
    {
        return getSectionObject(scope, Section::getCollection);
    }

    @Override
    public String getProj(Scope scope)
    {
        return getAttributeOrSectionString(scope, Section::getProj, "proj");
    }

    @Override
    protected String getAuthorId(Scope scope)
    {
        return getAttributeOrSectionString(scope, Section::getAuthorId, "authorid");
    }

    @Override
    protected int getSort(Scope scope)
    {
        // getDefaultSort supplies the value used when there is no section and as the conversion
        // fallback for the sort attribute.
        return getAttributeOrSectionInt(scope, Section::getSort, "sort", getDefaultSort(scope));
    }

    @Override
    protected TractionId[] getTractionIds(Scope scope)
    {
        // Traction ids come from the section with no attribute override.
        return scope.getCurrentSection().getTractionIds();
    }

    @Override
    protected String getEntryTypeFilterSpecificTypes(Scope scope)
    {
        return getAttributeOrSectionString(scope, Section::getEntryTypeFilterSpecificTypes, "entrytypesfilter");
    }

    @Override
    public boolean getIncludeInactiveThreads(Scope scope)
    {
        // The emptythreads attribute overrides the section's includeEmptyThreads. The server-wide
        // active-threads setting is the default used when there is no section.
        return getAttributeOrSectionBoolean(scope, Section::includeEmptyThreads, "emptythreads", scope.getContext().getServer().getSettings().getActiveThreadsIncludeEmpty());
    }

    public boolean isExpanded(Scope atContext)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EXPANDED, atContext), false);
    }

    @Override
    protected EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq)
    {
        // The entry set, attachments and search results are all produced by the section from the
        // sticky and local journal requests. A missing section, or a runtime failure inside it,
        // yields null through getSectionObject.
        return getSectionObject(scope, section -> section.getEntrySet(stickyJreq, localJreq));
    }

    @Override
    protected AttachmentIterator getAttachments(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq, FileRequest<Attachment> attachmentsRequest)
    {
        return getSectionObject(scope, section -> section.getAttachments(stickyJreq, localJreq, attachmentsRequest));
    }

    @Override
    protected QueryResult<?, ?> getSearchQueryResult(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq)
    {
        return getSectionObject(scope, section -> section.getSearchQueryResult(stickyJreq, localJreq));
    }
}
