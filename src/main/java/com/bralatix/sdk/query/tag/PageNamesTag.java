package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Supports retrieval of PageNames
 */
public class PageNamesTag extends PageNamesJournalRequestTag
{
    /**
     * Type of pages to be included
     */
    public final static String ATTR_TYPE = "type";

    /**
     * Query for fulltext query
     */
    public final static String ATTR_Q = "q";

    /**
     * Max results for fulltext query
     */
    public final static String ATTR_MAX_RESULTS = "maxResults";

    /**
     * Whether to set include global on journal request. Default false
     */
    public final static String ATTR_SET_INCLUDE_GLOBAL = "setincludeglobal";

    /**
     * For fulltext query, whether to searches return only Pages with current PageName. default true
     */
    public final static String ATTR_REQUIRE_CURRENT = "requirecurrent";

    /**
     * For fulltext query, whether to searches return Pages only with assigned PageName. default false
     */
    public final static String ATTR_REQUIRE_ASSIGNED = "requireassigned";

    /**
     * Include all PageNames
     */
    public final static String TYPE_ALL = "all";

    /**
     * Include only assigned PageNames
     */
    public final static String TYPE_ASSIGNED = "assigned";

    /**
     * Include only unassigned PageNames
     */
    public final static String TYPE_UNASSIGNED = "unassigned";

    /**
     * Include only Orphaned PageNames
     */
    public final static String TYPE_ORPHANED = "orphaned";

    /**
     * Perform fulltext search
     */
    public final static String TYPE_FIND = "find";

    /**
     * Variable holding the URL of the page names view
     */
    public final static String VAR_PAGE_NAMES_URL = "pagenames.url";



    /**
     * Creates a copy of the current journal request and applies the tag's focus range, project and sort attributes to it; the copy's url is set to the
     * current url generator's URL
     * 
     * @param tag
     *            {@link PageNamesJournalRequestTag} whose attributes are applied
     * @param scope
     *            scope to register against
     * @return the journal request to be used for the tag's evaluation
     */
    public final static JournalRequest applyStickyAttributesToJournalRequest(PageNamesJournalRequestTag tag, Scope scope)
    {
        // Works on a copy, so the scope's current request is never changed by the attribute
        // values.
        final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        // The order matters for the URL: applyProjects and applySortOrder each replace the scope's
        // URL generator, and setUrl then captures the URL with those parameters included.
        applyEffectiveFocusRange(tag, scope, jreq);
        applyProjects(tag, scope, jreq);
        applySortOrder(tag, scope, jreq);
        // The URL is read after proj and sort have been stuck to the generator, so it already
        // carries them.
        jreq.setUrl(scope.getCurrentUrlGenerator().getUrl(scope.getContext()), true);

        return jreq;
    }


    /**
     * applies chunking to the {@link JournalRequest} and sets it as main journal request of the {@link TractionView}, or applies the skip attribute when
     * chunking is not supported
     * 
     * @param tag
     *            tag used to determine whether chunking is supported & to get max attribute when it is not
     * @param jreq
     *            journal request modified by the chunk navigation
     * @param iter
     *            iterator to apply the skip attribute to
     * @param scope
     *            to read attribute and determine context
     * @return maximum number of results to iterate upon
     */
    public final static int applyChunkingAndReturnLoopMax(PageNamesJournalRequestTag tag, final JournalRequest jreq, Iterator<?> iter, Scope scope)
    {
        final int max;
        if (PageNamesTag.supportschunking(tag, scope))
        {
            TractionView view = scope.getContext().getTractionView();
            ChunkNavigation chunknav = view.getChunkNavigation();
            if (chunknav != null)
            {
                // The chunk navigation may rewrite the offset and max of jreq before it is
                // published as the main request.
                chunknav.modifyJournalRequest(jreq);
            }

            view.setMainJournalRequest(jreq);

            // set actual number of results
            max = jreq.getMaxResults() - jreq.getResultsOffset();
        } else
        {
            // non chunking
            tag.applySkipAttribute(scope, iter);
            max = tag.getMaxAttribute(scope);
        }

        // a negative max means no limit
        return (max < 0) ? Integer.MAX_VALUE : max;
    }


    /**
     * applies effective {@link #getEffectiveFocusRange(PageNamesJournalRequestTag, Scope)}
     * 
     * @param tag
     *            {@link PageNamesJournalRequestTag} whose attributes are applied
     * @param scope
     *            scope to register against
     * @param jreq
     *            modified to reflect effective properties
     */
    private final static void applyEffectiveFocusRange(PageNamesJournalRequestTag tag, Scope scope, JournalRequest jreq)
    {
        QueryBuilder.applyEffectiveFocusRange(jreq, scope, getEffectiveFocusRange(tag, scope));
    }


