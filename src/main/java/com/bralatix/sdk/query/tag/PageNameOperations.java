/*
 * Runs a loop tag over journal page name operations. The one-argument eval builds a journal
 * request from sticky attributes and passes it to the full eval. That eval picks an iterator and
 * view type from the "type" attribute. In a child scope it publishes the document type and a view
 * URL, applies chunking, and evaluates children once per operation kept, ending with evalNones on
 * the count. Static helpers store and read the current operation in a scope variable.
 */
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
 * Loops over page name operations of the requested type (all, added, renamed or removed).
 */
public class PageNameOperations extends PageNamesJournalRequestTag {
    public PageNameOperations(Configuration config) {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        eval(scope, out, PageNames.applyStickyAttributesToJournalRequest(this, scope), false);
    }

    /**
     * setCurrentJournalRequest controls whether the child scope exposes jreq as its current
     * journal request.
     */
    public void eval(Scope scope, PrintWriter out, JournalRequest jreq, boolean setCurrentJournalRequest)
            throws IOException {

        final Context context = scope.getContext();
        Journal j = context.getJournal();
        String type = getType(scope);

        PageNameOperationIterator iter = null;
        String viewType = null;

        // Any other value, such as "all" or an unrecognised "moved", falls through to all
        // operations with view type "allpagenameoperations".
        if (TYPE_ADDED.equals(type)) {
            iter = j.getAddedPageOperations(jreq);
            viewType = "addpagenameoperations";
        } else if (TYPE_RENAMED.equals(type)) {
            iter = j.getRenamedPageOperations(jreq);
            viewType = "changepagenameoperations";
        } else if (TYPE_REMOVED.equals(type)) {
            iter = j.getRemovedPageOperations(jreq);
            viewType = "removepagenameoperations";
        } else {
            iter = j.getAllPageOperations(jreq);
            viewType = "allpagenameoperations";
        }

        int loopcounter = 0;

        Scope s = scope.create(this);

        if (setCurrentJournalRequest) {
            s.setCurrentJournalRequest(jreq);
        }

        // The URL from the current generator gets the view type and, when a title is given, a
        // sticky "title" parameter.
        TractionUrl pageNameOperationsURL = scope.getCurrentUrlGenerator().getUrl(context).copy();
        pageNameOperationsURL.setType(viewType);

        String title = getTitle(scope);

        if (title != null) {
            pageNameOperationsURL.setParameter("title", title);
            pageNameOperationsURL.stickParameter("title");
        }

        // This is set on the enclosing scope, not on the child scope s.
        scope.setCurrentUrlGenerator(pageNameOperationsURL.getUrlGenerator());

        Entries.setDocumentType(s, DocumentType.pageNameOperationType());
        s.setVariable(VAR_PAGE_NAME_OPERATIONS_URL, pageNameOperationsURL);

        // Chunking is applied before the loop so that loopmax limits how many operations the loop
        // accepts.
        int loopmax = PageNames.applyChunkingAndReturnLoopMax(this, jreq, iter, s);
        ChunkNavigation chunkNav = PageNames.supportschunking(this, scope) ? 
                scope.getContext().getTractionView().getChunkNavigation() : null;
        
        while (iter.hasNext()) {

            PageNameOperation op = iter.nextPageNameOperation();
            setCurrentPageNameOperation(s, op);
            s.setCurrentReference(op);

            // The test runs after the operation is already placed in s but before children run. A
            // rejected item is therefore neither counted for chunk navigation nor rendered. More
            // results count as remaining if the iterator or the request reports them.
            if (!shouldContinueLoop(loopcounter++, iter.hasNext() || jreq.hadMoreResults(), s, loopmax)) {
                break;
            }

            if (chunkNav != null) {
                chunkNav.countResult();
            }

            evalChildren(s, out);
        }

        // loopcounter includes the item that stopped the loop, because it was incremented before
        // the check.
        evalNones(loopcounter, s, out);
    }

    public static final void setCurrentPageNameOperation(Scope scope, PageNameOperation op) {
        scope.setVariable(PageNameOperations.VAR_PAGE_NAME_OPERATION, op);
    }

    public static final PageNameOperation getCurrentPageNameOperation(Scope scope) {
        return (PageNameOperation)scope.getVariable(PageNameOperations.VAR_PAGE_NAME_OPERATION);
    }

    public static final String ATTR_TYPE = "type";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_ADDED = "added";
    public static final String TYPE_RENAMED = "renamed";
    public static final String TYPE_REMOVED = "removed";

    /**
     * A missing "type" attribute means "all".
     */
    protected String getType(Scope scope) {
        return getAttributeValue(ATTR_TYPE, scope, TYPE_ALL);
    }

    @Override
    public String getSlice(Scope scope) {
        return getAttributeValue("slice", scope);
    }

    @Override
    public DateRange getFocusRange(Scope scope) {
        // No focus range is applied to this tag.
        return null;
    }

    @Override
    public String getProj(Scope scope) {
        return getAttributeValue("proj", scope);
    }

    @Override
    public int getSort(Scope scope) {
        // "sort" is parsed as an integer, with -1 when it is absent or not a number.
        return NativeTypeConversion.string2int(getAttributeValue("sort", scope), -1);
    }

    public static final String VAR_PAGE_NAME_OPERATIONS_URL = "pagenameoperations.url";
    private static final String VAR_PAGE_NAME_OPERATION="current.PageNameOperation";

    public String getTitle(Scope scope) {
        return getAttributeValue("title", scope);
    }
}
