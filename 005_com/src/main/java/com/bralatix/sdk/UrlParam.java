package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.ViewType;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Names of URL query parameters shared by views, actions and RPC calls. The string values appear
 * in URLs, so changing one breaks existing links and the code that reads them.
 */
public class UrlParam {
    public static final String PROJ = "proj";

    public static final String TYPE = "type";

    /**
     * Names the RPC method in RPC requests.
     */
    public static final String GWTRPC_METHOD = "rpcMethod";

    public static final String REC = "rec";

    public static final String CAT = "cat";

    /** scope of entries returned by the StagingView. "my", "all", "star", etc. */
    public static final String RS = "rs";

    /** controls whether project inboxes should be displayed in the staging view */
    public static final String RSIN = "rsin";

    /**
     * Start of a date range. It pairs with EDATE.
     */
    public static final String SDATE = "sdate";

    public static final String EDATE = "edate";

    public static final String BRIEF = "brief";

    public static final String FIND = "find";

    public static final String CLIENT = "client";

    public static final String HANDLER = "handler";

    public static final String PAGE = "page";

    public static final String FORM = "form";

    public static final String THEME = "theme";

    public static final String LANG = "lang";

    public static final String STYLE = "style";

    public static final String ACTION = "action";

    /** Commonly supported parameter to name an entry */
    public static final String ENTRYID = "entryid";

    /** Named parameter to control the current entry being viewed. */
    public static final String CURENTRY = "curentry";

    public static final String CURITEM = "curitem";

    public static final String CURLIST = "curlist";

    /**
     * The value of this constant differs from its name. Change neither without updating the code
     * that reads the parameter.
     */
    public static final String XREF_TYPE = "xtype";

    public static final String CACHEID = "cacheid";

    public static final String AVOIDCACHE = "avoidcache";

    /**
     * The submit-fallback parameter. Its value carries a "fb_" prefix.
     */
    public static final String FALLBACK_SUBMIT = "fb_submit";

    /** AdminView should copy all of its url parameters to the diff nav buttons */
    public static final String STICKY_PARAMS = "stickyparams";

    /** the number of <code>entryids</code> requested per chunk in TopView or IdeaView */
    public static final String CHUNKSIZE = "chunksize";

    public static final String OFFSET = "offset";

    public static final String NUM_PAGES = "numpages";

    /** the last <code>entryid</code> from the previous rpc call to <code>getIdChunk()</code> */
    public static final String CHUNK_LAST_RESULT_ID = "chunklastresultid";

    /**
     * overrides any default or explicit chunk size to show all results
     */
    public static final String CHUNK_SHOWALL = "chunkshowall";

    /**
     * The parameter should be set if the search was done in order to 
     * display to the user a "No matches" message if there are no
     * matches.
     */
    public static final String WAS_SEARCH = "wassearch";

    public static final String FRAME = "frame";

    public static final String SORT = "sort";

    public static final String SKIN = "skin";

    public static final String ORIG_TYPE = "origtype";

    public static final String LISTENER = "listener";

    public static final String EVENT = "event";

    public static final String DAEMON = "daemon";

    public static final String TITLE = "title";

    /** True referrer URL; full URL, includes ACL parameters. */
    public static final String REFERER = "h_referer";

    /**
     * Additional scope parameter for display modes.
     * Do not confuse with CTractionUrl.constrainParameterString.
     * Used in IterationAnalyticsView.
     */
    @Deprecated
    public static final String SCOPE = "scope";

    /** Comment volume for display modes. */
    public static final String COMMENT_VOLUME = "cvol";

    /** Comment volume for display modes. Set to "1" to include empty threads in a volume of comments. */
    public static final String INCLUDE_EMPTY_THREADS = "emptythreads";

    /** Current section. */
    public static final String SECTION = "section";

    /** Name of wiki article or workspace page. */
    public static final String NAME = "name";

    /** Nameid of wiki article or workspace page. */
    public static final String NAMEID = "nameid";