    /**
     * applies the "proj" attribute to the supplied {@link JournalRequest} and if applied updates url
     * 
     * @param tag
     *            {@link PageNamesJournalRequestTag} whose attributes are applied
     * @param scope
     *            scope to registered against
     * @param jreq
     *            modified to reflect effective properties
     */
    private final static void applyProjects(PageNamesJournalRequestTag tag, Scope scope, JournalRequest jreq)
    {
        final String proj = tag.getProj(scope);
        // A blank or missing proj leaves the request's projects and the URL untouched.
        if (StringUtils.isBlank(proj))
        {
            return;
        }

        final Context context = scope.getContext();

        // the projects to restrict to, null for all projects
        final Set<? extends Project> projects;
        final boolean setProjs;
        // "*" is passed as null projects, meaning all visible projects.
        if ("*".equals(proj))
        {
            projects = null;
            setProjs = true;
        } else
        {
            projects = context.getSdkFactory().createProjectsFromIdsOrNames(proj);
            // When none of the given ids or names resolve, the request is left unrestricted rather
            // than set to an empty set, and proj is not added to the URL.
            setProjs = !projects.isEmpty();
        }
        if (setProjs)
        {
            jreq.setProjects(projects);
            // add the proj attribute to url
            final TractionUrl url = scope.getCurrentUrlGenerator().getUrl(context).copy();
            url.setProj(proj);
            scope.setCurrentUrlGenerator(url.getUrlGenerator());
        }
    }


    /**
     * applies {@link PageNamesJournalRequestTag#getSort(Scope)} if present to the supplied {@link JournalRequest} and if present updates url
     * 
     * @param tag
     *            {@link PageNamesJournalRequestTag} whose attributes are applied
     * @param scope
     *            scope to registered against
     * @param jreq
     *            modified to reflect effective properties
     */
    private final static void applySortOrder(PageNamesJournalRequestTag tag, Scope scope, JournalRequest jreq)
    {
        final int sort = tag.getSort(scope);
        // -1 is the "absent" value returned by the getSort implementations; any other value, even
        // a negative one, is applied.
        if (sort == -1)
        {
            return;
        }

        jreq.setSortOrder(sort);
        // add the sort attribute to url
        final TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        url.setParameter("sort", String.valueOf(sort));
        // The sort is made sticky so that it survives onto URLs derived later, such as paging
        // links.
        url.stickParameter("sort");
        scope.setCurrentUrlGenerator(url.getUrlGenerator());
    }


    /**
     * gets the effective {@link DateRange} from the tag's slice, the current journal request's focus date and the tag's focus range
     * 
     * @param tag
     *            {@link PageNamesJournalRequestTag} whose attributes are used
     * @param scope
     *            scope to registered against
     * @return the effective focus range
     */
    private final static DateRange getEffectiveFocusRange(PageNamesJournalRequestTag tag, Scope scope)
    {
        // Only the slice, the current request's focus date and the tag's own range feed this; the
        // first two suppliers always give null.
        return QueryBuilder.getEffectiveFocusRange(() -> null, () -> null, () -> tag.getSlice(scope), () -> scope.getCurrentJournalRequest().getFocusRange().getFocusDate(),
            () -> tag.getFocusRange(scope));
    }


    /**
     * Determines whether the tag supports chunking, read from its "supportschunking" attribute, default false
     * 
     * @return supportschunking
     */
    public final static boolean supportschunking(Tag tag, Scope scope)
    {
        // Defaults to false, so chunking happens only when the tag asks for it.
        return tag.getBooleanAttributeValue("supportschunking", scope, false);
    }


    /**
     * Creates a new PageNamesTag.
     * 
     * @param config
     *            configuration
     */
    public PageNamesTag(Configuration config)
    {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        eval(scope, out, applyStickyAttributesToJournalRequest(this, scope), false);
    }


