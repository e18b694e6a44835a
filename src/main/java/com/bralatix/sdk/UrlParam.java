package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewType;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Used when generating the string encoding for a CTractionUrl.
 */
public class UrlParam
{
	public static final String PROJ = "proj";
	public static final String TYPE = "type";
	public static final String GWTRPC_METHOD = "rpcMethod";
	public static final String REC = "rec";
	public static final String CAT = "cat";
	public static final String RS = "rs";
	public static final String RSIN = "rsin";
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

	// parameter to say which entry is being acted upon
	public static final String ENTRYID = "entryid";

	// These are for browsing up and down lists, the idea is
	// that the jsp can modify urls for other elements in the
	// list without having to do too much work.
	public static final String CURENTRY = "curentry";
	public static final String CURITEM = "curitem";
	public static final String CURLIST = "curlist";

	// Used for events that generate Cross References, this defines which system generated
	// the event.
	public static final String XREF_TYPE = "xtype";

	public static final String CACHEID = "cacheid";

	//
	// Use this to turn the entry which is shown in the details, form, and xml views into entries which are always
	// fetched rather than cached.  Also done when using the force refresh collaboration icon
	//
	public static final String AVOIDCACHE = "avoidcache";

	public final static String FALLBACK_SUBMIT = "fb_submit";

	//
	// list of parameters separated by the "|" character, like this:
	// "param1|param2|param3"
	//
	public static final String STICKY_PARAMS = "stickyparams";
	public static final String CHUNKSIZE = "chunksize";
	public static final String OFFSET = "offset";
	public static final String NUM_PAGES = "numpages";
	public static final String CHUNK_LAST_RESULT_ID = "chunklastresultid";
	public static final String CHUNK_SHOWALL = "chunkshowall";

	public static final String WAS_SEARCH = "wassearch";

	public static final String FRAME = "frame";

	public static final String SORT = "sort";
	public static final String SKIN = "skin";
	public static final String DIGEST = "digest";

	public static final String ORIG_TYPE = "origtype";

	public static final String LISTENER = "listener";
	public static final String EVENT = "event";
	public static final String DAEMON = "daemon";

	// h_ is for hidden attributes
	public static final String TITLE = "title";
	public static final String REFERER = "h_referer";

	@Deprecated
	public static final String SCOPE = "scope";
	public static final String COMMENT_VOLUME = "cvol";
	public static final String INCLUDE_EMPTY_THREADS = "emptythreads";
	public static final String SECTION = "section";
	public static final String NAME = "name";
	public static final String NAMEID = "nameid";
	public static final String DRAFTS = "drafts";
	public static final String DRAFT_MODE = "new_drafts";
	public static final String MAX = "max";
	public static final String MIN = "min";
	public static final String ENTRY_TYPE_FILTER = "tf";
	public static final String AUTHOR_FILTER = "af";
	public static final String RESULT_NORMAL_SDATE = "normalsdate";
	public static final String RESULT_NORMAL_EDATE = "normaledate";
	public static final String RESULT_NORMAL_PROJ = "normalproj";
	public static final String TASKS_STATUS = "ts";
	public static final String TASKS_MILESTONE = "tm";
	public static final String COLLECTION = "collection";

	public static final String VIEW_FUNCTION_NAME = "f";

	// view-specific parameters
	public static final String OPEN_REALMS_AUTHENTICATE_PARAMETER = "authenticate";

	public static final String PATH = "path";
	public static final String URL = "url";
	public static final String SETTING = "setting";

	public static final String ADMIN_OBJECT_COLLECTION = "tab";

	// invitation/registration key
	public static final String INVITATION_KEY = "inv";

	// login key parameter (otp)
	public static final String OTP_LOGIN_KEY = "lk";

	public static final String SOURCE_VIEW_TYPE = "fromtype";

	public static final String ANCHOR = "anchor";

