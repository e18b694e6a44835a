package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.DateRange;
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
 * Search tag that takes its query settings from the current section of type "extsearch"; each
 * attribute or URL parameter overrides the section value, and the section journal request sub-tag
 * loads the section first.
 */
public class SearchEngineSectionTag extends SearchEngineSearchTag
{
    /**
     * Attribute that keeps the section journal request sub-tag from loading
     * local journal entries.
     */
    private static final TextAttribute NO_LOCAL_MODIFICATIONS_ATTR =
        new TextAttribute(
            "local",
            NativeTypeConversion.booleanToString( false ) );


    /**
     * Inner tag that receives every configuration, attribute, filename and line number this tag
     * gets, so that both report the same settings and source location.
     */
    private final SectionJournalRequest sectionJreqTag;


    public SearchEngineSectionTag()
    {
        sectionJreqTag = new SectionJournalRequest();

        // Added before any template attribute, so a template attribute with the same name also
        // reaches the sub-tag after it.
        sectionJreqTag.addAttribute( NO_LOCAL_MODIFICATIONS_ATTR );
    }


    @Override
    public final void setConfiguration( Configuration config )
    {
        super.setConfiguration( config );

        // The sub-tag is never registered as a child, so each setter forwards its value here by
        // hand; a new setter override must do the same.
        sectionJreqTag.setConfiguration( config );
    }

    @Override
    public final void addAttribute( Attribute attribute )
    {
        super.addAttribute( attribute );

        sectionJreqTag.addAttribute( attribute );
    }

    @Override
    public final void setFilename( String filename )
    {
        super.setFilename( filename );

        sectionJreqTag.setFilename( filename );
    }

    @Override
    public final void setLineNumber( int lineNumber )
    {
        super.setLineNumber( lineNumber );

        sectionJreqTag.setLineNumber( lineNumber );
    }


