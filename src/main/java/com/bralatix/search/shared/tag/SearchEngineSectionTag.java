/*
 * Supplies the settings for a search driven by the current section in scope. Each getter takes the
 * tag attribute or URL parameter of the same name when given, and otherwise the matching section
 * value. A companion SectionJournalRequest tag is built in the constructor and receives every
 * attribute, filename and line number this tag gets. It also carries a fixed local=false
 * attribute. Query set-up checks that the section exists and has type extsearch, then loads the
 * section's journal request through the companion, writing any failure text to
 * section.errormessage.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.content.SectionJournalRequest;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Performs a search for the current section using {@link SearchEngine}.
 */
public class SearchEngineSectionTag extends SearchEngineSearchTag
{
    /**
     * Added to the companion in the constructor, so its local attribute holds the text form of
     * false.
     */
    private static final TextAttribute NO_LOCAL_MODIFICATIONS_ATTR = new TextAttribute("local", NativeTypeConversion.booleanToString(false));

	/**
	 * Kept in step with this tag by the overrides below; tryToSetUpQuery hands the journal-request
	 * load to it.
	 */
	private final SectionJournalRequest sectionJreqTag;

    public SearchEngineSectionTag(Configuration config)
    {
        super(config);
        sectionJreqTag = new SectionJournalRequest(config);
        sectionJreqTag.addAttribute(NO_LOCAL_MODIFICATIONS_ATTR);
    }

    @Override
    public final void addAttribute(Attribute attribute)
    {
        super.addAttribute(attribute);
        // Forwarded so the companion request is configured from the same attributes as this tag.
        sectionJreqTag.addAttribute(attribute);
    }

    @Override
    public final void setFilename(String filename)
    {
        super.setFilename(filename);
        // Filename and line number are mirrored so the companion carries the same source position
        // as this tag.
        sectionJreqTag.setFilename(filename);
    }

    @Override
    public final void setLineNumber(int lineNumber)
    {
        super.setLineNumber(lineNumber);
        sectionJreqTag.setLineNumber(lineNumber);
    }

    /**
     * Checks that the current section is an external search section and
     *    loads its journal request, storing any error message in the
     *    "section.errormessage" variable.
     * @param scope the scope to get the current section from.
     */
    @Override
    protected Resource.LoadAttemptResult tryToSetUpQuery(Scope scope)
    {
        Section section = scope.getCurrentSection();

        // A missing section fails at SETUP with a MissingObjectException, and the same text is
        // exposed to templates through section.errormessage.
        if (section == null)
        {
            scope.setVariable("section.errormessage", "Failed to retrieve a section.");
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("Failed to retrieve a section."));
        }

