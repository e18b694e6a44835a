/*
 * Models a navigable view location made of a document path, a query string and a hash. The hash
 * holds a slash-separated view type, then &-separated parameters. Factories parse it from the
 * window location, history tokens, URLs, Options or form fields, and query and hash parameters end
 * up in one shared map. Setters clear the cached hash, and getHash rebuilds it from the type plus
 * the keys in sorted order, so equal states give equal strings. The to* helpers copy the state
 * before changing it and leave the receiver as it was.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;
import com.bralatix.gwt.traction.client.util.FormUtil;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class ViewState implements IsSerializable, GetProperty, PutProperty {

	public static final String DEFAULT_TYPE = "home";

	public static final ViewState createDefault() {
		ViewState ret = new ViewState();
		ret.path = "/traction";
		ret.setType(DEFAULT_TYPE);
		return ret;
	}
	
	/**
	 * Passing null for path and query makes init read both from the window as well as the hash.
	 */
	public static final ViewState fromWindowLocation() {
		ViewState ret = new ViewState();

		ret.init(null, null, Window.Location.getHash(), true);
		return ret;
	}
	
	public static final ViewState fromOptions() {
		Options global = Options.get();
		// A "post" entry wins over "state"; with neither present the result is null.
		if (global.containsKey("post")) {
			return fromOptions(global.getOptions("post"));
		} else if (global.containsKey("state")) {
			return fromOptions(global.getOptions("state"));
		}
		return null;
	}
	
	public static final ViewState fromHistoryToken(String historyToken) {
		ViewState ret = new ViewState();
		ret.init(null, null, historyToken, true);
		return ret;
	}
	
	public static final ViewState fromLocalUrl(String url) {

		if (!url.startsWith("#") && !url.startsWith("/")) {
			int colonSlashSlash = url.indexOf("://");
			if (colonSlashSlash != -1) {
				int slash = url.indexOf('/', colonSlashSlash+3);
				// absolute URL given, keep only the path onwards
				url = slash != -1 ? url.substring(slash) : "/";
			}
		}
		return fromUrl(url);
	}
	
	public static final ViewState fromUrl(String url) {
		ViewState ret = new ViewState();
		
		// A bare "#..." gives only a hash, so init fills path and query from the window.
		// "/traction?proj=x#np" splits into path "/traction", query "proj=x" and hash "np".
		if (url.startsWith("#")) {
			ret.init(null, null, url.substring(1), true);
		} else if (url.startsWith("/")) {
			int q = url.indexOf('?');
			if (q != -1) {
				int h = url.indexOf('#',q);
				if (h != -1) {
					ret.init(url.substring(0,q), url.substring(q+1,h), url.substring(h+1), true);
				} else {
					ret.init(url.substring(0,q), url.substring(q+1), null, true);
				}
			} else {
				// Here q is -1, and indexOf with a negative start searches from the beginning.
				int h = url.indexOf('#',q);
				if (h != -1) {
					ret.init(url.substring(0,h), null, url.substring(h+1), true);
				} else {
					ret.init(url, null, null, true);
				}
			}
		} else {
			ret.init(url, null, null, true);
		}
		return ret;
	}
	
	public static ViewState empty() {
		return new ViewState();
	}
	
	public static ViewState fromOptions(Options post) {
		ViewState ret = new ViewState();
		// Each key goes through setParameter, so a "type" key sets the view type; path, query and
		// hash stay null.
		for (String key : post.keySet()) {
			ret.setParameter(key, post.getString(key));
		}
		return ret;
	}
	
	public static final ViewState fromForm(String id, final HashSet<String> omit) {
		ViewState ret = null;
		// Returns null when no element has the id.
		Element fm = DOM.getElementById(id);
		if (fm != null) {
			ret = fromForm(fm, omit);
		}
		return ret;
	}
	
	public static final ViewState fromForm(Element fm, final HashSet<String> omit) {
		ViewState ret = new ViewState();
		ret.applyFormValues(fm, omit);
		return ret;
	}
	
	public ViewState copy() {
		return new ViewState(this);
	}
	
	private HashMap<String,String>	params;
	private String[]	type;
	private String rawType;
	private String path; // DOCUMENT_PATH
	private String query;
	private String hash;
	
	private String anchor;
		
	private ViewState() {
		this.params = new HashMap<String,String>();
	}
	
	private ViewState(ViewState copy) {
		// The type array is shared with the source, which holds because setType replaces the array
		// rather than editing it; params is copied, so changes to the copy do not reach the
		// source.
		this.type = copy.type;
		this.rawType = copy.rawType;
		this.path = copy.path;
		this.query = copy.query;
		this.hash = copy.hash;
		this.anchor = copy.anchor;
		this.params = new HashMap<String,String>(copy.params);
	}
	
	private String ensureLeadingSlash(String hash) {
		if (hash != null && !hash.startsWith("/")) {
			hash = "/" + hash;
		}
		return hash;
	}

	/**
	 * Params are not cleared here, so callers reusing an instance must clear them first, as update
	 * does. Query parameters are always decoded, and hash parameters are added after them, so on a
	 * duplicate key the hash value wins.
	 */
	public void init(String path, String query, String hash, boolean decodeHashParams) {
		if (path == null) {
			path = Window.Location.getPath();
			// A query passed with a null path is kept as given; only a missing query is read from
			// the window, without its '?', and an empty one becomes null.
			if (query == null) {
				query = Window.Location.getQueryString();
				if (query != null && query.length() > 0) {
					query = query.substring(1);
				} else {
					query = null;
				}
			}
		}
		this.path = path;
		if (query != null) {
			addParams(query, this.params, true);
		}
		this.query = query;
		if (hash != null && hash.length() > 0) {
			if (hash.charAt(0) == '#') {
				hash = hash.substring(1);
			}
			// Text before the first '&' is the type and the rest are parameters, e.g. "np&proj=x"
			// gives type ["np"] and proj=x.
			int amp = hash.indexOf('&');
			if (amp >= 0) {
				setType(hash.substring(0,amp), decodeHashParams);
				addParams(hash.substring(amp+1), this.params, decodeHashParams);
			} else {
				setType(hash, decodeHashParams);
			}
		} else {
			// With no hash, the type comes undecoded from a "type" parameter, or becomes "home"
			// when there is none.
			setType(hash = this.params.get("type"), false);
		}
		// Runs after setType has cleared the cache, so the hash keeps the form it was given, with
		// a leading slash. If it is still null, getHash rebuilds it later.
		this.hash = ensureLeadingSlash(hash);
	}
	
	public void update(String historyToken) {
		this.params.clear();
		init(null, null, historyToken, true);
	}

	public void setType(String type) {
		setType(type, false);
	}
	
	/**
	 * Null becomes DEFAULT_TYPE and one leading slash is dropped. "userprofile/settings/profile"
	 * splits into three parts; split drops trailing empty parts, so "a/b/" gives two.
	 */
	public void setType(String type, boolean decodeHashParams) {
		if (type == null) {
			type = DEFAULT_TYPE;
		} else if (type.startsWith("/")) {
			type = type.substring(1);
		}

		if (decodeHashParams) {
			type = decode(type);
		}
		
		this.rawType = type;
		this.type = type.split("/");
		this.hash = null;
	}

	public String[] getTypeParts() { return type; }
	
	/**
	 * Returns null for an index past the last part, or when no type is set.
	 */
	public String getType(int index) {
		return ( 
				type != null && index < type.length ? 
						type[index] : 
						null
				);
	}
	
	public String getType() { 
		if (type != null) {
			StringBuilder ret = new StringBuilder();
			for (String t : type) {
				if (ret.length() > 0) {
					ret.append('/');
				}
				ret.append(t);
			}
			return ret.toString();
		}
		return null;
	}
	
	public String getRawType() {
		return rawType;
	}
	/**
	 * Returns the live map. Edits made through it do not reset the cached hash, while setParameter
	 * does.
	 */
	public HashMap<String, String> getParameterMap() {
		return params;
	}
	public String getPath() { return path; }
	public String getQuery() { return query; }
	public String getHash() {
		if (hash == null) {
			// Sorting the keys makes the result independent of map order, e.g. type np with rec=5
			// and proj=x gives "/np&proj=x&rec=5". Values are never null because setParameter
			// removes null values.
			StringBuilder sb = new StringBuilder("/");
			if (type != null) {
				sb.append(getType());
			}
			ArrayList<String> keys = new ArrayList<String>(params.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				sb.append('&');
				sb.append(encode(key));
				sb.append('=');
				String value = params.get(key);
				sb.append(encode(value));
			}
			hash = sb.toString();
		}
		return hash;
	}
	
	public String getAnchor() { 
		return getParameter("anchor");
	}
	public String getParameter(String name) {
		if ("type".equals(name)) {
			return getType();
		}
		return params.get(name);
	}
	
	/**
	 * A "type" name sets the view type instead of a map entry, and every call clears the cached
	 * hash.
	 */
	public void setParameter(String name, String value) {
		if ("type".equals(name)) {
			setType(value);
		} else if (value == null) {
			this.params.remove(name);
		} else {
			this.params.put(name, value);
		}
		this.hash = null;
	}

	/**
	 * Set the parameter only if it is not equal to a default value
	 * @param name
	 * @param value value to set. cleared if null
	 * @param clearIfEquals clear name if value equals this value
	 */
	public void setParameter(String name, String value, String clearIfEquals) {
		if (value != null && value.equals(clearIfEquals)) {
			value = null;
		}
		setParameter(name, value);
	}

	public void removeParameter(String name) {
		setParameter(name, null);
	}

	public void setParameters(HashMap<String,String> values) {
		for (String name : values.keySet()) {
			String value = values.get(name);
			setParameter(name, value);
		}
	}
	
	/**
	 * Also resets path to the window path; form fields named in omit are skipped, and a null omit
	 * keeps every field.
	 */
	public final void applyFormValues(Element formElement, final HashSet<String> omit) {
		path = Window.Location.getPath();
		FormUtil.visitFormFields(formElement, new PutProperty() {
			@Override
			public void putProperty(String name, String value) {
				if (omit == null || !omit.contains(name)) {
					setParameter(name, value);
				}
			}
		});
	}
	
	/**
	 * Returns 100 when path, query and cached hash are all equal. Otherwise it counts the leading
	 * type parts both states share and adds 1 each for an equal query and hash, but only when at
	 * least one part matched. For example, "userprofile/watchlist" against
	 * "userprofile/notifications" with the same query scores 2.
	 */
	public int matches(ViewState other) {
		int ret = 0;
		if (
				GwtUtil.equals(this.path, other.path) // DOCUMENT_PATH
			&&	GwtUtil.equals(this.query, other.query) // URL_PARAM
			&&	GwtUtil.equals(this.hash, other.hash) // URL_HASH
		) {
			return 100;
		}
		// A state without a type set matches no type segments.
		int min = (type == null || other.type == null) ? 0 :
				(type.length < other.type.length ? type.length : other.type.length);
		for (int i=0; i<min; i++) {
			if (!getType(i).equals(other.getType(i))) {
				break;
			}
			++ret;
		}
		if (ret > 0) {
			if (query != null && query.equals(other.query)) {
				ret++;
			}
			if (hash != null && hash.equals(other.hash)) {
				ret++;
			}
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(GwtUtil.emptyInsteadOfNull(path));
		if (query != null) {
			ret.append('?'); ret.append(query);
		}
		String hash = getHash();
		if (hash != null) {
			ret.append('#'); ret.append(hash);
		}
		return ret.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares against the other object's toString, so equality and hashCode follow the
		// rendered path?query#hash form.
		return o != null && toString().equals(o.toString());
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	public String toHistoryToken() { 
		return getHash();
	}
	
	public String toQueryUrl() { 
		String queryStr = toQueryString();
		return queryStr.isEmpty() ? path : (path + "?" + queryStr);
	}

	public String toQueryString() { 
		StringBuilder ret = new StringBuilder();
		if (query != null) {
			ret.append(query);
		}
		String hash = getHash();
		if (hash != null) {
			if (query != null) {
				ret.append('&');
			}
			ret.append("type=");
			// Drops the hash's leading slash, so its &-joined parameters become plain query
			// parameters, e.g. query "a=1" with hash "/np&proj=x" gives "a=1&type=np&proj=x".
			ret.append(hash.substring(1));
		}
		return ret.toString();
	}
	
	private static final void addParams(String qs, Map<String,String> map, boolean decodeHashParams) {
		String[] kvPairs = qs.split("&");
		for (String kvPair : kvPairs) {
			if (kvPair == null) {
				continue;
			}
			// The split is limited to 2, so '=' inside a value is kept; a pair with no '=' gets an
			// empty value, and a later duplicate key overwrites an earlier one.
			String[] kv = kvPair.split("=", 2);
			if (kv[0].length() == 0) {
				// ignore empty keys
				continue;
			}
			String key = decodeHashParams ? decode(kv[0]) : kv[0];
			String value = (
				kv.length == 2 && kv[1] != null 
						? (decodeHashParams ? decode(kv[1]) : kv[1]) 
						: ""
			);
			map.put(key, value);
		}
	}
	
	@Override
	public String getProperty(String name) {
		return getParameter(name);
	}

	@Override
	public final String[] getPropertyNames() {
		// "type" is listed only while a type is set, because getParameter answers it from the type
		// array rather than from the map.
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(params.keySet());
		if (type != null) {
			list.add("type");
		}
		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}

	@Override
	public void putProperty(String name, String value) {
		setParameter(name, value);
	}
	
	public static final String encode(String value) {
		// Both directions use GWT's path-segment rules, which is how keys and values in the hash
		// are escaped.
		return URL.encodePathSegment(value);
	}

	public static final String decode(String value) {
		return URL.decodePathSegment(value);
	}

	public static final String decodeForAnchor(String href) {
		return decodeForHyperlink(href);
	}
	
	public static final String decodeForHyperlink(String historyToken) {
		return historyToken;
	}
	
	public static final String ensureHistoryToken(String historyToken) {
		// Ten is the length of "/traction#", so "/traction#np" and "#np" both become "np".
		if (historyToken.startsWith("/traction#")) {
			// just use hash when on the /traction document
			historyToken = historyToken.substring(10);
		} else if (historyToken.startsWith("#")) {
			historyToken = historyToken.substring(1);
		}
		return historyToken;
	}
	

	public ViewState toProject(Project project) {
		ViewState ret = copy();
		// A null project selects every project ("*") on the home view; otherwise the project name
		// is set with type "np".
		if (project == null) {
			ret.setParameter("proj", "*");
			ret.setParameter("type", "home");
		} else {
			ret.setParameter("proj", project.getName());
			ret.setParameter("type", "np");
		}
		return ret;
	}

	public ViewState toUser(User user) {
		return toUser(user.getId());
	}
	
	public ViewState toUser(int userId) {
		return toUser(String.valueOf(userId));
	}

	/**
	 * Removing "section" makes sure a section left over from the current view is not carried into
	 * the profile.
	 */
	public ViewState toUser(String userIdStr) {
		ViewState ret = copy();
		ret.setParameter("rec", userIdStr);
		ret.setParameter("type", "userprofile");
		ret.setParameter("section", null);
		return ret;
	}

	public ViewState toEntry(TractionId id) {
		ViewState ret = copy();
		ret.setParameter("proj", String.valueOf(id.getProject().getId()));
		ret.setParameter("rec", String.valueOf(id.getEntry()));
		ret.setParameter("section", null);
		ret.setType("single");
		return ret;
	}

	public ViewState toDraftMode(boolean draftMode) {
		ViewState ret = copy();
		// The flag is always written explicitly as "true" or "false", and any "drafts" parameter
		// is removed.
		ret.setParameter("new_drafts", draftMode ? "true" : "false");
		ret.removeParameter("drafts");
		return ret;
	}
	
	public ViewState toVolume(char vol) {
		return toTweaked("brief", String.valueOf(vol));
	}

	public ViewState toCommentVolume(char cvol) {
		return toTweaked("cvol", String.valueOf(cvol));
	}

	public String toServerSetup() {
		// The current state, rendered by toString and encoded, is passed as h_referer.
		return "/traction?handler=serversetup&h_referer=" + encode(toString());
	}

	public String toProjectSetup(Project project) {
		// The proj part is added only for a non-null project, and the current state is always
		// sent, encoded, as h_referer.
		return "/traction?handler=admin&" + 
				(project != null ? ("proj=" + encode(project.getName()) + "&") : "") + 
				"h_referer=" + encode(toString());
	}

	public String toUserSetup(User user) {
		return toUserSetup(user, "prefs");
	}
	
	public String toUserSetup(User user, String page) {
		// The userid and page parts are each left out when null.
		return "/traction?handler=personalsetup&" + 
				(user != null ? ("userid=" + user.getId() + "&") : "") + 
				(page != null ? ("page=" + page + "&") : "") + 
				"h_referer=" + encode(toString());
	}

	public ViewState toEditProfile(User user) {
		ViewState ret = copy();
		ret.setParameter("rec", String.valueOf(user.getId()));
		ret.setParameter("type", "userprofile/settings/profile");
		ret.setParameter("section", null);
		return ret;
	}

	public ViewState toEditSubscriptions(User user) {
		ViewState ret = copy();
		ret.setParameter("rec", String.valueOf(user.getId()));
		ret.setParameter("type", "userprofile/watchlist");
		ret.setParameter("section", null);
		return ret;
	}

	public ViewState toDrafts(User user) {
		ViewState ret = copy();
		ret.setParameter("rec", String.valueOf(user.getId()));
		ret.setParameter("type", "userprofile/workinprogress");
		return ret;
	}

	public String toLogout() {
		return "/traction/rs/logout";
	}
	
	public ViewState toSdate(String sdate) {
		return toTweaked("sdate", sdate);
	}

	public ViewState toEdate(String edate) { 
		return toTweaked("edate", edate);
	}

	public ViewState toDateRange(String sdate, String edate) { 
		// Both dates are set on the same copy, so the receiver keeps its own range.
		ViewState ret = toSdate(sdate);
		ret.setParameter("edate", edate);
		return ret;
	}

	public ViewState toPath(String path) {
		return toTweaked("path", path);
	}

	public ViewState toTweaked(String key, String value) {
		ViewState ret = copy();
		ret.setParameter(key, value);
		return ret;
	}

	public ViewState toNotifications(User visitor) {
		ViewState ret = copy();
		ret.setParameter("rec", String.valueOf(visitor.getId()));
		ret.setParameter("type", "userprofile/notifications");
		return ret;
	}

	public ViewState toWatchSettings(User user) {
		ViewState ret = copy();
		ret.setParameter("rec", String.valueOf(user.getId()));
		ret.setParameter("type", "userprofile/watchlist");
		return ret;
	}
	
	public final FormData asFormData() { 
		FormData formData = FormData.createInstance();
		// The type is appended first, then each map entry, in map iteration order.
		formData.append("type", getType());
		for (String name : params.keySet()) {
			formData.append(name, params.get(name));
		}
		return formData;
	}
}
