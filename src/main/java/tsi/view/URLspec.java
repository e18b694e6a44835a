package tsi.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.gwt.GwtUrlBuilder;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.HiddenBuilder;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.http.BrowserId;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.rs.RsBatchTester;
import tsi.rs.RsDateParser;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/**
 * Reconstruct or create a URL. Frequently used to recreate the URL using original
 * paramaters, then modify allowing it to be re-written to a string.
 * 
 * URLgen is a builder class to call specific URLs.
 * URLspec is the core class that manages both URLs and their internal properties and
 * metadata
 */
public final class URLspec implements GetPutProperty, ComplexProperty {

	public static final URLspec createInstance(Context_ ctx, String url)
			throws MalformedURLException {
		URLspec urlspec = new URLspec(url);
		urlspec.setUserContextFromContext(ctx);
		return urlspec;
	}

	public static final URLspec createEmptyInstance(Context_ ctx) {
		URLspec urlspec = new URLspec();
		urlspec.setUserContextFromContext(ctx);
		return urlspec;
	}

	public static final URLspec createEmptyInstance(UserContext userContext) {
		URLspec urlspec = new URLspec();
		urlspec.setUserContext(userContext);
		return urlspec;
	}

	private String root = "";
	// default base url. this applies a server-relative URL underneath the server's
	// root
	private String base = "/traction";

	// anchor for javascript actions
	private String append = null;

	// the 'handler' parameter
	private String handler = null;

	// the project
	private String proj = null;

	// start date range
	private String sdate = null;

	// end date
	private String edate = null;

	// view type
	private String type = null;

	// category filter
	private String cat = null;

	// number of records to request
	private String rec = null;

	// flag for brief journal listing
	private String brief = null;

	// the rsin label is the VALUE set by the RapidSelector between requests
	private String rsin = null;

	// the rs label is the LABEL set by the drop-down selector or left blank if
	// IT is the REQUEST
	private String rs = null;

	// page index
	private String page = null;

	// a raw find expression
	private String find = null;

	// the JS 'client' request parameter
	private String client = null;

	private String entryTypeFilter = null;
	private String authorFilter = null;

	// a portlet/module id. not currently used.
	private String module = null;

	// A parameter or request name to include.
	// For example "requestname=__index" or
	// "form=sysadmin".
	private String form = null;
	private boolean keepForm = false;

	private UserContext userContext = null;
	Skin skin = null;
	private Configuration viewconfig = null;

	// used to track unknown/custom values
	private LinkedHashMap<String, String> custom = null;

	// forward slice count
	private int fslc = 1;

	// backward slice count
	private int bslc = 1;

	private String invitationKey = null;
	private String incomingInvitationKey = null;

	// not portable. transient only
	private DateRange daterange_ = null;

	public DataParser dp = null;
	public FormParser fm = null;

	/**
	 * setSdate(null) here only expires the cache and leaves sdate null; it does not set an edate.
	 */
	public URLspec() {
		// set to default edate
		setSdate(null);
	}

	public URLspec(String url) throws MalformedURLException {
		this(url, false);
	}

	public URLspec(String url, boolean unencode) throws MalformedURLException {
		this(url, unencode, true);
	}

	public URLspec(Map<String, String> map) {
		map.forEach(this::setParam);
	}

	public URLspec(Multimap<String, String> parameters) {
		parameters.forEach((k, v) -> setParam(k, v, true));
	}

	/**
	 * builds a spec from the parsed form and the request data
	 */
	public URLspec(FormParser fm, RequestData reqdata) {
		this.fm = fm;

		// this is used in the form-handler cycle
		form = reqdata.getValue("form");

		// This is a generic list of sticky parameters.
		// This makes sure parameters like "brief" remain
		// without being special-cased.
		String sticky = fm.getStickyParams();
		// Sticky keys come from a comma-separated list. Keys that already have a value keep it;
		// reqdata is read only for the missing ones.
		if (StringUtils.isNotBlank(sticky)) {
			String[] keys = sticky.split(",");
			for (String key : keys) {
				// make sure the value hasn't already been set, to prevent stomping
				// over the newer request param.
				if (getParam(key) != null) {
					continue;
				}
				setParam(key, reqdata.getValue(key));
			}
		}

		setProj(fm.getProject());
		setType(fm.getViewType());
		setCat(fm.getLabels());
		setRec(fm.getEntriesRequested());

		// this is a raw rsin on the URL. it is generated
		// server side, similar to "type"
		setRsin(fm.getPreviousRapidSelectorExpr());

		// the 'friendly string' rs parameter, passed on from the request
		setRs(reqdata.getValue("rs"));

		// find expression
		setFind(fm.getFindExpression());

		// sdate and edate are taken from the focus range
		DateRange focus = fm.getFocusRange();

		// A StandardDateRange takes sdate and edate straight from the request. Other non-null
		// ranges are formatted through their own URL parameters.
		if (focus instanceof StandardDateRange) {
			// skip DateRange layer in this case, to avoid adding '--' to sdate and
			// edate if missing, which does happen when start or end is blank, in a
			// filter panel
			setSdate(reqdata.getValue("sdate"));
			setEdate(reqdata.getValue("edate"));
		} else if (focus == null) {

			// DO NOT read parameters for null focus. This is because the FormParser's
			// parameter order is inconsistent and phrase and event may be placed in
			// sdate/edate.
			setSdate(null);
			setEdate(null);
		} else {
			DateRange.UrlParameters urlParams = focus.getUrlParameters(DateFormats.getUrlDateFormat());
			setSdate(urlParams.getSdate());
			setEdate(urlParams.getEdate());
		}

		// read lang, theme and style
		setParam("theme", reqdata.getValue("theme"));
		setParam("lang", reqdata.getValue("lang"));
		setParam("style", reqdata.getValue("style"));

		// add 'handler'
		setHandler(reqdata.getValue("handler"));

		// add page
		setPage(reqdata.getValue("page"));

		// add client
		setClient(reqdata.getValue("client"));

		// these keys are used for avoiding server caches
		setParam("cacheid", reqdata.getValue("cacheid"));
		setParam("avoidcache", reqdata.getValue("avoidcache"));

		// for requests using DataParser layer, use a permanent reference for future
		// re-use
		if (reqdata instanceof DataParser) {
			dp = (DataParser) reqdata;
		}

		setEntryTypeFilter(reqdata.getValue("tf"));
		setAuthorFilter(reqdata.getValue("af"));

		// The incoming invitation key is read only when the request is a DataParser.
		if (dp != null) {
			setIncomingInvitationKey(dp.getValue("inv"));
		}
	}