    /**
     * Whether or not to assume drafts mode. <b>If not specified, the system default is used.</b>
     * <p>
     * Note that this is common to the front end and to GWT RPC calls; therefore, if
     * this parameter indicates live mode outside of the context of preview, then
     * we should ignore the value of this parameter in order to protect against
     * the case where a skin author is using their development skin against a
     * feature-rich system.
     */
    public static final String DRAFTS = "drafts";

    /**
     * "live" or "drafts". If set to live, drafts are excluded from searches and list of entries.
     * <p>
     * Note that this is specific to front end processing. It differs from the
     * GWT RPC <tt>DRAFTS</tt> parameter. The definition is: should the user
     * see their drafts in the result set.
     */
    public static final String DRAFT_MODE = "new_drafts";

    /** The max value field, for reverse lookups */
    public static final String MAX = "max";

    /** The min value field, for reverse lookups */
    public static final String MIN = "min";

    /** The type of entries to filter */
    public static final String ENTRY_TYPE_FILTER = "tf";

    /** The user to filter authors by */
    public static final String AUTHOR_FILTER = "af";

    /**
     * The format for a date result (in the open date parameter) in Hybrid Search
     */
    public static final String RESULT_NORMAL_SDATE = "normalsdate";

    public static final String RESULT_NORMAL_EDATE = "normaledate";

    /**
     * The format for a project result (in the open project parameter)
     * in Hybrid Search.
     */
    public static final String RESULT_NORMAL_PROJ = "normalproj";

    public static final String TASKS_STATUS = "ts";

    public static final String TASKS_MILESTONE = "tm";

    /** The id for a collection */
    public static final String COLLECTION = "collection";

    /**
     * Function name. Used for distinguishing among views that are of same {@link ViewType}.
     */
    public static final String VIEW_FUNCTION_NAME = "f";

    /**
     * Hard-codes the <tt>authenticate</tt> parameter on all OpenID Discovery
     * and open-realms gatherings.
     */
    public static final String OPEN_REALMS_AUTHENTICATE_PARAMETER = "authenticate";

    /** For admin object collection */
    public static final String PATH = "path";

    /** For relative url query parameters, like mobile workspace page links */
    public static final String URL = "url";

    /** For admin object collection */
    public static final String SETTING = "setting";

    /** For selectively choosing a top-level tab for admin object collection display */
    public static final String ADMIN_OBJECT_COLLECTION = "tab";

    /**
     * Invitation key for login view, the key should take the form
     * email.invitationkey
     */
    public static final String INVITATION_KEY = "inv";

    /**
     * The OTP (One Time Password) login key, used for OTP auth on the login view.
     */
    public static final String OTP_LOGIN_KEY = "lk";
    
    /** Used by FakedUpNamedViewRequest to hold the type of the view which initiated the request */
    public static final String SOURCE_VIEW_TYPE = "fromtype";

    /** Link to a specific location within a page or article */
    public static final String ANCHOR = "anchor";
    
    /*#######################################################
     * BELOW, the extended search engine URL parameters are
     * defined.  There should be a one-to-one correspondence
     * between parameters and
     * fields in {@link CSearchRequest}
     
     *#######################################################*/
    /** Query for digital convergence search */
    public static final String EXTSEARCH_QUERY = "query";
    
    /** TBD:
     *  Date Range for extended search.
     *  The format is 
     *   <date1>-<date2>, or
     *   <date>, or
     *   null (if no date range is specified)
     *   <date1> should be the earlier date and <date2> will be the later date
     */
    public static final String EXTSEARCH_DATE_RANGE = "daterange";
    
    /** TBD:
     * The sort parameter is set as a tuple <value>.<order>,
     * where value is one out of relevance, date, author or type and order is either ascending or descending.
     */
    public static final String EXTSEARCH_SORT = "sortby";
    
    /**
     * The entry types in the result set.
     */
    public static final String EXTSEARCH_TYPES = "types";
    
    /**
     * The navigation filters to be enabled in the result set.
     */
    public static final String EXTSEARCH_NAVIGATORS = "navigators";
    
    /**
     * The Search Type corresponds to the type of searches to be performed.
     * By default, the Interactive Search (SMART Search) is performed.
     * However, if the search type is set, the exact search will be performed with the query.
     * @see SearchEngineSearchType
     */
    public static final String EXTSEARCH_SEARCH_TYPE = "searchtype";

    
    /**
     * The navigators associated with the Search View.
     */
    public static final String EXTSEARCH_FILTER = "filter";
    
