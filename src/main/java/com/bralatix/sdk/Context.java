package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.settings.SettingManager;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.function.Supplier;

/**
 *  This is Traction's context/holder object. It holds major components of the
 *  request like the {@link TractionView view system}, {@link Journal journal},
 *  etc.
 */

public abstract class Context implements AutoCloseable {
    /*
     *  This is the volume identity list.
     */

    public static final char VOL_FULL = 'n';
    public static final char VOL_BRIEF = 'y';
    public static final char VOL_TITLES = 't';
    public static final char VOL_COMMENTS = 'c';
    public static final char VOL_SNIPPETS = 's';
    public static final char VOL_DETAILS = 'd';
    public static final char VOL_FEED = 'f';

    /*
     *  Comment volume codes.
     */

    public static final char COMMENTVOL_EXPANDED = 'e';
    public static final char COMMENTVOL_COLLAPSED = 'c';
    public static final char COMMENTVOL_HIDDEN = 'h';

    public static enum VolumeType {
        /**
         * Each defaults string holds one volume code per position, and blockIdx selects which of
         * the two cookie blocks stores it.
         */
        CONTENT("ynfynnysf", 0),
        COMMENTS("eecceccce", 1);

        /**
         * Must match the number of constants; getDefaultVolumeSettings repeats the defaults
         * strings in block order and must stay in step with them.
         */
        public final static int COUNT = 2;

        private final String defaults;
        private final int blockIdx;

        private VolumeType(String defaults, int blockIdx) {
            this.defaults = defaults;
            this.blockIdx = blockIdx;
        }

        public String getDefaults() {
            return defaults;
        }

        public int getCookieBlockIndex() {
            return blockIdx;
        }

        public final static String[] getDefaultVolumeSettings() {
            return new String[]{"ynfynnysf", "eecceccce"};
        }
    }

    @Beta
    public static enum Volume {
        TITLES(VOL_TITLES),
        DETAILS(VOL_DETAILS),
        SNIPPETS(VOL_SNIPPETS),
        FEED(VOL_FEED),
        BRIEF(VOL_BRIEF),
        FULL(VOL_FULL),
        COMMENTS(VOL_COMMENTS);

        public final char code;

        /**
         * Any unknown code maps to defaultValue, which may be null.
         */
        public static final Volume fromChar(char c, Volume defaultValue) {
            switch (c) {
                case (VOL_TITLES):
                    return TITLES;
                case (VOL_DETAILS):
                    return DETAILS;
                case (VOL_SNIPPETS):
                    return SNIPPETS;
                case (VOL_FEED):
                    return FEED;
                case (VOL_BRIEF):
                    return BRIEF;
                case (VOL_FULL):
                    return FULL;
                case (VOL_COMMENTS):
                    return COMMENTS;
                default:
                    return defaultValue;
            }
        }

        private Volume(char code) {
            this.code = code;
        }
    }

    /*
     *  HTTP request.
     */

    public abstract TractionRequest getRequest();

    /*
     *  HTTP response.
     */

    public abstract TractionResponse getResponse();

    /*
     *  UserAgent of the request.
     */

    public abstract UserAgent getUserAgent();

    /*
     *  HTTP output streams.
     */

    public abstract TractionOutputStream getOutputStream() throws IOException;

    public abstract PrintWriter getWriter();

    /*
     *  This is an implementation of AutoCloseable, which means it can be used
     *  in the 'try with resources' syntax.
     */

    public abstract void close(); // no throws

    /*
     *  Shared object data storage.
     */

    public abstract SharedData getSharedData();

    public abstract TractionSecurityManager getSecurityManager();

    public abstract VisibleProjects getProjects();

    /*
     *  Do not call this outside of code specifically documented to do so.
     */

    public abstract TractionSecurityManager getSecurityManager(User user);

    /*
     *  This is the current value of incomplete expressions within some query
     *  string.
     */

    public abstract AmbiguousExpression getAmbiguousRapidSelectorExpression();

