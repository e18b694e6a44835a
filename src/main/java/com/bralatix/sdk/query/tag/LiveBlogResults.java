/*
 * Runs the query of the current live blog request and loops over the refresh result of each entry.
 * getValues gets or creates the LiveBlogRequest and records the refresh and preview flags. Unless
 * checkAvailableQ says no, it fetches the matching entries and the refresh states posted in the
 * form, then has the journal compute the refresh results. onBeforeLoop publishes the per-status
 * counts and the view properties once. modifyScope makes each result's entry, status and
 * LiveBlogResult current, then calls modifyScopeOther for subclasses.
 */
package com.bralatix.sdk.query.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.rpc.tag.GwtRpcLiveBlog;
import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.traction.client.live.ResultSetDocumentStatusType;
import com.bralatix.gwt.view.client.liveblog.LiveBlogResult;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the entries that are matched by the current live blog request.
 */
public class LiveBlogResults
    extends IteratorLoopTag<RefreshResult<Entry>, RefreshResults<Entry>> {

    /**
     * Exposes the counts of a RefreshResults through GetProperty, so templates can read them by
     * name. Each lookup asks the results again, and nothing is cached.
     */
    private static final class Counts
        implements GetProperty {

        private final RefreshResults<Entry> results;

        private Counts(final RefreshResults<Entry> results) {
            this.results = results;
        }

        @Override
        public final String getProperty(final String name) {
            // A blank name gives null. "total" matches in any case and returns the total count as
            // a string. Any other name is tried as a status name and gives that status's count, or
            // null when enumFromString finds no match.
            if (StringUtils.isBlank(name)) return null;
            if ("total".equalsIgnoreCase(name)) {
                return NativeTypeConversion.intToString(getTotal());
            }
            final RefreshResult.Status status = ObjectsUtil.enumFromString(RefreshResult.Status.class,
                                                                           name,
                                                                           null);
            if (status != null) {
                return NativeTypeConversion.intToString(getCount(status));
            }
            return null;
        }

        @Override
        public final Set<String> getPropertyNames() {
            // The property names on offer: "total" plus the five status names in lower case, such
            // as "added" and "deleted".
            return ImmutableSet.of("total",
                                   RefreshResult.Status.ADDED.name().toLowerCase(),
                                   RefreshResult.Status.UNMODIFIED.name().toLowerCase(),
                                   RefreshResult.Status.MODIFIED.name().toLowerCase(),
                                   RefreshResult.Status.REMOVED.name().toLowerCase(),
                                   RefreshResult.Status.DELETED.name().toLowerCase());
        }

        final int getTotal() {
            return results.getTotalCount();
        }

        final int getCount(final RefreshResult.Status status) {
            return results.getCount(status);
        }
    }

    /**
     * Variable that tracks if the current live blog is an refresh or an update.
     * This variable is set to <code>true</code> for a refresh, <code>false</code> for
     * an update.
     */
    public static final String VAR_RESULTS_REFRESH = "liveblog.results.refresh";

    /**
     * Variable that tracks if the current live blog is a preview of a refresh request.
     */
    public static final String VAR_RESULTS_PREVIEW = "liveblog.results.preview";

    /**
     * Variable that tracks if the results have more results.
     */
    public static final String VAR_RESULTS_HASMORE = "liveblog.results.hasmore";

    /**
     * Variable that tracks the counts per status in the results.
     */
    public static final String VAR_RESULTS_COUNT = "liveblog.results.count";

    /**
     * A boolean variable indicating if the current result has a document
     * on the server or not.
     */
    public static final String VAR_RESULT_HASENTRY = "liveblog.result.hasentry";

    /**
     * A string variable holding the lowercase refresh status of the current result:
     * added, unmodified, modified, removed or deleted.
     */
    public static final String VAR_RESULT_STATUS = "liveblog.result.status";

    public static final LiveBlogRequest getOrCreateRequest(final Scope scope) {
        // The supplier builds a request from the scope's current journal request through the SDK
        // factory. It is handed to getOrCreateCurrent instead of being called here.
        return scope.getOrCreateCurrent(LiveBlogRequest.class,
                                        () -> scope.getContext().getSdkFactory().createLiveBlogRequest(scope.getCurrentJournalRequest()));
    }

    private static final String VIEW_PROP_NAME_LIVEBLOG_ENTRY_TYPE = "liveblog_type";

    public LiveBlogResults(final Configuration config) {
        super(config);
    }

    @Override
    public final int getMaxAttribute(final Scope scope) {
        // The max attribute is ignored and no skip is applied, so the loop visits every refresh
        // result, whatever its status.
        return Integer.MAX_VALUE;
    }

    @Override
    public final void applySkipAttribute(final Scope scope,
                                         final Iterator<?> iter) {
        // no skipping
    }

    @Override
    protected final RefreshResults<Entry> getValues(final Scope scope,
                                                    final Scope localScope) {
        final LiveBlogRequest request = getOrCreateRequest(scope);
        // Both flags are written to the local scope before any query runs, so they are set even
        // when checkAvailableQ returns false.
        localScope.putBooleanProperty(VAR_RESULTS_REFRESH,
                                      request.getRequestMode() == LiveBlogRequest.Mode.REFRESH);
        localScope.putBooleanProperty(VAR_RESULTS_PREVIEW,
                                      request.isPreviewRefresh());

        // When this returns false, jrequest stays null. The query is skipped, the states map and
        // the entries are empty, and the default journal request is passed on instead.
        final boolean ready = checkAvailableQ(scope);

        CJournalRequest jrequest;
        if (ready) {
            jrequest = request.createJournalRequestForQuery();
        } else {
            jrequest = null;
        }
        final Map<Long, String> refreshRequestStates;
        final EntryIterator entries;
        // createJournalRequestForQuery can also give null. That case takes the same empty path as
        // a request that is not ready.
        if (jrequest == null) {
            refreshRequestStates = ImmutableMap.of();
            entries = EntryIterator.EMPTY_ENTRY_ITERATOR;
        } else {
            // Refresh states posted by the client, keyed by a Long id, are passed with the entries
            // into the refresh computation.
            refreshRequestStates = scope.getContext().getFormParser().getRefreshRequestStates();
            entries = scope.getContext().getJournal().getEntries(jrequest);
        }

        // The computation below always gets a journal request. Only a real query request is made
        // current on the local scope, and the default request is not set as current.
        if (jrequest == null) {
            // no query journal request, so fall back to the default one
            jrequest = scope.getContext().getDefaultJournalRequest();
        } else {
            // make the query's journal request current for the entry results
            localScope.setCurrentJournalRequest(jrequest);
        }

        return scope.getContext().getJournal().computeEntryRefreshResults(new JournalRequest.SimpleRefreshParameters(refreshRequestStates,
                                                                                                                     jrequest,
                                                                                                                     entries));
    }

    @Override
    protected final void onBeforeLoop(final Scope scope,
                                      final RefreshResults<Entry> results) {
        // One Counts object is shared by the scope variable and by setViewProperties, and both
        // read live from the same results.
        final Counts counts = new Counts(results);
        scope.setVariable(VAR_RESULTS_COUNT,
                          counts);
        setViewProperties(scope,
                          results,
                          counts);

        scope.putBooleanProperty(VAR_RESULTS_HASMORE,
                                 results.hasMoreResults());
    }

    @Override
    protected final void modifyScope(final Scope scope,
                                     final RefreshResults<Entry> results,
                                     final RefreshResult<Entry> result,
                                     final int loopCounter) {
        // getDocument can be null, which the hasentry flag below records. The entry-specific scope
        // setup runs only when an entry exists.
        final Entry entry = result.getDocument();

        Entries.setCurrentDocument(scope,
                                   entry);
        scope.setCurrentEntry(entry);
        if (entry != null) {
            entry.modifyScopeForEntryResult(scope);
        }

        scope.setCurrent(RefreshResult.class,
                         result);
        scope.putBooleanProperty(VAR_RESULT_HASENTRY,
                                 entry != null);
        // The status goes into scope as its lowercase enum name; for example, MODIFIED becomes
        // "modified".
        scope.setVariable(VAR_RESULT_STATUS,
                          result.getRefreshStatus().name().toLowerCase());

        // The LiveBlogResult is made current before modifyScopeOther runs, so subclass hooks can
        // read it from the scope or use the argument.
        final LiveBlogResult liveBlogResult = createLiveBlogResult(scope.getContext(),
                                                                   result);
        scope.setCurrent(LiveBlogResult.class,
                         liveBlogResult);

        modifyScopeOther(scope,
                         results,
                         result,
                         loopCounter,
                         liveBlogResult);
    }

    /**
     * Empty hook, called as the last step of modifyScope for each result. Subclasses override it
     * to publish extra per-result values.
     */
    protected void modifyScopeOther(final Scope scope,
                                    final RefreshResults<Entry> results,
                                    final RefreshResult<Entry> result,
                                    final int loopCounter,
                                    final LiveBlogResult liveBlogResult) {
        // do nothing
    }

    protected final LiveBlogResult createLiveBlogResult(final Context context,
                                                        final RefreshResult<Entry> result) {
        // An id that stringToLong cannot parse becomes Long.MIN_VALUE. The relative date text
        // compares the result date with the context's current date. The region token is null when
        // the result has no document, and the last argument is always null.
        return new LiveBlogResult(NativeTypeConversion.stringToLong(result.getId(),
                                                                    Long.MIN_VALUE),
                                  result.getDisplayName(),
                                  result.getStateHash(),
                                  result.getDate(),
                                  DateFormats.getRelativeDate(result.getDate(),
                                                              context.getTodaysDate(),
                                                              0,
                                                              true),
                                  result.getStateModificationDate(),
                                  getResultSetDocumentStatusType(result.getRefreshStatus()),
                                  getRegionToken(result.getDocument()),
                                  null);
    }

    /**
     * Maps a refresh status to the matching result set document status type.
     *
     * @param refreshStatus original status
     *
     * @return the matching status type
     */
    protected final ResultSetDocumentStatusType getResultSetDocumentStatusType(final RefreshResult.Status refreshStatus) {
        // A switch expression over an enum must be exhaustive, so adding a Status constant breaks
        // compilation until it is mapped here. A null status throws NullPointerException.
        return switch (refreshStatus) {
            case ADDED -> ResultSetDocumentStatusType.ADDED;
            case UNMODIFIED -> ResultSetDocumentStatusType.UNMODIFIED;
            case MODIFIED -> ResultSetDocumentStatusType.MODIFIED;
            case REMOVED -> ResultSetDocumentStatusType.REMOVED;
            case DELETED -> ResultSetDocumentStatusType.DELETED;
        };
    }

    /**
     * Override this to add an 'AvailableQ' to this tag.
     *
     * @param scope
     * @return true if ready, false otherwise
     */
    protected boolean checkAvailableQ(final Scope scope)  {
        // The default of true always lets the query run. An override that returns false gives an
        // empty result set, as described in getValues.
        return true;
    }

    private final String getRegionToken(final Entry entry) {
        if (entry == null) return null;

        // Builds "e#<name>&fqid=<fqid>", then appends "&projid=<id>&projname=<URL-encoded name>"
        // when the entry's project has a default project for comments. Without such a project the
        // token stops after the fqid.
        final StringBuilder region = new StringBuilder(100);

        final TractionId id = entry.getTractionId();
        region.append("e#").append(id.getName()).append("&fqid=")
            .append(id.getFqid());

        // use project override for comments, if exists
        final Project moderationProject = id.getProject().getDefaultProjectForComments(entry.getContext());
        if (moderationProject != null) {
            region.append("&projid=").append(moderationProject.getId())
                .append("&projname=").append(UrlUtil.urlEncodeUTF8(moderationProject.getName()));
        }

        return region.toString();
    }

    private final void setViewProperties(final Scope scope,
                                         final RefreshResults<Entry> results,
                                         final Counts counts) {
        // Called for its effect only: it makes sure a LiveBlogRequest exists in scope before the
        // view properties are filled. Its return value is discarded.
        getOrCreateRequest(scope);
        final ViewData view = GwtRpcView.getOrCreateCurrentView(scope);
        view.putIntProperty("resultCount",
                            counts.getTotal());

        // the nav counts
        final ChunkNavigation chunk = scope.getContext().getTractionView().getChunkNavigation();
        // chunkSize is written only when the view has chunk navigation, and is left out otherwise.
        if (chunk != null) {
            view.putPropertyInt("chunkSize",
                                chunk.getChunkSize());
        }

        // flag whether there are more results, and set the empty text for an empty result
        view.putBooleanProperty("more",
                                results.hasMoreResults());
        // The "empty" view property is set only for an empty result set, so a non-empty view gets
        // no empty text from this method.
        if (results.isEmpty()) {
            setPropertyFromVariableTemplateEval(scope,
                                                SimpleProperties.asPutProperty(view.getProperties()),
                                                "empty",
                                                "empty",
                                                "com.bralatix.sdl.gwtrpc.liveblog#empty");
        }

        // add the remaining live blog view properties
        GwtRpcLiveBlog.setViewProperties(this,
                                         scope,
                                         view);
    }
}