	// External search parameters.
	public static final String EXTSEARCH_QUERY = "query";
	public static final String EXTSEARCH_DATE_RANGE = "daterange";
	public static final String EXTSEARCH_SORT = "sortby";
	public static final String EXTSEARCH_TYPES = "types";
	public static final String EXTSEARCH_NAVIGATORS = "navigators";
	public static final String EXTSEARCH_SEARCH_TYPE = "searchtype";
	public static final String EXTSEARCH_FILTER = "filter";

	// more advanced search parameters
	public static final String EXTSEARCH_SIMILAR_TO = "similarTo";
	public static final String EXTSEARCH_SIMILAR_TYPE = "similarType";
	public static final String EXTSEARCH_INCLUDE_TEMPLATES = "templates";

	// these parameters change to configure the behavior/structure of the view
	public static final String EXTSEARCH_ADVANCED = "adv";
	public static final String EXTSEARCH_DATE_TYPE = "datetype";
	public static final String EXTSEARCH_LAST_DATE = "ld";
	public static final String EXTSEARCH_START_DATE = "sd";
	public static final String EXTSEARCH_END_DATE = "ed";
	public static final String EXTSEARCH_STATUSES = "statuses";
	public static final String EXTSEARCH_FACETS = "facets";

	public static final String EXTSEARCH_SHOW_DUPLICATES = "showDuplicates";
	public static final String EXTSEARCH_DEBUG = "extsearch-debug";

	/**
	 * Note that we don't include any of the application-specific parameters: entry text search and filter, collection criteria, and
	 * authors (like a Journal). These must be explicitly handled by the view itself if desired.
	 */
	public static final Collection<String> SEARCH_ENGINE_QUERY_PARAMETERS = ImmutableSet.of(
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
			EXTSEARCH_DEBUG
	);

	public final static String USER_AGENT_OVERRIDE = "user-agent";
	public final static String METHOD = "method";
	public final static String LOGIN_RETURN_TO = "returnto";

	public final static String EXTSEARCH_ENGINE = "searchengine";

	// URL parameters sent to expanded/read window re-direct controllers from External Search results pages
	//
	public final static String EXTSEARCH_EXPANDED_FEED_ENGINE = "engine";
	public final static String EXTSEARCH_EXPANDED_FEED_SEARCH_DOCUMENT_ID = "id";
	public final static String EXTSEARCH_EXPANDED_FEED_TRACTION_DOCUMENT_ID = "docid";
	public final static String EXTSEARCH_EXPANDED_FEED_EXTERNAL_DOCUMENT_PROXY_ID = "proxyid";

	public final static String REFRESH = "refresh";

	public static final String PREVIEW = "preview";

	public final static String TARGET_ENTRY_IDS = "fqids";

	public static final String NEW_SKIN = "new_skin";
	public static final String NEW_LOCALE = "new_locale";

	public static final String URLOVERRIDE = "urloverride";

	public static final String getNormalType(CTractionUrl url, Context context)
	{
		ViewAssembly assembly = context.getViewAssembly();

		// Falls back to the url's current type when the view assembly's configuration has no
		// "normal_view_type".
		String defaultNormalType = SimpleProperties.loadString(assembly.getConfiguration(), "normal_view_type", url.getType());

		return defaultNormalType;
	}

	/**
	 * This will cause the view type to be "normalized" from compact to normal if possible
	 * 
	 * @param url
	 * @param context
	 */
	public static final void setTypeForNormalUrl(TractionUrl url, Context context)
	{
		String normalType = getNormalType(url, context);
		setTypeForNormalUrl(url, normalType);
	}

	public static final void setTypeForNormalUrl(TractionUrl url, String normalType)
	{
		// The configured normal type goes through the GWT RPC mapping before it is set, so an RPC
		// view type is never stored on the url as is.
		String viewType = ViewType.gwtrpcTypeToNormalType(normalType);
		url.setType(viewType);
	}