    /*
     *  The CJournalRequest for the current request.
     */

    public abstract CJournalRequest getDefaultJournalRequest();

    public abstract void setDefaultJournalRequest(CJournalRequest jreq);

    /*
     *  Create a new, clean, journal request copy of the default journal request.
     */

    public final JournalRequest createCleanJournalRequest() {
        // Works on a copy so the default request for the current request is left untouched.
        final JournalRequest jreq = this.getDefaultJournalRequest().copy();
        jreq.setProjects(null);
        jreq.setTargetUser(null);

        /*
         *  The focus range here is determined by the current date.
         */

        jreq.setFocusRange(StandardDateRange.createSimpleAllInstance(
                this.getTodaysDate()));
        // Disables chunking; the two -1 arguments are passed as they stand to the query builder.
        QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, -1);
        jreq.setSuggestedMaxCandidateResults(this.getServer().getSettings()
                .getSuggestedMaxCandidateResultsDefault());
        jreq.setSortOrder(0);

        /*
         *  The volume is set to comments and the comment volume to expanded.
         */

        jreq.setVolume(VOL_COMMENTS);
        jreq.setCommentVolume(COMMENTVOL_EXPANDED);

        jreq.setDraftPreviewMode(true);

        /*
         *  Clear any filters and search.
         */

        jreq.setFilters(JournalRequest.NO_FILTERS);
        jreq.setCustomFilter(null);
        jreq.setSearch(null);

        /*
         *  Ensure the request doesn't pollute the result stream with the
         *  rendering of the last query.
         */

        jreq.setRenderer(null);
        jreq.setEntryFormat(null);

        /*
         *  Always show images and links if possible.
         */

        jreq.setShowImages(true);
        jreq.setShowLinks(true);
        jreq.setFullyQualifyLinks(false);

        /*
         *  Reset other information as needed.
         */

        jreq.setEntriesToSkip(null);
        jreq.setUnifiedSearchFindContext(null);