    /**
     * Find documents similar to this document id.
     */
    public static final String EXTSEARCH_SIMILAR_TO = "similarTo";

    /**
     * The type of similarity to use. Can be
     * <code>entry</code> or <code>file</code>
     */
    public static final String EXTSEARCH_SIMILAR_TYPE = "similarType";

    /**
     * Whether to include templates as searchable
     */
    public static final String EXTSEARCH_INCLUDE_TEMPLATES = "templates";
    
    /**
     * Search engine domain will be applied to area indicated here.
     */
    public static final String EXTSEARCH_ADVANCED = "adv";
    
    /**
     * The type of date range for advanced search.
     * <code>cl</code> to search only by creation date
     * <code>lm</code> to search only by last modified date
     * <code>sc</code> to search by status change date
     * <code>st</code> to search by status change date
     */
    public static final String EXTSEARCH_DATE_TYPE = "datetype";
    
    /**
     * The special last day range will be used here.
     * <code>ytd</code> for data range of now until year begin
     * <code>qtd</code> for data range of now until quarter begin
     * <code>mtd</code> for data range of now until month start
     * <code>rs</code> for data range of last week
     * <code>rm</code> for data range of last month (taking relative time on month)
     * <code>rmv</code> for data range of last month (default last month behaviour)
     * <code>ry</code> for data range of last year (taking relative time on year)
     * <code>jy</code> for data range of jan to jan.
     */
    public static final String EXTSEARCH_LAST_DATE = "ld";
    
    /**
     * The start date for advanced date range seartches
     */
    public static final String EXTSEARCH_START_DATE = "sd";
    
    /**
     * The end date for advanced date range seartches
     */
    public static final String EXTSEARCH_END_DATE = "ed"; 

    /** An array of entry status values to test for. */
    public static final String EXTSEARCH_STATUSES = "statuses";
    
    /** An array of header prefixes representing facets, ie "FACET_AS." */
    public static final String EXTSEARCH_FACETS = "facets";

    /**
     * Whether we should show duplicates.
     */
    public static final String EXTSEARCH_SHOW_DUPLICATES = "showDuplicates";

    /** Boolean, whether to show a debug trace. can only be performed by superuser */
    public static final String EXTSEARCH_DEBUG = "extsearch-debug";

    /**
     * Filled once in the static block below as an immutable set, so it cannot be changed at run
     * time. A new extended-search parameter is only kept across search URLs if it is also added
     * there.
     */
    public static final Collection<String> SEARCH_ENGINE_QUERY_PARAMETERS;

    /**
     * Lets a request override the user agent that would otherwise be read from the request.
     */
    public static final String USER_AGENT_OVERRIDE = "user-agent";
    
    public static final String METHOD = "method";
    
    /** Where to send the user after the login action was completed. */
    public final static String LOGIN_RETURN_TO = "returnto";

    /**
     * The search engine explicit parameter should delegate to a specific
     * service. Currently, "traction" delegates to built-in search.
     * The "google" parameter delegates to the search engine configured
     * for the instance.
     */
    public static final String EXTSEARCH_ENGINE = "searchengine";

    /**
     * Determines which source of data to feed into the digital convergence search
     * action for expanded feed documents. Supply the value <code>traction</code>
     * for indexed documents or expanded feed documents. Supply the value <code>google</code>
     * for Google Universal Search and Google Desktop results.
     * Google Universal Search and Google Desktop results both require that the expanded
     * feed document be fetched from the journal. It is never required for regular
     * indexed Traction documents.
     */
    public final static String EXTSEARCH_EXPANDED_FEED_ENGINE = "engine"; 
    
    /** Field on the DataAction to indicate the google id of the document.  */
    public final static String EXTSEARCH_EXPANDED_FEED_SEARCH_DOCUMENT_ID = "id";
    
    /** Field on the DataAction to direct us to the correct traction id. */
    public final static String EXTSEARCH_EXPANDED_FEED_TRACTION_DOCUMENT_ID = "docid";