	/**
	 * Use this method to stick parameters related to displaying the given view. These will be carried through to all views from that
	 * view until a new view is entered.
	 * 
	 * @param context
	 * @param url
	 */
	public static final void stickForView(Context context, TractionUrl url)
	{
		String type = url.getType();
		// Sticky parameters are carried through every later view until a new view is entered,
		// unlike keepForView, which carries them one view only.
		applyKeepParametersForView(context, type, url::stickParameter, url::stickParameters);
	}

	/**
	 * Use this method to keep parameters related to displaying the given view. These will be carried through the next view but will be
	 * lost from views afterward (similar to cookies)
	 *
	 * @param context
	 * @param url
	 */
	public static final void keepForView(Context context, TractionUrl url)
	{
		String type = url.getType();
		// The parameter set is the same one stickForView uses; only the carrying rule differs.
		applyKeepParametersForView(context, type, url::keepParameter, url::keepParameters);
	}

	private static final void applyKeepParametersForView(Context context, String viewType, Consumer<String> singleParameterKeeper, Consumer<Iterable<String>> multipleParametersKeeper)
	{
		// A null view type becomes the empty string so the string switch below cannot throw; an
		// empty type falls to the default branch.
		String useViewType = ObjectUtils.getIfNull(viewType, "");
		// Every view type ending in "search" is folded into "extsearch", so all search views keep
		// the same search engine query parameters.
		if (useViewType.endsWith("search")) {
			useViewType = "extsearch";
		}

		// The drafts parameter is kept for every view type, before the type-specific parameters
		// are added.
		singleParameterKeeper.accept(DRAFTS);

		switch (useViewType) {
			case "diff":
			{
				// The diff view keeps its two sides under the literal parameter names "A" and "B".
				singleParameterKeeper.accept("A");
				singleParameterKeeper.accept("B");
				break;
			}
			case "extsearch":
			{
				multipleParametersKeeper.accept(SEARCH_ENGINE_QUERY_PARAMETERS);
				break;
			}
			case "pagenamehistory":
			{
				singleParameterKeeper.accept(NAME);
				break;
			}
			case "pagenameidhistory":
			{
				singleParameterKeeper.accept(NAMEID);
				break;
			}
			// Any view type without its own case takes the parameters listed under
			// "keep_parameters" in the view assembly's configuration.
			default:
			{
				multipleParametersKeeper.accept(getKeepParametersFromViewConfiguration(context));
				break;
			}
		}
	}

	public static final Set<String> getKeepParametersFromViewConfiguration(Context context)
	{
		Set<String> keepParameters = SimpleProperties.loadSet(context.getViewAssembly().getConfiguration(), "keep_parameters");
		return keepParameters;
	}

	/**
	 * Use this method to keep parameters related to scrolling through a set of paged/chunked results
	 * 
	 * @param url
	 */
	public static final void keepUniversalParameters(TractionUrl url)
	{
		// These four parameters carry paging state (page count, chunk size, offset, show all), so
		// the next view stays at the same place in a chunked result set.
		url.keepParameter(NUM_PAGES);
		url.keepParameter(CHUNKSIZE);
		url.keepParameter(OFFSET);
		url.keepParameter(CHUNK_SHOWALL);
	}

	public static final String getAuthorFilterParameterValue(CJournalRequest jrequest)
	{
		if (jrequest.hasAuthorFilter()) {
			// Joins user ids with commas, for example users 3 and 17 give "3,17". Null means no
			// author filter, not an empty filter.
			return StringUtil.join(jrequest.getRequestedAuthors().stream().map(User::getId).iterator(), ',');
		}
		else {
			return null;
		}
	}

	public static final String getTypeFilterParameterValue(CJournalRequest jrequest)
	{
		if (jrequest.hasIndexEntryTypeFilter()) {
			// Joins the short query type names with commas; null when the request has no index
			// entry type filter.
			return StringUtil.join(jrequest.getRequestedIndexEntryTypes().stream().map(IndexEntryType::getShortQueryTypeName).iterator(), ',');
		}
		else {
			return null;
		}
	}
}
