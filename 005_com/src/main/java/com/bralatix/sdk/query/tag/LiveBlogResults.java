/*
 * Runs a live blog query as a template loop over refresh results. getValues reuses or creates the
 * scope's LiveBlogRequest and, if checkAvailableQ allows, turns it into a journal request. The
 * journal then compares the matching entries with the refresh states parsed from the form, giving
 * one RefreshResult per entry. onBeforeLoop publishes per-status counts and fills the view data.
 * modifyScope then runs for each result, exposing its entry, status and a LiveBlogResult, and ends
 * by calling modifyScopeOther for subclasses. The loop maximum is fixed at Integer.MAX_VALUE and
 * the skip attribute is ignored.
 */
package com.bralatix.sdk.query.tag;

import com.google.common.collect.ImmutableMap;
import com.bralatix.gwt.rpc.tag.GwtRpcLiveBlog;
import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.traction.client.live.ResultSetDocumentStatusType;
import com.bralatix.gwt.view.client.liveblog.LiveBlogResult;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LiveBlogRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RefreshResult;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ChunkNavigation;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LiveBlogResults extends IteratorLoopTag<RefreshResult<Entry>, RefreshResults<Entry>> {

    // true when the query is in refresh mode
    public static final String VAR_RESULTS_REFRESH = "liveblog.results.refresh";

    // true when the query is in preview mode
    public static final String VAR_RESULTS_PREVIEW = "liveblog.results.preview";

    // true when there are more refresh results for this request
    public static final String VAR_RESULTS_HASMORE = "liveblog.results.hasmore";

    // counts of how many results by status
    public static final String VAR_RESULTS_COUNT = "liveblog.results.count";

    // if the result has an Entry
    public static final String VAR_RESULT_HASENTRY = "liveblog.result.hasentry";

    // the raw status from the iterator
    public static final String VAR_RESULT_STATUS = "liveblog.result.status";

    private static final String VIEW_PROP_NAME_LIVEBLOG_ENTRY_TYPE = "liveblog_type";

    /**
     * Fetches the scope's current LiveBlogRequest through getOrCreateCurrent, with a factory that
     * builds one from the scope's current journal request; getValues and setViewProperties both go
     * through here.
     */
    public static final LiveBlogRequest getOrCreateRequest(Scope scope) {
        return scope.getOrCreateCurrent(LiveBlogRequest.class, () -> {
            return scope.getContext().getSdkFactory().createLiveBlogRequest(scope.getCurrentJournalRequest());
        });
    }

    /**
     * Template property view of the result counts: "total" gives the total count and a status name
     * gives that status's count, both as strings; other names give null.
     */
    private static final class Counts implements GetProperty {
        private final RefreshResults<Entry> results;


        private Counts(RefreshResults<Entry> results) {
            super();
            this.results = results;
        }

        @Override
        public final String getProperty(String name) {
            // Blank names, including null and whitespace, return null before any lookup.
            if (StringUtils.isBlank(name)) {
                 return null;
            }

            // The "total" check ignores case and runs before the status lookup.
            if ("total".equalsIgnoreCase(name)) {
                return NativeTypeConversion.intToString(getTotal());
            }

            // The null default means a name that is not a status ends up at the final return null.
            RefreshResult.Status status = ObjectsUtil.enumFromString(RefreshResult.Status.class, name, null);
            if (status != null) {
                return NativeTypeConversion.intToString(getCount(status));
            }

            return null;
        }

        @Override
        public final String[] getPropertyNames() {
            // Lists "total" plus each status name lowercased, e.g. ADDED becomes "added".
            return new String[] { "total", //
                    RefreshResult.Status.ADDED.name().toLowerCase(),   //
                    RefreshResult.Status.UNMODIFIED.name().toLowerCase(), //
                    RefreshResult.Status.MODIFIED.name().toLowerCase(),   //
                    RefreshResult.Status.REMOVED.name().toLowerCase(),  //
                    RefreshResult.Status.DELETED.name().toLowerCase() //
                    };
        }

        final int getTotal() {
            return results.getTotalCount();
        }

        final int getCount(RefreshResult.Status status) {
            return results.getCount(status);
        }
    }

    /**
     * No cap on the number of iterations; the result set alone decides how many run.
     */
    @Override
    public final int getMaxAttribute(Scope scope) {
        return Integer.MAX_VALUE;
    }

    /**
     * The empty body means a skip attribute has no effect on the iterator.
     */
    @Override
    public final void applySkipAttribute(Scope scope, Iterator<?> iter) {
        // we do not support skipping
    }

    /**
     * Builds the results the loop walks, and sets the refresh and preview flags on the loop scope
     * first so the markup can branch on them.
     */
    @Override
    protected final RefreshResults<Entry> getValues(Scope scope, Scope localScope) {

        // lookup or create the request
        LiveBlogRequest request = getOrCreateRequest(scope);

        // setup variables based on the state of the request -- these can
        // then be used by subclasses to generate the correct markup
        localScope.putBooleanProperty(VAR_RESULTS_REFRESH, request.getRequestMode() == LiveBlogRequest.Mode.REFRESH);
        // True when the request is a preview refresh.
        localScope.putBooleanProperty(VAR_RESULTS_PREVIEW, request.isPreviewRefresh());

        // only build the query when it is ready to run -- default is always
        // true, but can be overridden by subclasses
        CJournalRequest jrequest = null;
        // When this returns false, jrequest stays null and the query is never built.
        if (checkAvailableQ(scope)) {
            jrequest = request.createJournalRequestForQuery();
        }

        // compute the result refresh objects
        Map<Long, String> refreshRequestStates;
        EntryIterator entries;
        // With no journal request, an empty state map and the empty iterator still go through
        // computeEntryRefreshResults, so the loop gets its results from the same call either way.
        if (jrequest == null) {
            refreshRequestStates = ImmutableMap.of();
            entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
        } else {
            // Refresh states come from the submitted form, keyed by Long.
            refreshRequestStates = scope.getContext().getFormParser().getRefreshRequestStates();
            entries = scope.getContext().getJournal().getEntries(jrequest);
        }
        // Set on the loop scope even when null, so nested tags see exactly the request used here.
        localScope.setCurrentJournalRequest(jrequest);

        return scope.getContext().getJournal().computeEntryRefreshResults( //
                new JournalRequest.SimpleRefreshParameters(refreshRequestStates, //
                        jrequest, entries));
    }

    @Override
    protected final void onBeforeLoop(Scope scope, RefreshResults<Entry> results) {
        // Counts reads from results on each property access rather than copying the numbers.
        Counts counts = new Counts(results);
        scope.setVariable(VAR_RESULTS_COUNT, counts);

        // update the view;
        setViewProperties(scope, results, counts);

        // set this last
        scope.putBooleanProperty(VAR_RESULTS_HASMORE, results.hasMoreResults());
    }


    @Override
    protected final void modifyScope(Scope scope, //
            RefreshResults<Entry> results, //
            RefreshResult<Entry> result, //
            int loopCounter) {

        // The document can be null; the hasentry flag below records that case for the template.
        Entry entry = result.getDocument();
        Entries.setCurrentDocument(scope, entry);
        scope.setCurrentEntry(entry);

        // Only a present entry gets to add its own per-result scope values.
        if (entry != null) {
            entry.modifyScopeForEntryResult(scope);
        }

        scope.setCurrent(RefreshResult.class, result);
        scope.putBooleanProperty(VAR_RESULT_HASENTRY, (entry != null));
        // Exposed lowercased, e.g. MODIFIED gives "modified".
        scope.setVariable(VAR_RESULT_STATUS, result.getRefreshStatus().name().toLowerCase());

        // create and iteration specific information object
        LiveBlogResult liveBlogResult = createLiveBlogResult(scope.getContext(), result);
        // Made current after the entry and status are set, so modifyScopeOther receives it fully
        // built.
        scope.setCurrent(LiveBlogResult.class, liveBlogResult);

        // call the lifecycle method
        modifyScopeOther(scope, results, result, loopCounter, liveBlogResult);
    }

    /**
     * Lifecycle so subclasses can do more initialization of the modified scope
     */
    protected void modifyScopeOther(Scope scope, //
            RefreshResults<Entry> results, //
            RefreshResult<Entry> result, //
            int loopCounter, //
            LiveBlogResult liveBlogResult) {

    }

    /**
     * Create the object representing the per iteration information
     */
    protected final LiveBlogResult createLiveBlogResult(Context context, RefreshResult<Entry> result) {
        // Parses the result id to a long with Long.MIN_VALUE as the fallback. Builds a relative
        // date against the context's today date and maps the status. Adds the region token, which
        // is null when there is no document. The last argument is always null.
        return new LiveBlogResult( //
                NativeTypeConversion.stringToLong(result.getId(), Long.MIN_VALUE),
                result.getDisplayName(), result.getStateHash(), result.getDate(), //
                DateFormats.getRelativeDate(result.getDate(), context.getTodaysDate(), 0, true), //
                result.getStateModificationDate(), getResultSetDocumentStatusType(result.getRefreshStatus()), //
                getRegionToken(result.getDocument()),
                null);
    }


    protected final ResultSetDocumentStatusType getResultSetDocumentStatusType(RefreshResult.Status refreshStatus) {
        // The switch expression has no default, so it must name every Status constant to compile;
        // a null status throws NullPointerException.
        return switch (refreshStatus) {
            case ADDED -> ResultSetDocumentStatusType.ADDED;
            case UNMODIFIED -> ResultSetDocumentStatusType.UNMODIFIED;
            case MODIFIED -> ResultSetDocumentStatusType.MODIFIED;
            case REMOVED -> ResultSetDocumentStatusType.REMOVED;
            case DELETED -> ResultSetDocumentStatusType.DELETED;
        };
    }

    /**
     * Allows subclasses to run some action prior to starting the loop to include possible error situations. This method
     * should return true only if a query is ready to be executed
     */
    protected boolean checkAvailableQ(Scope scope) {
        // Default lets the query always run.
        return true;
    }

    /**
     * Builds the region token for the entry, including its default project for comments when there is one
     */
    private final String getRegionToken(Entry entry) {
        // No entry, no token; createLiveBlogResult passes this null along.
        if (entry == null) {
            return null;
        }

        StringBuilder region = new StringBuilder(100);
        TractionId id = entry.getTractionId();
        // E.g. name "foo" and fqid "x" give "e#foo&fqid=x"; these two parts are appended without
        // URL encoding.
        region.append("e#").append(id.getName()).append("&fqid=").append(id.getFqid());

        // The project's default project for comments decides whether the projid and projname parts
        // are added. Only the name is URL encoded.
        Project moderationProject = id.getProject().getDefaultProjectForComments(entry.getContext());
        if (moderationProject != null) {
            region.append("&projid=").append(moderationProject.getId());
            region.append("&projname=").append(UrlUtil.urlEncodeUTF8(moderationProject.getName()));
        }

        return region.toString();
    }

    /**
     * Fills the current view data with the hit total, optional chunk size, the more flag and, for
     * empty results, the "empty" property. It then hands off to GwtRpcLiveBlog.
     */
    private final void setViewProperties(Scope scope, RefreshResults<Entry> results, Counts counts) {

        // Called for its side effect of making sure a LiveBlogRequest is current; the returned
        // value is not used here.
        getOrCreateRequest(scope);

        // return a view data
        ViewData view = GwtRpcView.getOrCreateCurrentView(scope);

        // total number of hits
        view.putIntProperty("resultCount", counts.getTotal());

        // chunkSize is only written when the view has chunk navigation.
        ChunkNavigation chunk = scope.getContext().getTractionView().getChunkNavigation();
        if (chunk != null) {
            view.putPropertyInt("chunkSize", chunk.getChunkSize());
        }
        view.putBooleanProperty("more", results.hasMoreResults());

        // Only when there are no results is the template for "empty" evaluated into the view's
        // properties.
        if (results.isEmpty()) {
            setPropertyFromVariableTemplateEval(scope, SimpleProperties.asPutProperty(view.getProperties()), "empty",
                    "empty", "com.bralatix.sdl.gwtrpc.liveblog#empty");
        }

        // Runs last, after every property above is in the view.
        GwtRpcLiveBlog.setViewProperties(this, scope, view);
    }
}