    /** If the result is an external document, this will hold the id of the proxy entry for it */
    public final static String EXTSEARCH_EXPANDED_FEED_EXTERNAL_DOCUMENT_PROXY_ID = "proxyid";
     
    /**
     * Boolean, controls whether or not the reload functionality
     * should be triggered.
     */
    public static final String REFRESH = "refresh";
    
    /* The preview=1 parameter is for preview mode, or editing a page in the context of a skin */
    public static final String PREVIEW = "preview";
    
    /** Identifies which entries to deposit in an inbox */
    public static final String TARGET_ENTRY_IDS = "fqids";
    
    /**
     * The requested skin to switch to.
     */
    public static final String NEW_SKIN = "new_skin";
    
    /**
     * The requested locale to switch to.
     */
    public static final String NEW_LOCALE = "new_locale";
    
    public static final String URLOVERRIDE = "urloverride";
    
    
    static {
        // ImmutableSet keeps the declaration order. EXTSEARCH_ENGINE is not in this set, so
        // keepAll does not carry it for search views.
        SEARCH_ENGINE_QUERY_PARAMETERS = ImmutableSet.of(
                EXTSEARCH_QUERY,
                EXTSEARCH_DATE_RANGE,
                EXTSEARCH_SORT,
                EXTSEARCH_TYPES,
                EXTSEARCH_NAVIGATORS,
                EXTSEARCH_SEARCH_TYPE,
                EXTSEARCH_FILTER,
                EXTSEARCH_SIMILAR_TO,
                EXTSEARCH_SIMILAR_TYPE,
                EXTSEARCH_INCLUDE_TEMPLATES,
                EXTSEARCH_ADVANCED,
                EXTSEARCH_DATE_TYPE,
                EXTSEARCH_LAST_DATE,
                EXTSEARCH_START_DATE,
                EXTSEARCH_END_DATE,
                EXTSEARCH_STATUSES,
                EXTSEARCH_FACETS,
                EXTSEARCH_SHOW_DUPLICATES,
                EXTSEARCH_DEBUG);
    }

    /**
     * @param url the url being processed
     * @param journalRequest the request used to get the app config
     * @return The string with the type for a Normal (Pageviewcount) URL.
     */
    public static final String getNormalType(CTractionUrl url, Context journalRequest) {
        // Reads "normal_view_type" from the view configuration and falls back to the URL's current
        // type when it is not set.
        return SimpleProperties.loadString(journalRequest.getViewAssembly()
                .getConfiguration(), "normal_view_type",
                url.getType());
    }
    
    public static final void setTypeForNormalUrl(TractionUrl url, Context actionRequest) {
        // Works out the type from the configuration, then applies the RPC-to-normal mapping in the
        // overload below.
        setTypeForNormalUrl(url, getNormalType(url, actionRequest));
    }

    /**
     * @param url the normal url, the type will be changed. Also assumes the key of the url has been changed already.
     * @param typeToSet  passed from the key. The key is assumed to have been updated (to reflect the new page type) before generating the URL;
     * this therefore yields the old type, not the new one.
     */
    public static final void setTypeForNormalUrl(TractionUrl url, String typeToSet) {
        // The given type is converted from its RPC form to the normal view type before it is set
        // on the URL.
        url.setType(ViewType.gwtrpcTypeToNormalType(typeToSet));
    }

    /**
     * Sticky form: parameters are stuck to the URL for link generation in the same context.
     */
    public final static void stickForView(Context context, TractionUrl url) {
        applyKeepParametersForView(context, url.getType(), url::stickParameter,
                url::stickParameters);
    }

    /**
     * Keep form: parameters are kept when the URL moves to another context.
     */
    public final static void keepForView(Context context, TractionUrl url) {
        applyKeepParametersForView(context, url.getType(), url::keepParameter,
                url::keepParameters);
    }