        return jreq;
    }

    /*
     *  This is a shortcut into journal requests used for handling file
     *  requests. This function will clean the default journal request
     *  to something more suitable for generating a file list.
     */

    @Beta
    public final SimpleFileRequest<File> createCleanFileRequest() {
        final SimpleFileRequest<File> req = new SimpleFileRequest<File>(createCleanJournalRequest());
        req.setSortOrder(FileRequest.SortOrder.NONE, FileRequest.DirectorySortOption.NONE);
        req.setOffset(0);
        // A value of -1 is passed for the maximum number of results.
        req.setMaxResults(-1);
        req.setCustomFilter(null);
        req.setSearch(null);
        req.setCollectStatistics(false);
        return req;
    }

    /*
     *  This is the scope that is maintained for the current request.
     */

    public abstract Scope getCurrentScope();
    public abstract Scope setCurrentScope(Scope scope); // returns prior scope value

    /*
     *  Changes the scope and returns a resource that restores the prior scope
     *  when closed. If the scope is unchanged, a no-op resource is returned.
     */

    public final Resource changeScope(Scope newScope) {
        // The new scope is set before the comparison, so the scope changes even when a no-op
        // resource comes back; the check is by reference.
        final Scope oldScope = this.setCurrentScope(newScope);

        if (oldScope == newScope) {
            return ResourceUtil.NO_OP_RESOURCE;
        } else {
            // Closing the resource restores the prior scope; close them in reverse order when
            // scope changes are nested.
            return ResourceUtil.createResourceWithTaskOnClose(() -> this.setCurrentScope(oldScope));
        }
    }

    /*
     *  This is the current RapidSelector in use for the current request.
     */

    public abstract RapidSelector getRapidSelector();

    /*
     *  Request start day for the current HTTP request.
     */

    public final Date getTodaysDate() {
        return this.getRequest().getTodaysDate();
    }

    /*
     *  Shared request-specific objects.
     */

    public abstract FormParser getFormParser();
    public abstract ViewGenUtil getViewGenUtil();
    public abstract ViewActionHandler getViewActionHandler();
    public abstract ViewAssembly getViewAssembly();
    public abstract TractionView getTractionView();
    public abstract User getUser();

    /*
     *  This is the original SDK URL used for the request.
     */

    public abstract CTractionUrl getOriginalUrl();

    /*
     *  This is the current SDK URL.
     */

    public abstract CTractionUrl getUrl();

    public abstract void setUrl(CTractionUrl url);

    public abstract Resource changeUrl(TractionUrl url);

    public abstract Resource changeUrlAndFullyQualifiedMode(TractionUrl url);

    /*
     *  For the current URL, should we use fully qualified links?
     */

    public abstract boolean getFullyQualifyLinks();

    public abstract void setFullyQualifyMode(int mode);

    public abstract Resource changeFullyQualifiedMode(int mode);

    public abstract int getFullyQualifyMode();

    /**
     *  This is the draft-preview boolean.
     *
     *  @return The previous preview mode value.
     */

    public abstract boolean setDraftPreviewMode(boolean draftPreviewMode);

    public final Resource changeDraftPreviewMode(boolean isDraftPreviewMode) {
        final boolean oldDraftPreviewMode = this.setDraftPreviewMode(isDraftPreviewMode);

        // When the mode is unchanged, closing does nothing, so closing a nested change never
        // overwrites an outer value.
        if (oldDraftPreviewMode == isDraftPreviewMode) {
            return (ResourceUtil.NO_OP_RESOURCE);
        } else {
            return ResourceUtil.createResourceWithTaskOnClose(
                    () -> this.setDraftPreviewMode(oldDraftPreviewMode));
        }
    }

    /**
     *  Sets whether hidden articles are included.
     */

    public abstract boolean setIncludeHiddenArticles(boolean bool);

    /*
     *  These are some subsystem hooks inside this context.
     */

    public abstract Journal getJournal();
    public abstract IncludeManager getIncludeManager();
    public abstract SdkFactory getSdkFactory();
    public abstract SdlFactory getSdlFactory();
    public abstract SettingManager getSettingManager();

    /*
     *  The Server overseeing this process.
     */

    public abstract Server getServer();

    /*
     *  This is the current logo (if any) for this request.
     */

    public abstract Logo getLogo();
    public abstract void setLogo(Logo logo);

    /*
     *  This is the current Personal object.
     */

    public abstract Personal getPersonal();

    /*
     *  This is the browser id value used to correlate requests from one
     *  particular browser.
     */

    public abstract String getBrowserIdValue();

    public abstract UTCDisplayDateFormats.Options getDefaultRelativeDateFormatOptions();

    /*
     *  HTTP client for outbound web requests.
     */

    public abstract HttpBrowser getWebBrowser();

    /*
     *  Whether this request is self-induced.
     */

    public final boolean isSelfInduced() {
        return this.getRequest().isSelfInduced();
    }

    /*
     *  Whether this request can be assumed to be from a human-run user agent.
     */

    public final boolean isInteractive() {
        return this.getRequest().isInteractive();
    }

    /*
     *  Redirects the response to the given URL and completes the view by
     *  throwing a ViewCompleteException.
     */

    public final void sendRedirectAndCompleteView(String url) throws IOException {
        this.sendRedirectAndCompleteView(url, false);
    }

    public final void sendRedirectAndCompleteView(String url, boolean internal) throws IOException {
        // The exception is always thrown after the redirect, so code following a call to this
        // method never runs; callers must let ViewCompleteException propagate.
        this.getResponse().sendRedirect(url, internal);
        throw (new ViewCompleteException());
    }

    /*
     *  This is a "secure background request check".
     */

    @Beta
    public abstract void checkSecureBackgroundRequestX(Supplier<String> messageSupplier) throws AuthenticationException;

    public abstract boolean checkBrowserIdQ();
    public abstract void checkBrowserIdX();
}