        String sectionType = section.getType();
        if (!"extsearch".equals(sectionType))
        {
            // Objects.toString turns a null type into an empty string, so a null type gives the
            // message "Unsupported section type ."
            String message = "Unsupported section type " + Objects.toString(sectionType, "") + ".";
            scope.setVariable("section.errormessage", message);
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new ConfigurationException(message));
        }

        // Reached only after both checks pass; a successful companion result is passed straight
        // back as this tag's set-up result.
        Resource.LoadAttemptResult jreqResult = sectionJreqTag.tryToLoadResource(scope);
        if (jreqResult.wasSuccessful())
        {
            return jreqResult;
        }

        // On failure, the fatal exception's message goes into section.errormessage and the
        // companion's failed result is returned unchanged.
        scope.setVariable("section.errormessage", jreqResult.getFatalException().getMessage());
        return jreqResult;
    }

    /**
     * Set up things for the evaluation of child tags.
     */
    @Override
    public final void evalTrueChildren(Scope scope, PrintWriter out) throws IOException
    {
        Section section = scope.getCurrentSection();
        section.onBeforeSectionEntries(scope);
        try
        {
            super.evalTrueChildren(scope, out);
        }
        finally
        {
            // In a finally block, so the after hook runs even when a child throws, pairing each
            // onBeforeSectionEntries call.
            section.onAfterSectionEntries(scope);
        }
    }

    @Override
    protected String getTitle(Scope scope)
    {
        return getAttributeOrURLParameterValue(scope, this, "title", scope.getCurrentSection().getTitle());
    }

    @Override
    protected String getQueryString(Scope scope)
    {
        // A null section search becomes the empty string before it serves as the fallback.
        String q = StringUtils.defaultString(scope.getCurrentSection().getSearch());
        return getAttributeOrURLParameterValue(scope, this, "query", q);
    }

    @Override
    protected List<? extends SearchFilter> getFilters(Scope scope, SearchEngine engine)
    {
        // The chosen filter string is parsed into SearchFilter objects by the engine's query
        // helper.
        return engine.getQueryHelper().getSearchFilters(scope.getContext(),
                getAttributeOrURLParameterValue(scope, this, "filter", scope.getCurrentSection().getSearchEngineFilter()));
    }

    @Override
    protected String getSortBy(Scope scope)
    {
        return getAttributeOrURLParameterValue(scope, this, "sortby", scope.getCurrentSection().getSearchEngineSort());
    }

    @Override
    protected String getTypes(Scope scope)
    {
        return getAttributeOrURLParameterValue(scope, this, "types", scope.getCurrentSection().getDocTypes());
    }

    @Override
    protected String getProj(Scope scope)
    {
        // Uses getProjFromAttr rather than the attribute-or-URL helper, and falls back to the
        // section's proj only when that returns null.
        String projs = getProjFromAttr(scope);
        if (projs == null)
        {
            projs = scope.getCurrentSection().getProj();
        }
        return projs;
    }

    @Override
    protected String getStatuses(Scope scope)
    {
        return getAttributeOrURLParameterValue(scope, this, "statuses", scope.getCurrentSection().getDocStatuses());
    }

    @Override
    protected String getSearchType(Scope scope)
    {
        return getAttributeOrURLParameterValue(scope, this, "searchtype", scope.getCurrentSection().getSearchEngineQueryType());
    }

    @Override
    protected String getVolume(Scope scope)
    {
        char sVol = scope.getCurrentSection().getVolume();
        // Volume 'n' becomes 'c' when the section shows comments: a section with volume n and
        // comments shown defaults brief to c, while without comments it stays n.
        if ('n' == sVol && scope.getCurrentSection().getShowComments())
        {
            sVol = 'c';
        }
        return getAttributeOrURLParameterValue(scope, this, "brief", String.valueOf(sVol));
    }

    @Override
    public boolean getDuplicates(Scope scope)
    {
        // Reads the tag attribute only, not URL parameters, and uses the section's setting when
        // the attribute gives no value.
        return NativeTypeConversion.stringToBoolean(getAttributeValue("duplicates", scope), scope.getCurrentSection().getDuplicates());
    }

    @Override
    public int getMax(Scope scope)
    {
        // A null default is passed so that, without an attribute or URL parameter, stringToInt
        // falls back to the section's max.
        return NativeTypeConversion.stringToInt(getAttributeOrURLParameterValue(scope, this, "max", null), scope.getCurrentSection().getMax());
    }

    @Override
    protected String getDateType(Scope scope)
    {
        String defaultDateType = null;
        DateRange focusRange = scope.getCurrentSection().getFocusRange(scope.getContext().getTodaysDate());
        // Range unit 15 means the focus range is unbounded
        if (focusRange != null && focusRange.getRangeUnit() == 15)
        {
            defaultDateType = "anytime";

        }

        return getAttributeOrURLParameterValue(scope, this, "datetype", defaultDateType);
    }

    @Override
    protected EnableFeatureMode getDefaultChunkSupportChunking(Scope scope)
    {
        // Reads the attribute only; chunking is YES just when expanded parses as true, and a
        // missing attribute gives NO.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue("expanded", scope), false))
        {
        	return EnableFeatureMode.YES;
        }
        else
        {
            return EnableFeatureMode.NO;

        }
    }


}
