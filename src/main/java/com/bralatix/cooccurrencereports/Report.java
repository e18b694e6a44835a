/*
 * Turns a report link's URL into the list of search queries the report covers. The constructor
 * keeps the link title and the URL with its server part stripped. getQueryPermutations reparses
 * that URL on each call through UrlQueryParameters, which merges the query string and the fragment
 * into one name-to-value map. It hands the "query" value to the search engine's query helper,
 * which splits it into an AND of OR-lists. SimpleParsedQuery then expands those lists into every
 * combination, one QueryPermutation per combination, and each one carries the full parameter map.
 */
package com.bralatix.cooccurrencereports;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A link on a Enterprise Search page that points to a cluster finder report page.
 */
public class Report {
	private final String title;
	private final String url;
	
	public List<QueryPermutation> getQueryPermutations(Context context, SearchEngine engine) {
		return parseQuery(context, engine, getUrlParameters(url)).getPermutations();
	}
	
	/**
	 * On a malformed URL the warning is logged and an empty property set is returned instead of
	 * throwing, so callers never see the exception.
	 */
	protected final static GetProperty getUrlParameters(String url) {
		try {
			// A host is prepended only so that java.net.URL accepts the relative, already
			// server-stripped path. Each parameter name and value is decoded when it is parsed.
			return UrlQueryParameters.fromUrl(new URL("http://localhost" + url)).asGetProperty();
		}
		catch (MalformedURLException e) {
			Debug.logWarning(Debug.extsearch, e, "Failed to parse URL '" + url + "'");
			return SimpleProperties.emptyGetProperty();
		}
	}

	protected static final SimpleParsedQuery parseQuery(Context context, SearchEngine engine, GetProperty originalUrlParams) {
		final List<? extends List<String>> andedOrTerms = engine.getQueryHelper().getConjunctionOfDisjunctionPermutations(context, SimpleProperties.loadString(originalUrlParams, "query"));
		return new SimpleParsedQuery(andedOrTerms, originalUrlParams);
	}
	
	protected final static class SimpleParsedQuery {
		/**
		 * Each inner list is one disjunction of terms, and the outer list ANDs them together; this
		 * is the shape that getPermutations expands.
		 */
		protected final List<? extends List<String>> /* AND list of disjunctions */ disjunctions;
		protected final GetProperty originalUrlParams;

		public SimpleParsedQuery(List<? extends List<String>> disjunctions, GetProperty originalUrlParams) {
			this.disjunctions = disjunctions;
			this.originalUrlParams = originalUrlParams;
		}
		
		@Override
		public String toString() {
			return disjunctions.toString();
		}
		
		/**
		 * Builds the Cartesian product of the disjunctions in list order, with the last list
		 * varying fastest. With no disjunctions it returns an empty list. If any disjunction is
		 * empty, the product size is 0 and the loop adds nothing.
		 */
		public List<QueryPermutation> getPermutations() {
			if (disjunctions.isEmpty()) { return Collections.emptyList(); }
			
			// Total number of combinations, e.g. lists [a,b] and [c,d,e] give 2*3 = 6
			// permutations.
			int size = 1;
			for (List<String> list : disjunctions) {
				size *= list.size();
			}
			int numberOfLists = disjunctions.size();
			
			// We maintain an array that keeps track of the current list element we're working on.
			// It's numberOfLists elements long, and coords[i] is an index into disjunctions.get(i).
			ArrayList<QueryPermutation> results = new ArrayList<QueryPermutation>(size);
			int[] coords = new int[numberOfLists];
			int[] lengths = new int[numberOfLists];
			for (int i = 0; i < numberOfLists; i++) {
				coords[i] = 0;
				lengths[i] = disjunctions.get(i).size();
			}
			
			// listIdx isn't actually used to index anything useful, except to indicate
			// when we're done (when it hits size).
			for (int listIdx = 0; listIdx < size; listIdx++) {
				
				List<String> termPermutations = new ArrayList<String>(numberOfLists);
				for (int i = 0; i < numberOfLists; i++) {
					List<String> fromList = disjunctions.get(i);
					termPermutations.add(fromList.get(coords[i] % lengths[i]));
				}
				results.add(new QueryPermutation(termPermutations, originalUrlParams));
				
				// Adjust the coordinates.  This is sort of like incrementing an odometer.
				for (int i = numberOfLists - 1; i >= 0; i--) {
					if (coords[i] != (lengths[i] - 1)) {
						coords[i]++;
						break;
					}
					else {
						coords[i] = 0;
					}
				}
			}
			return results;
		}
	}
	