	public URLspec(DataParser dp) {

		setAppend(dp.getValue(APPEND));
		setHandler(dp.getValue("handler"));
		setProj(dp.getValue("proj"));
		setSdate(dp.getValue("sdate"));
		setEdate(dp.getValue("edate"));
		setType(dp.getValue("type"));
		setCat(dp.getValue("cat"));
		setRec(dp.getValue("rec"));
		setBrief(dp.getValue("brief"));
		setRsin(dp.getValue("rsin"));
		setRs(dp.getValue("rs"));
		setPage(dp.getValue("page"));
		setFind(dp.getValue("find"));
		setClient(dp.getValue("client"));

		setForm(dp.getValue("form"));
		setEntryTypeFilter(dp.getValue("tf"));
		setAuthorFilter(dp.getValue("af"));
		setBase(dp.getValue(BASE));

		setIncomingInvitationKey(dp.getValue("inv"));

		// shared reference, used for tracking changes between the original
		// parameters
		this.dp = dp;
	}

	public URLspec(String u, boolean unencode, boolean stripServer) throws MalformedURLException {
		// empty url spec
		if (u == null) {
			return;
		}

		// With no '?', the whole string is taken as the base and no parameters are read; the
		// server part is then not stripped.
		int i = u.indexOf('?');
		if (i == -1) {
			base = u;
			return;
		}

		// get base
		base = u.substring(0, i);

		// strip server
		if (stripServer) {
			// check for protocol
			int k = base.indexOf("//");
			// The base keeps its path from the first '/' after "//". If no path follows the host,
			// the base becomes empty.
			if (k != -1) {
				// check for base
				k = base.indexOf('/', k + 2);
				base = (k == -1) ? "" : base.substring(k);
			}
		}

		// split into data
		String rest = u.substring(i + 1);

		// separate out hash
		i = rest.indexOf('#');
		if (i != -1) {
			append = rest.substring(i + 1);
			rest = rest.substring(0, i);
		}

		// does this contain additional options?
		StringTokenizer t = new StringTokenizer(rest, "&", false);
		while (t.hasMoreTokens()) {
			// split key/value parts
			String work = t.nextToken();
			i = work.indexOf('=');
			// A parameter without '=' makes the whole URL rejected, not just that parameter.
			if (i == -1) {
				// flag fault
				throw new MalformedURLException("parameters are incorrectly formatted");
			}

			String key = work.substring(0, i);
			String value = work.substring(i + 1);

			if (unencode) {
				key = UrlUtil.getUrlDecoded(key);
				value = UrlUtil.getUrlDecoded(value);
			}

			// repeated keys are appended with a comma separator
			setParam(key, value, true);
		}
	}

	public String getDefaultEdate() {
		return getUserDataInterpreter().getDefaultSlice();
	}

	// --- ComplexProperty methods

	@Override
	public final String getProperty(String key) {
		return getParam(key);
	}

	@Override
	public final Set<String> getPropertyNames() {
		return getAllParams();
	}

	@Override
	public final void putProperty(String key, String value) {
		setParam(key, value);
	}

	@Override
	public final void removeProperty(String key) {
		removeAxis(key);
	}

	// ---

	/**
	 * Returns the DateRange object for this urlspec. The slice counts are appended to
	 * the edate as "*bslc-fslc" unless both are the default of 1. The result is cached
	 * until the dates change.
	 * 
	 * @return DateRange object
	 */
	public final DateRange daterange() {
		// The cached range stays valid only while every date or slice change calls
		// expire_daterange first.
		if (daterange_ == null) {
			String edt;
			// Counts of 1 and 1 are the default and leave the edate bare; otherwise "*bslc-fslc"
			// is appended, so bslc 3 and fslc 1 turn "d" into "d*3-1".
			if (bslc <= 1 && fslc <= 1 && bslc == fslc) {
				edt = edate;
			} else {
				edt = edate + "*" + bslc + "-" + fslc;
			}

			daterange_ = new StandardDateRange(sdate, edt);
		}

		return daterange_;
	}

	private final void expire_daterange() {
		daterange_ = null;
	}

	/**
	 * adds a forward slice to the current URL
	 */
	public void plusSlice(int val) {
		expire_daterange();

		// Before slicing begins, the edate is set to the user's default slice so the count has
		// something to apply to.
		if (edate == null) {
			// the edate has never been set, so prime it with the default
			edate = getDefaultEdate();
		}

		fslc += val;
	}

	public void minusSlice(int val) {
		expire_daterange();

		if (edate == null) {
			// the edate has never been set, so prime it with the default
			edate = getDefaultEdate();
		}

		bslc += val;
	}

	public int getForwardSlice() {
		return fslc;
	}

	public int getBackwardSlice() {
		return bslc;
	}

	public void moveSlice(int val) {
		URLgen.moveSliceOnUrl(val, this);
	}

	public void setFullyQualified(boolean fq) {
		setFullyQualifyMode(fq ? 1 : 0);
	}

	public boolean getFullyQualified() {
		return StringUtils.isNotBlank(root);
	}

	public void setFullyQualifyMode(int mode) {
		setFullyQualifyMode(mode, true);
	}

	/**
	 * The mode is kept, and the base becomes a fully qualified server base plus "/traction";
	 * setBase takes the root from it.
	 */
	public void setFullyQualifyMode(int mode, boolean trustHostPort) {
		String fqbase = TsiServletRequest.getFqBaseForMode(mode, trustHostPort);
		this.mode_ = mode;
		setBase(fqbase + "/traction");
	}

	// default mode un-set
	public static final int FQ_MODE_UNSET = -3;

	private int mode_ = FQ_MODE_UNSET;

	public int getFullyQualifyMode() {
		return mode_;
	}

	// default to rsids
	private boolean permalinks = false;

	public boolean getPermalinkMode() {
		return permalinks;
	}

	public void setPermalinkMode(boolean mode) {
		this.permalinks = mode;
	}

	private boolean encodeprojectnames = false;

	public static final int PROJ_FORMAT_URL = 1;
	public static final int PROJ_FORMAT_SINGLE = 2;
	public static final int PROJ_FORMAT_MULTIPLE = 3;

	public boolean getUrlEncodeProjectNamesMode() {
		return encodeprojectnames;
	}

	public void setUrlEncodeProjectNamesMode(boolean mode) {
		this.encodeprojectnames = mode;
	}

	public String getRoot() {
		return root;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String b) {
		if (b == null) {
			base = "/traction";
			root = "";
		} else {
			this.base = b;
			this.root = "";

			// The root is scheme plus host, taken up to the first '/' after "//". A base with no
			// such '/' keeps an empty root, so getFullyQualified returns false.
			int k = b.indexOf("//");
			if (k != -1) {
				k = b.indexOf('/', k + 2);
				if (k != -1) {
					this.root = b.substring(0, k);
				}
			}
		}
	}

	public String getBase(int baseflag) {
		return base;
	}