    /**
     * Given a view type, apply the view's behaviour with respect to which
     * parameters shall be kept. The behaviour differs between a chrome-less
     * or link-generation context, with respect to "sticky" parameters, versus
     * transposing the context's URL to another context. In the latter case,
     * it is expected that keep directives are idiomatic for the view.
     * <p>
     * This method is not intended to be extended. It represents the system
     * view type dispatch declaration
     *
     * @param context the context that is generating a URL
     * @param viewType the view type for the URL being generated
     * @param keep a parameter keeper with keep/stick semantics
     * @param keepAll a parameters keeper with keep/stick semantics
     */
    private final static void applyKeepParametersForView(Context context, String viewType, Consumer<String> keep, Consumer<Iterable<String>> keepAll) {
            // A null view type becomes "" so the endsWith check and the switch below cannot throw
            // NullPointerException. An empty type goes to the default branch.
            viewType = ObjectUtils.defaultIfNull(viewType, "");

        // Every type ending in "search" is handled as extsearch. For example, "hybridsearch" keeps
        // the full search parameter set.
        if (viewType.endsWith("search"))
            viewType = "extsearch";
        
        // DRAFTS is always kept, whatever the view type, before any view-specific parameters.
        keep.accept(UrlParam.DRAFTS);
        

        switch (viewType) {
            
            case "extsearch":
                keepAll.accept(SEARCH_ENGINE_QUERY_PARAMETERS);
                break;

            // A history view only needs to keep the identifier of its page: the name here, the
            // nameid below.
            case "pagenamehistory":
                keep.accept(NAME);
                break;
            case "pagenameidhistory":
                keep.accept(NAMEID);
                break;
            // The diff view keeps its two compared sides, "A" and "B".
            case "diff":
                keep.accept("A");
                keep.accept("B");
                break;
            default:
                // Any other view, including an empty type, uses the keep_parameters set from the
                // view configuration.
                keepAll.accept(UrlParam.getKeepParametersFromViewConfiguration(context));
        }
    }
    
    /**
     * Keep parameters are the descriptions of which parameters
     * from the previous URL view shall be kept on the next URL,
     * unless overriden.
     *
     * @return a layered set of URL parameters to keep.
     */
    public final static Set<String> getKeepParametersFromViewConfiguration(Context context) {
       // The set comes from the view configuration key "keep_parameters", so the kept parameters
       // can be changed without a code change.
       return SimpleProperties.loadSet(
            context.getViewAssembly().getConfiguration(), "keep_parameters");
    }
    
    /**
     * Keeps the following parameters:
     * {@link #NUM_PAGES},
     * {@link #CHUNKSIZE},
     * {@link #OFFSET},
     * {@link #CHUNK_SHOWALL}.
     * <p>
     * None of these have effect for non-Entry Views,
     * but may have an indirect effect on re-rendering pages with user-typed links.
     */
    public final static void keepUniversalParameters(TractionUrl url) {
    	// Keeps paging and chunking state so that a re-rendered page shows the same slice of
    	// results.
    	url.keepParameter(NUM_PAGES);	     
    	url.keepParameter(CHUNKSIZE);
    	url.keepParameter(OFFSET);
    	url.keepParameter(CHUNK_SHOWALL);
    }

    /**
     * In a GWT RPC request, a user owner filter by at least one
     * user.
     */
    public final static String getAuthorFilterParameterValue(
            CJournalRequest jrequest) {       
        // Without an author filter this returns null, meaning the parameter should not be set,
        // rather than an empty string.
        if (jrequest.hasAuthorFilter()) {
            return StringUtil.join(jrequest.getRequestedAuthors().stream()
                    .map(User::getId).iterator(), ',');
        } else {
            return null;
        }
    }
    
    /**
     * Set the type filter tokens. Do not set the type filter
     * for a {@code null} or empty type filter set. Primitives unicode
     * checks (comma separation) are assumed. 
     */
    public final static String getTypeFilterParameterValue(
            CJournalRequest jrequest) {    	    	    	    	    	    	    	    	
        
        // Without a type filter this returns null, so no empty filter parameter is produced.
        if (jrequest.hasIndexEntryTypeFilter()) {
            return StringUtil.join(jrequest.getRequestedIndexEntryTypes().stream()
                    .map(IndexEntryType::getShortQueryTypeName)
                    .iterator(), ',');
        } else {
            return null;
        }
    }
}