	protected final static class UrlQueryParameters {
		/**
		 * Keys and values are held URL-decoded, and a repeated name keeps one entry whose values
		 * are joined by commas.
		 */
		private final Map<String, String> params = new HashMap<>();
		
		private UrlQueryParameters() {}

		public static final UrlQueryParameters fromUrl(URL url) {
			final UrlQueryParameters ret = new UrlQueryParameters();
			ret.initParams(url);
			return ret;
		}
		
		/**
		 * The query string is read before the fragment, so fragment parameters whose name was
		 * already seen are appended after the query's values.
		 */
		private final void initParams(URL url) {
			String queryStr = url.getQuery();
			if (StringUtils.isNotBlank(queryStr))
				addParamNameValuePairsFromQuery(queryStr);
			String fragmentStr = url.getRef();
			if (StringUtils.isNotBlank(fragmentStr))
				addParamNameValuePairsFromFragment(fragmentStr);
		}
		
		private final void addParamNameValuePairsFromQuery(String queryStr) {
			addParamNameValuePairs(queryStr);
		}
		
		/**
		 * Treats the fragment as a leading type segment, optionally prefixed by one slash,
		 * followed by &-separated parameters; e.g. "/Foo&x=1" gives type "Foo" and x=1.
		 */
		private final void addParamNameValuePairsFromFragment(String fragmentStr) {
			if (fragmentStr.indexOf("/") == 0)
				fragmentStr = fragmentStr.substring(1);
			final int nextParamStart = fragmentStr.indexOf("&");
			String typeFromFragment;
			if (nextParamStart != -1) {
				typeFromFragment = cleanTypeFromFragment(fragmentStr.substring(0, nextParamStart));
				addParamNameValuePairs(fragmentStr.substring(nextParamStart + 1));
			} else {
				typeFromFragment = cleanTypeFromFragment(fragmentStr);
			}
			// A type containing ".0" is not stored. Otherwise it overwrites any type parameter
			// from the query string rather than being comma-joined.
			if (typeFromFragment.indexOf(".0") == -1)
				setParam("type", typeFromFragment);
		}
		
		private final String cleanTypeFromFragment(String typeStr) {
			return FormUtil.decodeURL(typeStr).replaceAll("\\\\", "_");  // replace backslashes with underscores
		}

		private final void addParamNameValuePairs(String forStr) {
			String[] nvPairList = forStr.split("&");
			for (String nvPair: nvPairList) {
				setParamNameValuePair(nvPair);
			}
		}
		
		private final void setParamNameValuePair(String nvPairStr) {
			String name;
			String value;
			// Only the first '=' splits, so "a=b=c" gives name a and value b=c. A pair with no '='
			// gets an empty value.
			int eq = nvPairStr.indexOf("=");
			if (eq != -1) {
				name = nvPairStr.substring(0, eq);
				if (eq != nvPairStr.length())
					value = nvPairStr.substring(eq + 1, nvPairStr.length());
				else
					value = "";
			} else {
				name = nvPairStr;
				value = "";
			}
			name = FormUtil.decodeURL(name);
			value = FormUtil.decodeURL(value);
			// Duplicates are joined after decoding, so "t=x&t=y" stores "x,y", and an encoded
			// comma inside a value looks the same as the separator.
			String existingValue = params.get(name);
			if (existingValue != null)
				setParam(name, existingValue + "," + value);  // comma-separated
			else
				setParam(name, value);
		}
		
		private final void setParam(String name, String value) {
			params.put(name, value);
		}
		
		public final String getParam(String name) {
			return params.get(name);
		}
		
		public GetProperty asGetProperty() {
			// Values were already decoded when parsed and are returned as stored.
			return SimpleProperties
				.asGetProperty(params);
		}

		@Override
		public final String toString() {
			if (params.isEmpty()) {
				return "Parsed URL Query Parameters: none.";
			}
			else {
				StringBuilder str = new StringBuilder("Parsed URL Query Parameters: ");
				final int prefixLength = str.length();
				for (Map.Entry<String, String> pair : params.entrySet()) {
					// A comma goes before every entry except the first, detected by the builder
					// having grown past the prefix.
					if (str.length() > prefixLength) str.append(",");
					str.append(pair.getKey());
					str.append(": ");
					str.append(pair.getValue());
				}
				return str.toString();
			}
		}
	}

	/**
	 * The stored url has its server part removed here, and getUrlParameters prepends a placeholder
	 * host again before parsing it.
	 */
	public Report(String title, String url) {
		this.title = title;
		this.url = FileUtil.stripServer(url);
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
}