    /**
     * Evaluates the tag, iterating over the page names of the selected type and evaluating the children for each of them
     * 
     * @param scope
     *            current views scope
     * @param out
     *            content stream writer
     * @param jreq
     *            the journal request to use for view i.e. represents the search parameters specified eg attributes of {@link PageNamesTag}
     * @param setCurrentJournalRequest
     *            if true, the journal request will be set in scope as CurrentJournalRequest
     * @throws IOException
     *             if writing the output fails
     */
    public void eval(Scope scope, PrintWriter out, JournalRequest jreq, boolean setCurrentJournalRequest) throws IOException
    {
        final Context context = scope.getContext();
        final Journal journal = context.getJournal();

        // Global scope is only ever switched on here, never off; a false value leaves whatever the
        // request already had.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SET_INCLUDE_GLOBAL, scope), false))
        {
            jreq.setIncludeGlobalScope(true);
        }

        // depending on the 'type' attribute, we select the corresponding immediate journal call
        String type = getType(scope);
        PageNameIterator iter;
        String viewType;
        switch (type)
        {
            case TYPE_ASSIGNED -> {
                iter = journal.getAssignedPageNames(jreq);
                viewType = "assignedpagenames";
            }
            case TYPE_UNASSIGNED -> {
                iter = journal.getUnassignedPageNames(jreq);
                viewType = "unassignedpagenames";
            }
            case TYPE_ORPHANED -> {
                iter = journal.getOrphanedPageNames(jreq);
                viewType = "orphanedpagenames";
            }
            case TYPE_FIND -> {
                String q = getAttributeValue(ATTR_Q, scope, "");
                // The full-text search is limited to 10 results when maxResults is missing or
                // unparseable, and requireCurrent defaults to true.
                int maxResults = NativeTypeConversion.string2int(getAttributeValue(ATTR_MAX_RESULTS, scope), 10);
                boolean requireCurrent = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_CURRENT, scope), true);
                boolean requireAssigned = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ASSIGNED, scope), false);

                iter = journal.findPageNames(jreq, q, maxResults, requireCurrent, requireAssigned);
                // A find has no list view of its own, so the URL gets the type "undefined".
                viewType = "undefined";
            }
            case null, default -> {
                // includes TYPE_ALL
                iter = journal.getAllPageNames(jreq);
                viewType = "allpagenames";
            }
        }
        int loopCounter = 0;

        // The scope to use for evaluation of children. (Usually a deeper
        // scope)
        Scope s = scope.create(this);
        if (setCurrentJournalRequest)
        {
            s.setCurrentJournalRequest(jreq);
        }

        // Generate the URL for the pagenames.url variable
        TractionUrl pageNamesURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
        pageNamesURL.setType(viewType);
        String title = getTitle(scope);
        if (title != null)
        {
            pageNamesURL.setParameter("title", title);
            pageNamesURL.stickParameter("title");
        }
        scope.setCurrentUrlGenerator(pageNamesURL.getUrlGenerator());
        Entries.setDocumentType(s, DocumentType.pageNameType());

        // store the URL as pagenames.url so it can be now used by the children
        s.setVariable(VAR_PAGE_NAMES_URL, pageNamesURL.toString());

        // Set the maximum number of iterations
        final int loopMax = PageNamesTag.applyChunkingAndReturnLoopMax(this, jreq, iter, s);

        // chunk navigation, if chunking is supported
        final ChunkNavigation chunkNav = getChunkNavigation(scope);

        PageName pn;
        while (iter.hasNext())
        {
            pn = iter.next();

            // store the current entry in the scope for the content of
            // the loop
            s.setVariable("current.PageName", pn);

            // check loop termination
            if (!shouldContinueLoop(loopCounter++, iter.hasNext() || jreq.hadMoreResults(), s, loopMax))
            {
                break;
            }

            if (chunkNav != null)
            {
                chunkNav.countResult();
            }

            // evaluate everything that is between this tag and the
            // matching
            // closing tag
            evalChildren(s, out);
        }
        // evaluate false branch of choices
        evalNones(loopCounter, s, out);
    }


    /**
     * gets the type of pages to be displayed in the loop, by reading the tag's {@value #ATTR_TYPE} attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the type, defaulting to {@value #TYPE_ALL}; eg one of the following constants:
     *         <ul>
     *         <li>{@value #TYPE_ASSIGNED}
     *         <li>{@value #TYPE_UNASSIGNED}
     *         <li>{@value #TYPE_ORPHANED}
     *         <li>{@value #TYPE_FIND}
     *         <li>{@value #TYPE_ALL}
     *         </ul>
     */
    protected String getType(Scope scope)
    {
        return getAttributeValue(ATTR_TYPE, scope, TYPE_ALL);
    }


    /**
     * gets the "slice" attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the "slice" attribute, otherwise <code>null</code> if no such attribute.
     */
    @Override
    public String getSlice(Scope scope)
    {
        return getAttributeValue("slice", scope);
    }


    /**
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return always <code>null</code>
     */
    @Override
    public DateRange getFocusRange(Scope scope)
    {
        return null;
    }


    /**
     * gets the "proj" attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return one or more comma separated project UUIDs, short names of titles or "*" for all visible projects, otherwise <code>null</code>.
     */
    @Override
    public String getProj(Scope scope)
    {
        return getAttributeValue("proj", scope);
    }


    /**
     * get attribute "sort", convert to int
     * 
     * @param scope
     *            views current scope
     * @return the sort order, or -1 if absent
     */
    @Override
    public int getSort(Scope scope)
    {
        return NativeTypeConversion.string2int(getAttributeValue("sort", scope), -1);
    }


    /**
     * get the "title" attribute, added as sticky parameter to the view URL
     * 
     * @param scope
     *            views current scope
     * @return value of the attribute title
     */
    public String getTitle(Scope scope)
    {
        return getAttributeValue("title", scope);
    }


    /**
     * @param scope
     * @return the view's chunk navigation; null if chunking is not supported
     */
    private final ChunkNavigation getChunkNavigation(Scope scope)
    {
        // Returns null when chunking is off, even if the view has a chunk navigation of its own.
        return PageNamesTag.supportschunking(this, scope) ? scope.getContext().getTractionView().getChunkNavigation() : null;
    }
}
