package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.view.ChunkNavigation;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag used to iterate over {@link PageNameOperation}s (additions, removals and renames) on page names, based on the current JournalRequest.
 */
public class PageNameOperationsTag extends PageNamesJournalRequestTag
{
    /**
     * The <code>type</code> attribute is used to determine the type of page name operations to be included
     */
    public final static String ATTR_TYPE = "type";

    /**
     * Include all page name operations
     */
    public final static String TYPE_ALL = "all";

    /**
     * Include only added page names
     */
    public final static String TYPE_ADDED = "added";

    /**
     * Include only renamed page names
     */
    public final static String TYPE_RENAMED = "renamed";

    /**
     * Include only removed page names
     */
    public final static String TYPE_REMOVED = "removed";


    /**
     * Variable holding the URL of the page name operations view
     */
    public final static String VAR_PAGE_NAME_OPERATIONS_URL = "pagenameoperations.url";

    /**
     * Constant for standard 'current' variable representing current PageNameOperation whilst evaluating children
     */
    private final static String VAR_PAGE_NAME_OPERATION = "current.PageNameOperation";


    /**
     * Creates a new PageNameOperationsTag.
     * 
     * @param config
     *            configuration
     */
    public PageNameOperationsTag(Configuration config)
    {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Sticky attributes are applied to a copy of the current journal request, so the caller's
        // request stays unchanged; the copy is not installed as the current request here (false).
        eval(scope, out, PageNamesTag.applyStickyAttributesToJournalRequest(this, scope), false);
    }


    /**
     * Evaluates the tag, iterating over the page name operations of the selected type and evaluating the children for each of them
     * 
     * @param scope
     *            current views scope
     * @param out
     *            content stream writer
     * @param jreq
     *            the journal request to use for view i.e. represents the search parameters specified eg attributes of {@link PageNameOperationsTag}
     * @param setCurrentJournalRequest
     *            if true, the journal request will be set in scope as CurrentJournalRequest
     * @throws IOException
     *             if writing the output fails
     */
    public void eval(Scope scope, PrintWriter out, JournalRequest jreq, boolean setCurrentJournalRequest) throws IOException
    {
        final Context context = scope.getContext();
        final Journal journal = context.getJournal();

        // depending on the 'type' attribute, we select the corresponding immediate journal call
        String type = getType(scope);
        PageNameOperationIterator iter;
        String viewType;

        // A null or unknown type falls through to the all-operations call, so a misspelt type
        // attribute silently lists every operation rather than failing.
        switch (type)
        {
            case TYPE_ADDED -> {
                iter = journal.getAddedPageOperations(jreq);
                viewType = "addpagenameoperations";
            }
            case TYPE_RENAMED -> {
                iter = journal.getRenamedPageOperations(jreq);
                viewType = "changepagenameoperations";
            }
            case TYPE_REMOVED -> {
                iter = journal.getRemovedPageOperations(jreq);
                viewType = "removepagenameoperations";
            }
            case null, default -> {
                // includes TYPE_ALL
                iter = journal.getAllPageOperations(jreq);
                viewType = "allpagenameoperations";
            }
        }

        // Counts the operations read, including the one that ends the loop, and is handed to
        // evalNones so the "no results" branch can tell whether anything was found.
        int loopcounter = 0;

        // The scope to use for evaluation of children. (Usually a deeper
        // scope)
        Scope s = scope.create(this);
        // Only when requested do children see jreq as their current journal request; the plain
        // eval passes false, so nested tags keep the outer request.
        if (setCurrentJournalRequest)
        {
            s.setCurrentJournalRequest(jreq);
        }

        // Generate the URL for the pagenameoperations.url variable
        TractionUrl pageNameOperationsURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
        pageNameOperationsURL.setType(viewType);
        String title = getTitle(scope);
        if (title != null)
        {
            pageNameOperationsURL.setParameter("title", title);
            pageNameOperationsURL.stickParameter("title");
        }
        // The new generator is installed on the outer scope, not on s, so it stays in effect for
        // tags evaluated after this one as well.
        scope.setCurrentUrlGenerator(pageNameOperationsURL.getUrlGenerator());
        Entries.setDocumentType(s, DocumentType.pageNameOperationType());

        // store the URL as pagenameoperations.url so it can be now used by the children
        s.setVariable(VAR_PAGE_NAME_OPERATIONS_URL, pageNameOperationsURL);

        // Set the maximum number of iterations
        final int loopmax = PageNamesTag.applyChunkingAndReturnLoopMax(this, jreq, iter, s);

        // chunk navigation, if chunking is supported
        ChunkNavigation chunkNav = PageNamesTag.supportschunking(this, scope) ? scope.getContext().getTractionView().getChunkNavigation() : null;

        PageNameOperation op;
        while (iter.hasNext())
        {
            op = iter.next();

            // store the current entry in the scope for the content of the loop
            setCurrentPageNameOperation(s, op);
            // The operation is set both as a named variable and as the current reference, so
            // children can reach it either way.
            s.setCurrentReference(op);

            // check loop termination
            if (!shouldContinueLoop(loopcounter++, iter.hasNext() || jreq.hadMoreResults(), s, loopmax))
            {
                break;
            }

            // Only results that are actually rendered are counted; the entry that ends the loop
            // breaks out before it is counted.
            if (chunkNav != null)
            {
                chunkNav.countResult();
            }

            // evaluate everything that is between this tag and the matching
            // closing tag
            evalChildren(s, out);
        }
        // evaluate false branch of choices
        evalNones(loopcounter, s, out);
    }


    /**
     * Set the current PageNameOperation into Scope
     * 
     * @param scope
     *            scope of current View's Tag
     * @param currentPageNameOperation
     *            current PageNameOperation
     */
    public final static void setCurrentPageNameOperation(Scope scope, PageNameOperation currentPageNameOperation)
    {
        // Stored under "current.PageNameOperation" in the given scope; getCurrentPageNameOperation
        // reads the same key.
        scope.setVariable(VAR_PAGE_NAME_OPERATION, currentPageNameOperation);
    }


    /**
     * Get the current PageNameOperation declared for the View's execution
     * 
     * @param scope
     *            the scope to reference
     * @return the PageNameOperation declared for the View's execution, or null if none
     */
    public final static PageNameOperation getCurrentPageNameOperation(Scope scope)
    {
        // Returns null when no operation was set in this scope.
        return (PageNameOperation) scope.getVariable(VAR_PAGE_NAME_OPERATION);
    }


    /**
     * gets the type of operations to be displayed in the loop, by reading the tag's {@value #ATTR_TYPE} attribute
     * 
     * @param scope
     *            views current scope, used to execute getAttribute
     * @return the type, defaulting to {@value #TYPE_ALL}; one of the following constants:
     *         <ul>
     *         <li>{@value #TYPE_ALL}
     *         <li>{@value #TYPE_ADDED}
     *         <li>{@value #TYPE_REMOVED}
     *         <li>{@value #TYPE_RENAMED}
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


    @Override
    public DateRange getFocusRange(Scope scope)
    {
        // Operations have no focus range of their own, so the effective range comes from the slice
        // and the current request's focus date.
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
}