    /**
     * {@inheritDoc}
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#tryToSetUpQuery(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected Resource.LoadAttemptResult
        tryToSetUpQuery( Scope scope )
    {
        // Each failure path sets "section.errormessage" before returning, so the page can show why
        // the query was not set up.
        Section section = scope.getCurrentSection();

        if ( section == null )
        {
            scope.setVariable( "section.errormessage",
                "Failed to retrieve a section." );

            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
                new MissingObjectException(
                    "Failed to retrieve a section." ) );
        }

        String sectionType = section.getType();

        // Only "extsearch" sections carry search engine settings; a null type fails here too and
        // shows as an empty name in the message.
        if ( !"extsearch".equals( sectionType ) )
        {
            String message =
                "Unsupported section type " + Objects.toString( sectionType, "" ) +
                ".";

            scope.setVariable( "section.errormessage",
                message );

            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
                new ConfigurationException( message ) );
        }

        // The section must load without error before the query is built, because the getters below
        // read their defaults from it.
        Resource.LoadAttemptResult jreqResult =
            sectionJreqTag.tryToLoadResource( scope );

        if ( jreqResult.wasSuccessful() )
        {
            return jreqResult;
        }
        else
        {
            // Expose the section refresh error message to the page.

            scope.setVariable( "section.errormessage",
                jreqResult.getFatalException().getMessage() );
        }

        // Success and failure both return the sub-tag result unchanged; only the failure branch
        // also exposes the error message.
        return jreqResult;
    }


    @Override
    public final void evalTrueChildren( Scope scope, PrintWriter out )
        throws IOException
    {
        // Assumes setup succeeded, since the section is used without a null check.
        Section section = scope.getCurrentSection();

        section.onBeforeSectionEntries( scope );

        try
        {
            // The finally block always pairs onAfterSectionEntries with onBeforeSectionEntries,
            // even when a child throws.
            super.evalTrueChildren( scope, out );
        }
        finally
        {
            section.onAfterSectionEntries( scope );
        }
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the title from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getTitle(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getTitle( Scope scope )
    {
        return getAttributeOrURLParameterValue( scope, this,
            "title",
            scope.getCurrentSection().getTitle() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the query from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getQueryString(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getQueryString( Scope scope )
    {
        // A null section search becomes an empty string, so the default query is never null.
        String q = StringUtils.defaultString( scope.getCurrentSection().getSearch() );
        return getAttributeOrURLParameterValue( scope, this,
            "query",
            q );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the query filters from the section if necessary.</p>
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getFilters(
     * com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.search.SearchEngine)
     */
    @Override
    protected List<? extends SearchFilter> getFilters( Scope scope,
        SearchEngine<?, ?> engine )
    {
        return engine.getQueryHelper().getSearchFilters( scope.getContext(),
            getAttributeOrURLParameterValue( scope, this,
                "filter",
                scope.getCurrentSection().getSearchEngineFilter() ) );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the query sort option from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getSortBy(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getSortBy( Scope scope )
    {
        return getAttributeOrURLParameterValue( scope, this,
            "sortby",
            scope.getCurrentSection().getSearchEngineSort() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the query document types from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getTypes(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getTypes( Scope scope )
    {
        return getAttributeOrURLParameterValue( scope, this,
            "types",
            scope.getCurrentSection().getDocTypes() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the list of projects from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getProj(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getProj( Scope scope )
    {
        // Unlike the other getters, this reads only the tag attribute and not a URL parameter
        // before falling back to the section.
        String projs = getProjFromAttr( scope );
        if ( projs == null )
            projs = scope.getCurrentSection().getProj();
        return projs;
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the list of statuses from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getStatuses(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getStatuses( Scope scope )
    {
        return getAttributeOrURLParameterValue( scope, this,
            "statuses",
            scope.getCurrentSection().getDocStatuses() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the query search type from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getSearchType(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getSearchType( Scope scope )
    {
        return getAttributeOrURLParameterValue( scope, this,
            "searchtype",
            scope.getCurrentSection().getSearchEngineQueryType() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the document volume from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getVolume(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getVolume( Scope scope )
    {
        // A section volume 'n' with comments shown is reported as 'c', and that becomes the
        // default for the "brief" parameter.
        char sVol = scope.getCurrentSection().getVolume();
        if ( 'n' == sVol &&
            scope.getCurrentSection().getShowComments() )
            sVol = 'c';

        return getAttributeOrURLParameterValue( scope, this,
            "brief",
            String.valueOf( sVol ) );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get whether or not to show duplicates from the
     * section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getDuplicates(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    public boolean getDuplicates( Scope scope )
    {
        // Read from the tag attribute only; a missing or unparsable value falls back to the
        // section's duplicates setting.
        return NativeTypeConversion.stringToBoolean(
            getAttributeValue( "duplicates",
                scope ),
            scope.getCurrentSection().getDuplicates() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the maximum number of entries to return per
     * page from the section if necessary.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getMax(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    public int getMax( Scope scope )
    {
        // The URL parameter or attribute "max" overrides the section maximum; a missing value or
        // one that is not a number keeps the section value.
        return NativeTypeConversion.stringToInt(
            getAttributeOrURLParameterValue( scope, this,
                "max",
                null ),
            scope.getCurrentSection().getMax() );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to get the date type from the section.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#getDateType(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected String getDateType( Scope scope )
    {
        // Stays null unless the focus range calls for "anytime", so the attribute or parameter is
        // the only other source.
        String defaultDateType = null;

        DateRange focusRange =
            scope.getCurrentSection().getFocusRange( scope.getContext().getTodaysDate() );

        // A focus range with range unit 15 defaults the date type to "anytime"
        if ( focusRange != null &&
            focusRange.getRangeUnit() == 15 )
        {
            defaultDateType = "anytime";
        }
        return getAttributeOrURLParameterValue( scope, this,
            "datetype",
            defaultDateType );
    }

    /**
     * {@inheritDoc}
     * <p>Override method to read the "expanded" attribute, which defaults
     * to false.</p>
     *
     * @see com.bralatix.search.shared.tag.SearchEngineSearchTag#defaultSupportsChunking(
     * com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected boolean defaultSupportsChunking( Scope scope )
    {
        // Chunking is off unless the "expanded" attribute parses as true.
        return NativeTypeConversion.stringToBoolean(
            getAttributeValue( "expanded", scope ), false );
    }
}