	public String getAppend() {
		return append;
	}

	public void setAppend(String append) {
		this.append = append;
	}

	public void removeAppend() {
		setAppend(null);
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public void removeHandler() {
		setHandler(null);
	}

	public String getProj() {
		return getProj(false);
	}

	public String getProj(int format) {
		if (format == PROJ_FORMAT_URL) {
			return proj;
		}

		return getProj(format == PROJ_FORMAT_MULTIPLE);
	}

	public String getProj(boolean allowMultiple) {
		return allowMultiple ? getExpandedProj() : getSingleProj();
	}

	private String singleProj_ = null;

	private String getSingleProj() {
		if (singleProj_ != null) {
			return singleProj_;
		}

		String exp = getExpandedProj();
		if (exp == null) {
			singleProj_ = null;
		} else {
			// The single project is the first entry of the comma-separated list, for example "a"
			// from "a,b".
			int i = exp.indexOf(',');
			if (i == -1) {
				singleProj_ = exp;
			} else {
				singleProj_ = exp.substring(0, i);
			}
		}

		return singleProj_;
	}

	private String expandedProj_ = null;

	/**
	 * Returns a sorted, comma-separated string of project names when the project is
	 * "*", otherwise the raw project.
	 */
	private String getExpandedProj() {
		if (expandedProj_ != null) {
			return expandedProj_;
		}

		// "*" expands to the names of all projects in natural order and is cached until setProj.
		// With no projects, the "*" itself is kept.
		if (isProjEqualsStar()) {
			List<? extends Project_> projs = Engine.atoms.getProjects();

			// sort by natural order
			Collections.sort(projs);

			Iterator<? extends Project_> iter = projs.iterator();
			if (iter.hasNext()) {
				StringBuilder sb = new StringBuilder();
				sb.append(iter.next().getName());
				while (iter.hasNext()) {
					sb.append(',');
					sb.append(iter.next().getName());
				}

				// cache
				expandedProj_ = sb.toString();
			} else {
				// no projects at this point, return original
				expandedProj_ = proj;
			}
		} else {
			expandedProj_ = proj;
		}

		return expandedProj_;
	}

	public boolean isProjEqualsStar() {
		return "*".equals(proj);
	}

	public boolean hasMultipleProjs() {
		String single = getProj(false);
		// This is true only when the single project differs from the expanded list, which happens
		// with "*" or a comma list.
		return (single == null) ? false : (single.equals(getProj(true)) ? false : true);
	}

	public void setProj(String proj) {
		// set the raw proj. there is no filtering here
		this.proj = proj;

		// always clear the singleProj_
		singleProj_ = null;

		// always clear the expandedProj_
		expandedProj_ = null;
	}

	public void removeProj() {
		setProj(null);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void removeType() {
		setType(null);
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public void removeCat() {
		setCat(null);
	}

	public String getRec() {
		return rec;
	}

	public void setRec(int rec) {
		this.rec = String.valueOf(rec);
	}

	public void setRec(String rec) {
		this.rec = rec;
	}

	public void removeRec() {
		setRec(null);
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public void removeBrief() {
		setBrief(null);
	}

	public String getRsin() {
		return rsin;
	}

	public void setRsin(String rsin) {
		this.rsin = rsin;
	}

	public void removeRsin() {
		setRsin(null);
	}

	public String getRs() {
		return rs;
	}

	public void setRs(String rs) {
		this.rs = rs;
	}

	public void removeRs() {
		setRs(null);
	}

	public String getSdate() {
		return sdate;
	}

	public void setSdate(String sdate) {
		expire_daterange();

		// Blank input clears the sdate. Today's date in URL format is also stored as null, so a
		// spec created today prints no sdate.
		if (StringUtils.isBlank(sdate)) {
			this.sdate = null;
		} else {
			// today's date is the default and is not kept
			String today = RsDateParser.urlformat().format(new Date());
			if (today.equals(sdate)) {
				sdate = null;
			}

			this.sdate = sdate;
		}
	}

	public void removeSdate() {
		removeSdate(false);
	}

	/**
	 * force clears the field directly without expiring the cached daterange.
	 */
	public void removeSdate(boolean force) {
		if (force) {
			sdate = null;
		} else {
			setSdate(null);
		}
	}

	public String getFqedate() {
		return (edate != null) ? fqedate(edate) : fqedate(getDefaultEdate());
	}

	private String fqedate(String edate) {
		return edate + "*" + getBackwardSlice() + "-" + getForwardSlice();
	}

	/**
	 * When retrieving the user's default edate, this flag is set to 'true'. This
	 * triggers this code to omit the edate from the URL entirely.
	 */
	private boolean isDefaultEdate = false;

	static final int MAKE_URL = 0;
	public static final int MAKE_HIDDEN = 1;
	public static final int MAKE_GWT_URL = 2;

	static final int PRINT_ALL = -1;

	static final int PRINT_PROJ = 1;
	static final int PRINT_SDATE = 2;
	static final int PRINT_EDATE = 4;
	static final int PRINT_TYPE = 16;
	static final int PRINT_CAT = 32;
	static final int PRINT_REC = 64;
	static final int PRINT_BRIEF = 128;
	static final int PRINT_HANDLER = 4096;
	static final int PRINT_RS = 16384;
	static final int PRINT_RSIN = 32768;
	static final int PRINT_PAGE = 65536;
	static final int PRINT_FIND = 131072;
	static final int PRINT_CLIENT = 262144;
	static final int PRINT_FORM = 1048576;
	static final int PRINT_ETF = 2097152;
	static final int PRINT_AF = 4194304;

	static final int REMOVE_ALL = 0;
	static final int REMOVE_PROJ = ~PRINT_PROJ;
	static final int REMOVE_SDATE = ~PRINT_SDATE;
	static final int REMOVE_EDATE = ~PRINT_EDATE;
	static final int REMOVE_TYPE = ~PRINT_TYPE;
	static final int REMOVE_CAT = ~PRINT_CAT;
	static final int REMOVE_REC = ~PRINT_REC;
	static final int REMOVE_BRIEF = ~PRINT_BRIEF;
	static final int REMOVE_HANDLER = ~PRINT_HANDLER;
	static final int REMOVE_RS = ~PRINT_RS;
	static final int REMOVE_RSIN = ~PRINT_RSIN;
	static final int REMOVE_PAGE = ~PRINT_PAGE;
	static final int REMOVE_FIND = ~PRINT_FIND;
	static final int REMOVE_CLIENT = ~PRINT_CLIENT;
	static final int REMOVE_FORM = ~PRINT_FORM;
	static final int REMOVE_ETF = ~PRINT_ETF;
	static final int REMOVE_AF = ~PRINT_AF;

	public String getEdate() {
		return edate;
	}

	public void setEdate(String edate) {
		isDefaultEdate = false;
		expire_daterange();

		// Null is the hard reset: the edate falls back to the default and both slice counts go
		// back to 1.
		if (edate == null) {
			// hard reset: clear the edate, fall back to the default and reset the
			// slice counts
			this.edate = null;
			isDefaultEdate = true;

			fslc = 1;
			bslc = 1;

			return;
		}

		// same edate as the current one: only reset the slice counts
		if (edate.equals(this.edate)) {
			fslc = 1;
			bslc = 1;

			return;
		}

		// if the edate is the user's default edate then set flag
		if (!RsBatchTester.RUNNING && getUser() != null && edate.equals(getDefaultEdate())) {
			isDefaultEdate = true;
		} else {
			isDefaultEdate = false;
		}

		// Without a '*' both slice counts go back to 1, so a plain edate always means a single
		// slice.
		int s = edate.indexOf('*');
		if (s == -1) {
			bslc = 1;
			fslc = 1;
		} else {
			// split into new edate and the bslc-fslc pair
			int m = edate.indexOf('-', s);
			int len = edate.length();

			// The slice suffix is parsed only when a '-' follows the '*'; "2024*2-3" gives edate
			// "2024", bslc 2, fslc 3. If no '-' exists, m is -1 and the guard fails, so the counts
			// keep their previous values while the suffix is still cut off. A non-numeric count
			// throws NumberFormatException.
			if ((s + 1) < len && m <= len && s + 1 <= m) {
				bslc = Integer.valueOf(edate.substring(s + 1, m));
				fslc = Integer.valueOf(edate.substring(m + 1));
			}

			edate = edate.substring(0, s);
		}

		this.edate = edate;
	}

	public void removeEdate() {
		setEdate(null);
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void removePage() {
		setPage(null);
	}

	public String getFind() {
		return find;
	}

	public void setFind(String find) {
		this.find = find;
	}

	public void removeFind() {
		setFind(null);
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void removeClient() {
		setClient(null);
	}

	public String getAuthorFilter() {
		return authorFilter;
	}

	public void setAuthorFilter(String authorFilter) {
		this.authorFilter = authorFilter;
	}

	public void removeAuthorFilter() {
		setAuthorFilter(null);
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;

		// you don't remove the form like YOU would a sdate
		this.keepForm = true;
	}

	public void removeForm() {
		setForm(null);
	}

	public String getEntryTypeFilter() {
		return entryTypeFilter;
	}

	public void setEntryTypeFilter(String entryTypeFilter) {
		this.entryTypeFilter = entryTypeFilter;
	}

	public void removeEntryTypeFilter() {
		setEntryTypeFilter(null);
	}

	public User_ getUser() {
		if (userContext == null) {
			return null;
		}
		return userContext.getUser();
	}

	private final UserDataInterpreter getUserDataInterpreter() {
		// without a user context or its user, fall back to the default interpreter
		if (userContext == null || userContext.getUser() == null) {
			return MasterPropStore.getDefaultUserDataInterpreter();
		}
		return userContext.getUser().getUserDataInterpreter();
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		// userContext must not be null, since its user is read to find the invitation key.
		setUser(userContext, getInvitedUserKey(userContext.getUser()));
	}

	public void setUserContextFromContext(Context_ ctx) {
		setUserContext(ctx.getUserContext());
	}

	public void setUser(User_ user) {
		setUserContext(OtherUserContext.forUser(user));
	}

	/**
	 * Sets the user context and the invitation key printed on generated URLs.
	 * 
	 * @param userContext the user context
	 * @param invitationKey the invitation key, or null
	 */
	private void setUser(UserContext userContext, String invitationKey) {
		this.userContext = userContext;
		this.invitationKey = invitationKey;
	}

	private final void setIncomingInvitationKey(String key) {
		this.incomingInvitationKey = key;
	}

	private static final String getInvitedUserKey(User_ user) {
		// Only named accounts get an invitation key for URLs; other users and a null user get
		// none.
		if ((user == null) || (!user.isNamedAccount())) {
			return null;
		}
		return user.getUserDataInterpreter().getInvitation().getKeyUrlParameter();
	}

	public boolean isGwtSkin() {
		return (skin == null) ? false : skin.isGwtSkin();
	}
	
	public boolean isGwtRpcSkin() {
		return (skin == null) ? false : skin.isGwtRpcSkin();
	}

	public boolean isGwtView() {
		return isGwtView(type);
	}

	private boolean isGwtView(String type) {
		return (skin == null) ? false : skin.isGwtView(type);
	}

	public Skin getSkin() {
		return skin;
	}

	public boolean isHashStyleOk() {
		// Hash-style URLs apply only to GWT RPC skins and are on unless the view configuration
		// sets "gwturls" to false.
		if (isGwtRpcSkin()) {
			return (viewconfig == null) ? true : SimpleProperties.loadBoolean(viewconfig, "gwturls", true);
		}

		return false;
	}

	public void setViewAssembly(ViewAssembly viewAssembly) {
		this.skin = viewAssembly.getSkin();
		this.viewconfig = viewAssembly.getConfiguration();
	}

	public void setSkin(Skin skin) {
		this.skin = skin;
	}

	public String getGwtUrl(TsiServletRequest req) {
		// if there is no skin, or it is the wrong skin, or does not handle the
		// type
		if ((skin == null) || !skin.isGwtSkin() || !skin.isGwtView(type)) {
			return null;
		}

		// do not do gwt for daemon or listener mode
		if ( (getParam("daemon") != null) || (getParam("listener") != null)) {
			return null;
		}

		// The copy gets the original request's parameters, then proj is removed if the request had
		// none; the GWT state path replaces the type.
		URLspec copy = copy();

		// copy original data parser params
		copy.keepParameters();

		// no proj unless it was in the request
		if ((dp != null) && (dp.getValue("proj") == null)) {
			copy.setProj(null);
		}

		String path = AbstractFile.getSlideUri(req);
		if (path != null) {
			copy.setParam("path", path);
		}

		String state = skin.getGwtState(type);
		if (state != null) {
			// The state is stored without a leading '/' because it becomes the type.
			if (state.startsWith("/")) {
				state = state.substring(1);
			}
			copy.setType(state);
		}

		return copy.toString();
	}

	public void keepParameters() {
		if (dp != null) {
			for (String key : dp.getPropertyNames()) {
				setParam(key, dp.getProperty(key));
			}
		}
	}

	/**
	 * used for reference types like 'theme', or external ones like 'spec' used for
	 * previews
	 */
	public String getParam(String key) {
		// Keys are matched lower-cased here but case-sensitively in setParam, so "Proj" reads as
		// proj yet is stored as a custom value.
		switch (StringUtils.lowerCase(key)) {
			case BASE:
				return getBase();
			case APPEND:
				return getAppend();
			case "rs":
				return getRs();
			case "rsin":
				return getRsin();
			case "brief":
				return getBrief();
			case "rec":
				return getRec();
			case "cat":
				return getCat();
			case "type":
				return getType();
			case "edate":
				return getEdate();
			case "sdate":
				return getSdate();
			case "proj":
				return getProj();
			case "handler":
				return getHandler();
			case "page":
				return getPage();
			case "find":
				return getFind();
			case "client":
				return getClient();
			case "form":
				return getForm();
			case "tf":
				return getEntryTypeFilter();
			case "af":
				return getAuthorFilter();
			case "inv":
				return incomingInvitationKey;
			// Unknown and null keys fall through to the custom map first and then to the original
			// request values.
			case null, default:
				return getParamSlow(key);
		}
	}

	public String[] getParamValues(String name) {
		ArrayList<String> list = new ArrayList<>();

		if (SimpleProperties.loadListSingleProperty(this, name, list)) {
			// A property that is present but has no list items comes back as one empty string, not
			// as an empty array.
			if (list.isEmpty()) {
				return new String[] { "" };
			}
			return list.toArray(new String[list.size()]);
		}
		return ArrayUtils.EMPTY_STRING_ARRAY;
	}

	// use the raw parameter value from the URL, with no trimming, whitespace
	// correction, or any other additional processing
	public String getRawParam(String name) {
		// Without a DataParser the processed value is returned instead of the raw one.
		if (dp == null) {
			return getParam(name);
		}
		return dp.getRawValue(name);
	}

	private final String getParamSlow(String key) {
		String value = getCustom(key);

		// custom value overrides the request
		if (value != null) {
			return value;
		}

		// if there is no data-parser; or if the key is not defined, return null
		if (dp != null) {
			return dp.getValue(key);
		}

		return null;
	}

	private final String getCustom(String key) {
		return (custom == null) ? null : custom.get(key);
	}

	public void removeAxis(String axis) {
		setParam(axis, null);
	}

	public void setParam(String axis, String value) {
		setParam(axis, value, false);
	}

	/**
	 * @param axis
	 * @param value
	 * @param append
	 *            if <code>true</code>, the new <code>value</code> will be appended to
	 *            any existing value with a comma separator. This is necessary when
	 *            setting parameters from unencoded sources, such as optics parameter
	 *            lines in which comma-containing elements are not encoded.
	 */
	private final void setParam(String axis, String value, boolean append) {
		// A null axis goes to the custom map, which stores it under a null key.
		switch (axis) {
			case "rs":
				setRs(value);
				break;
			case "rsin":
				setRsin(value);
				break;
			case "brief":
				setBrief(value);
				break;
			case "rec":
				setRec(value);
				break;
			case "cat":
				setCat(value);
				break;
			case "type":
				setType(value);
				break;
			case "edate":
				setEdate(value);
				break;
			case "sdate":
				setSdate(value);
				break;
			case "proj":
				setProj(value);
				break;
			case "handler":
				setHandler(value);
				break;
			case BASE:
				setBase(value);
				break;
			case APPEND:
				setAppend(value);
				break;
			case "page":
				setPage(value);
				break;
			case "find":
				setFind(value);
				break;
			case "client":
				setClient(value);
				break;
			case "form":
				setForm(value);
				break;
			case "tf":
				setEntryTypeFilter(value);
				break;
			case "af":
				setAuthorFilter(value);
				break;
			case "inv":
				setIncomingInvitationKey(value);
				break;
			case null, default:
				setParamSlow(axis, value, append);
				break;
		}
	}

	public final Iterator<String> getExtraParams() {
		if (custom == null) {
			return null;
		}

		return Iterators.unmodifiableIterator(custom.keySet().iterator());
	}

	/**
	 * Return a union of all the supplied sets, leaving mutable ones mutable
	 */
	private static final Set<String> union(Iterable<Supplier<Set<String>>> getSets) {
		Set<String> union = null;

		// The first non-empty set is kept as it is, and later ones are combined with Guava's live
		// union views, so a mutable source stays visible through the result.
		for (Supplier<Set<String>> getSet : getSets) {
			Set<String> current = getSet.get();
			if (CollectionsUtil.isNullOrEmpty(current)) {
				continue;
			}
			if (union == null) {
				union = current;
			} else {
				union = Sets.union(union, current);
			}
		}

		if (union == null) {
			return ImmutableSet.of();
		}
		return union;
	}

	public final Set<String> getAllParams() {
		return union(ImmutableList.of(this::getStandardParameterNames, this::getCustomParameterNames, this::getDataParserParameterNames));
	}

	private final Set<String> getStandardParameterNames() {
		return Arrays.stream(STANDARD_PARAM_NAMES)
				.filter(name -> getParam(name) != null)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private final Set<String> getCustomParameterNames() {
		if (custom == null) {
			return ImmutableSet.of();
		}
		return Collections.unmodifiableSet(custom.keySet());
	}

	private final Set<String> getDataParserParameterNames() {
		if (dp == null) {
			return ImmutableSet.of();
		}
		return dp.getPropertyNames();
	}

	private final void setParamSlow(String axis, String value) {
		setParamSlow(axis, value, false);
	}

	/**
	 * @param key
	 * @param value
	 * @param append
	 *            if <code>true</code>, the new <code>value</code> will be appended to
	 *            any existing value with a comma separator. This is necessary when
	 *            setting parameters from unencoded sources, such as optics parameter
	 *            lines in which comma-containing elements are not encoded.
	 */
	private final void setParamSlow(String key, String value, boolean append) {
		// A null value removes the custom key. A standard name is never stored here, since
		// setParam routes those to their own fields.
		if (value == null) {
			if (custom != null) {
				custom.remove(key);
			}
			return;
		}

		if (custom == null) {
			custom = new LinkedHashMap<String, String>();
			custom.put(key, value);
			return;
		}

		if (append) {
			// some keys need to support being defined more than once
			custom.compute(key, (k, currentValue) -> currentValue == null ? value : (currentValue + ',' + value));
		} else {
			custom.put(key, value);
		}
	}

	@Override
	public String toString() {
		return toString(true);
	}

	public String toString(boolean encode) {
		if (append != null) {
			// A fragment is added after "#" when append is set.
			return getOtherUrl(BASE_CURRENT, PRINT_ALL, MAKE_GWT_URL, encode) + "#" + append;
		}

		return getOtherUrl(BASE_CURRENT, PRINT_ALL, MAKE_GWT_URL, encode).toString();
	}

	public String toStringKeepRSIN() {
		return toStringKeepRSIN(true);
	}

	public String toStringKeepRSIN(boolean encode) {
		UrlBuilder ret = getfqurl_(BASE_CURRENT, type, handler, proj, PRINT_ALL, MAKE_GWT_URL, encode, true, null, null);
		appendToURL(ret, append);
		return ret.toString();
	}

	public String toForm() {
		return toForm(null, null);
	}

	public String toForm(Collection<String> omit) {
		return toForm(omit, null);
	}

	public String toForm(BrowserId browserId) {
		return toForm(null, browserId);
	}

	public String toForm(Collection<String> omit, BrowserId browserId) {
		return getfqurl_(BASE_CURRENT, -1, MAKE_HIDDEN, true, omit, browserId).toString();
	}

	public URLspec copy() {
		URLspec ret = new URLspec();

		ret.setUser(userContext, invitationKey);

		ret.root = root;
		ret.base = base;
		ret.append = append;
		ret.handler = handler;
		ret.proj = proj;
		ret.sdate = sdate;
		ret.edate = edate;
		ret.isDefaultEdate = isDefaultEdate;
		ret.type = type;
		ret.cat = cat;
		ret.rec = rec;
		ret.brief = brief;
		ret.rsin = rsin;
		ret.rs = rs;
		ret.page = page;
		ret.find = find;
		ret.client = client;
		ret.module = module;
		ret.form = form;
		ret.permalinks = permalinks;

		if (custom != null) {
			ret.custom = new LinkedHashMap<String, String>(custom);
		}

		ret.fslc = fslc;
		ret.bslc = bslc;
		ret.keepForm = keepForm;
		// The DataParser is shared with the copy, not duplicated.
		ret.dp = dp; // possible null
		ret.skin = skin;
		ret.viewconfig = viewconfig;
		ret.entryTypeFilter = entryTypeFilter;
		ret.authorFilter = authorFilter;

		ret.incomingInvitationKey = incomingInvitationKey;

		return ret;
	}

	public boolean areEqual(String a, String b) {
		if (a == null) {
			return b == null;
		} else {
			return a.equalsIgnoreCase(b);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof URLspec) {
			URLspec o = (URLspec) other;

			// check custom values
			if (custom == null) {
				if (o.custom != null) {
					return false;
				}
			} else {
				for (Map.Entry<String, String> e : custom.entrySet()) {
					if (!Strings.CI.equals(e.getValue(), o.getParam(e.getKey()))) {
						return false;
					}
				}
			}

			if (fslc != o.fslc) {
				return false;
			}
			if (bslc != o.bslc) {
				return false;
			}

			if (!areEqual(root, o.root)) {
				return false;
			}
			if (!areEqual(base, o.base)) {
				return false;
			}
			if (!areEqual(append, o.append)) {
				return false;
			}
			if (!areEqual(handler, o.handler)) {
				return false;
			}
			if (!areEqual(proj, o.proj)) {
				return false;
			}
			if (!areEqual(sdate, o.sdate)) {
				return false;
			}
			if (!areEqual(edate, o.edate)) {
				return false;
			}
			if (!areEqual(type, o.type)) {
				return false;
			}
			if (!areEqual(cat, o.cat)) {
				return false;
			}
			if (!areEqual(rec, o.rec)) {
				return false;
			}
			if (!areEqual(brief, o.brief)) {
				return false;
			}
			if (!areEqual(rsin, o.rsin)) {
				return false;
			}
			if (!areEqual(rs, o.rs)) {
				return false;
			}
			if (!areEqual(page, o.page)) {
				return false;
			}
			if (!areEqual(find, o.find)) {
				return false;
			}
			if (!areEqual(client, o.client)) {
				return false;
			}
			if (!areEqual(module, o.module)) {
				return false;
			}
			if (!areEqual(form, o.form)) {
				return false;
			}
			if (!areEqual(entryTypeFilter, o.entryTypeFilter)) {
				return false;
			}
			if (!areEqual(authorFilter, o.authorFilter)) {
				return false;
			}
			if (!areEqual(incomingInvitationKey, o.incomingInvitationKey)) {
				return false;
			}

			return (keepForm == o.keepForm) && (permalinks == o.permalinks);
		}

		return false;
	}

	@Override
	public final int hashCode() {
		// Every instance hashes to 0, which stays consistent with the case-insensitive equals.
		return 0;
	}

	private static final String BASE = "3321afd";
	private static final String APPEND = "2313576";

	/* used for reading and writing */
	private static final String KEYS = "keys";
	private static final String VALUES = "values";
	private static final String FSLC = "fslc";
	private static final String BSLC = "bslc";

	/**
	 * @param out
	 *            the property store to write to
	 */
	@Override
	public void saveInstance(GetPutProperty out) {
		if (base != null)
			SimpleProperties.saveString(out, BASE, base);
		if (append != null)
			SimpleProperties.saveString(out, APPEND, append);
		if (handler != null)
			SimpleProperties.saveString(out, "handler", handler);
		if (proj != null)
			SimpleProperties.saveString(out, "proj", proj);
		if (sdate != null)
			SimpleProperties.saveString(out, "sdate", sdate);
		if (edate != null)
			SimpleProperties.saveString(out, "edate", edate);
		if (type != null)
			SimpleProperties.saveString(out, "type", type);
		if (cat != null)
			SimpleProperties.saveString(out, "cat", cat);
		if (rec != null)
			SimpleProperties.saveString(out, "rec", rec);
		if (brief != null)
			SimpleProperties.saveString(out, "brief", brief);

		if (rsin != null)
			SimpleProperties.saveString(out, "rsin", rsin);

		if (rs != null)
			SimpleProperties.saveString(out, "rs", rs);

		if (page != null)
			SimpleProperties.saveString(out, "page", page);
		if (find != null)
			SimpleProperties.saveString(out, "find", find);
		if (client != null)
			SimpleProperties.saveString(out, "client", client);

		if (form != null)
			SimpleProperties.saveString(out, "form", form);

		if (entryTypeFilter != null)
			SimpleProperties.saveString(out, "tf", entryTypeFilter);

		if (authorFilter != null)
			SimpleProperties.saveString(out, "af", authorFilter);

		// The slice counts are saved whenever they are not -1.
		if (fslc != -1)
			SimpleProperties.saveInt(out, FSLC, fslc);
		if (bslc != -1)
			SimpleProperties.saveInt(out, BSLC, bslc);

		if (custom != null) {
			SimpleProperties.saveList(out, KEYS, custom.keySet(), 1);
			SimpleProperties.saveList(out, VALUES, custom.values(), 1);
		} else {
			// clear any previously saved custom lists
			out.removeProperty(KEYS);
			out.removeProperty(VALUES);
		}
	}

	/**
	 * @param req
	 *            the property source to read from
	 * @return true if a value was set
	 */
	@Override
	public boolean loadInstance(GetProperty req) {
		setBase(SimpleProperties.loadString(req, BASE));

		setAppend(SimpleProperties.loadString(req, APPEND));
		setHandler(SimpleProperties.loadString(req, "handler"));
		setProj(SimpleProperties.loadString(req, "proj"));
		setSdate(SimpleProperties.loadString(req, "sdate"));
		// setEdate splits any "*bslc-fslc" suffix. The fslc and bslc values loaded right after
		// then replace those counts.
		setEdate(SimpleProperties.loadString(req, "edate"));
		setType(SimpleProperties.loadString(req, "type"));
		setCat(SimpleProperties.loadString(req, "cat"));
		setRec(SimpleProperties.loadString(req, "rec"));
		setBrief(SimpleProperties.loadString(req, "brief"));

		setRsin(SimpleProperties.loadString(req, "rsin"));
		setRs(SimpleProperties.loadString(req, "rs"));

		setPage(SimpleProperties.loadString(req, "page"));
		setFind(SimpleProperties.loadString(req, "find"));
		setClient(SimpleProperties.loadString(req, "client"));
		setForm(SimpleProperties.loadString(req, "form"));

		setEntryTypeFilter(SimpleProperties.loadString(req, "tf"));
		setAuthorFilter(SimpleProperties.loadString(req, "af"));

		fslc = SimpleProperties.loadInt(req, FSLC, fslc);
		bslc = SimpleProperties.loadInt(req, BSLC, bslc);

		List<String> keys = SimpleProperties.loadList(req, KEYS);
		List<String> values = SimpleProperties.loadList(req, VALUES);

		if (!keys.isEmpty()) {
			if (!values.isEmpty()) {
				if (custom == null) {
					custom = new LinkedHashMap<String, String>();
				}
				// Keys and values are paired by position; extras in the longer list are dropped.
				int max = Math.min(keys.size(), values.size());
				for (int i = 0; i < max; i++) {
					custom.put(keys.get(i), values.get(i));
				}
			}
		}

		// base and the slice counts do not count as set values for the result.
		return (append != null) || (handler != null) || (proj != null) || (sdate != null) || (edate != null) || (type != null)
				|| (cat != null) || (rec != null) || (brief != null) || (rsin != null) || (rs != null) || (page != null)
				|| (find != null) || (client != null) || (module != null) || (form != null) || (entryTypeFilter != null)
				|| (authorFilter != null) || !values.isEmpty();
	}

	//
	// PRINT AND REMOVE MASKS - used for controlling URL output
	//

	private static final String[] STANDARD_PARAM_NAMES = new String[] { "proj", "sdate", "edate", "type", "cat", "rec",
			"brief", "handler", "rs", "rsin", "page", "find", "client", "form", "tf", "af" };

	private static final int[] STANDARD_REMOVE_MASKS = new int[] { REMOVE_PROJ, REMOVE_SDATE, REMOVE_EDATE, REMOVE_TYPE, REMOVE_CAT,
			REMOVE_REC, REMOVE_BRIEF, REMOVE_HANDLER, REMOVE_RS, REMOVE_RSIN, REMOVE_PAGE, REMOVE_FIND, REMOVE_CLIENT, REMOVE_FORM,
			REMOVE_ETF, REMOVE_AF, };

	/**
	 * Standard user URLs print everything except rec and rsin.
	 */
	public static final int STANDARD_USER_URL_MASK = PRINT_ALL & REMOVE_REC & REMOVE_RSIN;

	static final int BASE_CURRENT = 0;
	static final int BASE_MASTER = 1;
	static final int BASE_SLAVE = 2;

	final UrlBuilder getHandlerUrl(int baseflag, String newhandler, int mask) {
		return getfqurl_(baseflag, type, newhandler, proj, mask, MAKE_URL, true, false, null, null);
	}

	final UrlBuilder getGwtViewUrl(int baseflag, String newtype, int mask) {
		return getGwtViewUrl(baseflag, newtype, null, mask);
	}

	final UrlBuilder getGwtViewUrl(int baseflag, String newtype, String newproj, int mask) {
		if (newtype == null) {
			newtype = type;
		}
		return getfqurl_(baseflag, newtype, null, newproj, mask, MAKE_GWT_URL, true, false, null, null);
	}

	final UrlBuilder getViewUrl(int baseflag, String newtype, String newproj, int mask) {
		if (newtype == null) {
			newtype = type;
		}
		return getfqurl_(baseflag, newtype, null, newproj, mask, MAKE_URL, true, false, null, null);
	}

	final UrlBuilder getHandlerUrl(int baseflag, String newhandler, String newproj, int mask) {
		return getfqurl_(baseflag, null, newhandler, newproj, mask, MAKE_URL, true, false, null, null);
	}

	final UrlBuilder getCurrentUrl(int baseflag, int mask) {
		return getOtherUrl(baseflag, mask, MAKE_URL, true);
	}

	final UrlBuilder getOtherUrl(int baseflag, int mask, int operation, boolean encode) {
		return getfqurl_(baseflag, type, handler, proj, mask, operation, encode, false, null, null);
	}

	private final UrlBuilder getfqurl_(int baseflag, int mask, int operation, boolean encode, Collection<String> omit,
			BrowserId browserId) {
		return getfqurl_(baseflag, type, handler, proj, mask, operation, encode, false, omit, browserId);
	}

	private final UrlBuilder getfqurl_(int baseflag, String newtype, String newhandler, String newproj, int mask, int operation,
			boolean encode, boolean keepRsin, Collection<String> omit, BrowserId browserId) {
		// handler and type are printed explicitly below, never through the mask
		mask &= ~PRINT_HANDLER;
		mask &= ~PRINT_TYPE;

		// don't carry the form around unless needed
		if (!keepForm) {
			mask &= ~PRINT_FORM;
		}

		// by default remove RSIN, but if told to keep it, honor it
		if (!keepRsin) {
			mask &= ~PRINT_RSIN;
		}

		// handle proj != null, but told to print only type
		if ((newproj == null) && ((mask & PRINT_PROJ) != 0)) {
			newproj = proj;
		}

		// only use GWT style URLs for GWT views. these are chosen based
		// on skin configuration.
		UrlBuilder ub;

		if (operation == MAKE_HIDDEN) {
			ub = new HiddenBuilder();
		} else {

			boolean omitBase = false;
			// GWT URLs are used only for GWT views, and only when both the current and the new
			// handler are absent or "view"; any other handler gets a plain UrlBuilder.
			if ((operation == MAKE_GWT_URL)

					&& isGwtView(newtype) && (				
							((handler == null) || handler.equals("view"))
							&&
							((newhandler == null) || newhandler.equals("view")))			

					) {				

				ub = new GwtUrlBuilder();

				// lookup configuration in skin. if hashstyle is valid, use it, else do
				// not
				omitBase = isHashStyleOk();
			} else {
				ub = new UrlBuilder();
			}

			// A base under "/share" is printed as it is. Any other base is rebuilt from root plus
			// "/traction", unless hash-style GWT URLs leave the base off.
			if (base != null && base.startsWith("/share")) {
				// shared URLs keep their own base
				ub.append(base);
			} else if (!omitBase) {
				ub.append(root);
				ub.append("/traction");
			}

			if (!omitBase && (omit == null || !omit.contains("gwt.codesvr"))) {
				printParam(ub, "gwt.codesvr", getParam("gwt.codesvr"), false);
			}
		}

		if ((omit == null) || !omit.contains("type")) {
			printParam(ub, "type", newtype, false);
		}

		if ((omit == null) || !omit.contains("handler")) {
			printParam(ub, "handler", newhandler, false);
		}

		// Once proj has been printed here, its mask bit is cleared so appendParams_ does not print
		// it again.
		if ((omit == null) || !omit.contains("proj")) {
			printParam(ub, "proj", encodeProject(newproj, operation, encode), false);
			mask &= ~PRINT_PROJ;
		}

		appendParams_(ub, mask, operation, encode, omit, browserId);
		return ub;
	}

	static final String encodeProject(String project, int operation, boolean encode) {
		// Hidden form fields and unencoded output take the project name unchanged; everything else
		// is UTF-8 URL-encoded.
		if ((operation == MAKE_HIDDEN) || (!encode)) {
			return project;
		}

		return UrlUtil.urlEncodeUTF8(project);
	}

	private final void appendParams_(UrlBuilder ub, int mask, int operation, boolean encode, Collection<String> omit,
			BrowserId browserId) {
		if (omit == null) {
			omit = new HashSet<String>();
		}

		// removing omitted parameters from the URL.
		if (!omit.isEmpty()) {
			// Each omitted standard name clears its print bit; STANDARD_REMOVE_MASKS must stay
			// index-aligned with STANDARD_PARAM_NAMES.
			for (int i = 0; i < STANDARD_PARAM_NAMES.length; i++) {
				if (omit.contains(STANDARD_PARAM_NAMES[i])) {
					mask &= STANDARD_REMOVE_MASKS[i];
				}
			}
		}

		// short-circuit
		if (mask == MAKE_URL) {
			return;
		}

		if ((mask & PRINT_TYPE) != 0) {
			printParam(ub, "type", type, false);
		}

		if ((mask & PRINT_PROJ) != 0) {
			printParam(ub, "proj", encodeProject(proj, operation, encode), false);
		}

		if ((mask & PRINT_SDATE) != 0) {
			printParam(ub, "sdate", sdate, encode);
		}

		// An edate equal to the user's default is left off the URL entirely, so the generated link
		// follows that user's default slice.
		if (!isDefaultEdate) {
			if ((mask & PRINT_EDATE) != 0) {
				// Counts of 1 and 1 are the default and print as the bare edate; any other pair is
				// written as "edate*bslc-fslc", for example "x*2-1".
				if (bslc <= 1 && fslc <= 1 && bslc == fslc) {
					printParam(ub, "edate", edate, encode);
				} else {
					printParam(ub, "edate", edate + "*" + bslc + "-" + fslc, encode);
				}
			}
		}

		if ((mask & PRINT_CAT) != 0) {
			printParam(ub, "cat", cat, encode);
		}

		if ((mask & PRINT_REC) != 0) {
			// rec goes through encodeProject, so it is URL-encoded only for encoded, non-hidden
			// output.
			printParam(ub, "rec", encodeProject(rec, operation, encode), false);
		}

		if ((mask & PRINT_BRIEF) != 0) {
			printParam(ub, "brief", brief, false);
		}

		if ((mask & PRINT_HANDLER) != 0) {
			printParam(ub, "handler", handler, false);
		}

		if ((mask & PRINT_RS) != 0) {
			printParam(ub, "rs", rs, encode);
		}

		if ((mask & PRINT_RSIN) != 0) {
			printParam(ub, "rsin", rsin, encode);
		}

		if ((mask & PRINT_PAGE) != 0) {
			printParam(ub, "page", page, encode);
		}

		if ((mask & PRINT_FIND) != 0) {
			printParam(ub, "find", find, encode);
		}

		if ((mask & PRINT_CLIENT) != 0) {
			printParam(ub, "client", client, encode);
		}

		if ((mask & PRINT_FORM) != 0) {
			printParam(ub, "form", form, encode);
		}

		if ((mask & PRINT_ETF) != 0) {
			printParam(ub, "tf", entryTypeFilter, encode);
		}

		if ((mask & PRINT_AF) != 0) {
			printParam(ub, "af", authorFilter, encode);
		}

		// custom parameters, unless omitted
		if (custom != null) {
			for (Map.Entry<String, String> e : custom.entrySet()) {
				String key = e.getKey();
				if (omit.contains(key)) {
					continue;
				}

				printParam(ub, key, e.getValue(), encode);
			}
		}

		// pre-populate the hidden inputs with the browser id
		if ((operation == MAKE_HIDDEN) && (browserId != null)) {
			browserId.apply(new PutProperty() {
				@Override
				public final void putProperty(String key, String value) {
					URLspec.printParam(ub, key, value, false);
				}
			});
		}

		// if user configured using a 'inv=[key]'
		if (invitationKey != null) {
			printParam(ub, "inv", invitationKey, false);
		}
	}

	public static final void printParam(UrlBuilder ub, String label, String value) {
		printParam(ub, label, value, true);
	}

	public static final void printParam(UrlBuilder ub, String label, String value, boolean encode) {
		ub.printParam(label, value, encode);
	}

	public static final void appendToURL(UrlBuilder sb, String append) {
		sb.addFragment(append);
	}

	public final URLgen getUrlgen() {
		return URLgen.forUrlSpec(this);
	}

	public final URLgen getUrlgen(boolean makePermalinks, boolean encodePermalinks) {
		return URLgen.forUrlSpec(this, makePermalinks, encodePermalinks);
	}

	/*
	 * Clears the temporary view range and put back the persistent/saved view range.
	 */
	public final void resumeNormalDateRange() {
		String normalSDate = getParamSlow("normalsdate");
		String normalEDate = getParamSlow("normaledate");
		
		if ( normalEDate != null ) {
			// An edate with a bad slice suffix throws NumberFormatException from setEdate; it is
			// logged and the edate is reset to the default instead.
			try {			
				setEdate(normalEDate);
			} catch (NumberFormatException e) {				
				Debug.logWarning( Debug.sdk, e, "Failed to restore 'normal' edate from invalid value '" + normalEDate + "'; clearing edate instead" );
				setEdate(null);
			}
		}

		if (normalSDate != null) {
			setSdate(normalSDate);
		}
	}
}
