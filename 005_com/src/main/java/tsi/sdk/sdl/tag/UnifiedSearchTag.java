/*
 * Runs a unified search across named sources and, when a result iterator comes back, stores it in
 * the scope so nested tags can read it. isTrue calls getResults, which reads the query text and
 * sources from tag attributes or URL parameters. It then adjusts the current journal request for
 * chunking or a result cap and installs it, with the query text, in the scope. Finally it calls
 * the search index while this scope is temporarily the context's current scope. getCurrentResults
 * and setCurrentResults share one scope variable key.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.search.unified.SimpleUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public class UnifiedSearchTag extends BooleanScopeTag {

	public UnifiedSearchTag(Configuration config) {
		super(config);
	}
	/**
	 * Key for the result iterator that isTrue stores and getCurrentResults reads back.
	 */
	private static final String VAR_RESULTS = "current.UnifiedSearchResults";
	private static final String VAR_QUERY = "unified.search.query";
	private static final String ATTR_QUERY = "query";
	private static final String ATTR_RESULTS_PER_SOURCE = "resultsPerSource";
	private static final String ATTR_SOURCES = "sources";

	//The results for the current unified search

	public static final UnifiedSearchResultIterator<?> getCurrentResults(Scope scope) {
		return scope.getVariable(VAR_RESULTS, UnifiedSearchResultIterator.class);
	}

	public static final void setCurrentResults(Scope scope, UnifiedSearchResultIterator<?> results) {
		scope.setVariable(VAR_RESULTS, results);
	}

	/**
	 * Resolves one source name through the server's search factory; getSources applies it to each
	 * comma-separated name from the attribute or URL parameter.
	 */
	public static final Function<String, UnifiedSearchSource<?>> SOURCENAME2SOURCE = new Function<String, UnifiedSearchSource<?>>() {
		@Override
		public UnifiedSearchSource<?> apply(String val) {
			return ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchSource(val);
		}
	};

	@Override
	public final boolean isTrue(Scope scope) {
		UnifiedSearchResultIterator<?> results = getResults(scope);
		// A null iterator makes the tag false and leaves any earlier results variable untouched.
		if(results == null) {
			return false;
		}
		setCurrentResults(scope, results);
		return true;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private final UnifiedSearchResultIterator<?> getResults(Scope scope) {
		String query = getQueryText(scope);
		Set<UnifiedSearchSource<?>> sources = getSources(scope);
		boolean supportsChunking = Entries.supportschunking(this, scope);
		JournalRequest jreq = scope.getCurrentJournalRequest().copy();
		jreq.setRenderer("unifiedsearch");
		int useMax;
		// With chunking, the adjusted request also becomes the context default and there is no
		// overall cap, signalled by -1.
		if(supportsChunking) {
			Entries.modifyJournalRequestForChunking(scope, jreq);
			scope.getContext().setDefaultJournalRequest(jreq);
			useMax = -1;//No max when chunking
		}
		else {
			// Without chunking the cap comes from getMax, e.g. three sources and no max or
			// resultsPerSource attribute gives 2 * 3 = 6.
			useMax = getMax(scope, sources.size());
			Entries.modifyJournalRequestForNoChunking(jreq, -1, useMax);
		}
		scope.setCurrentJournalRequest(jreq);
		scope.setVariable(VAR_QUERY, query);//For the renderer
		// setCurrentScope returns the previous scope, which the finally block restores even when
		// find throws.
		Scope oldScope = scope.getContext().setCurrentScope(scope);
		try {
			// The query carries the sources, the cap or -1, and all of this tag's attributes as
			// properties.
			return ServerConfiguration.getInstance().getSearchFactory().getUnifiedSearchIndex().find(getQuery(scope, sources, getQueryText(scope), useMax));
		}
		finally {
			scope.getContext().setCurrentScope(oldScope);
		}
	}

	protected String getQueryText(Scope scope) {
		// The tag's query attribute wins over the URL parameter; the result is null when neither
		// is set.
		String query = getAttributeValue(ATTR_QUERY, scope, null);
        if(query == null) {
            query = scope.getContext().getUrl().getParameter(ATTR_QUERY);
        }
        return query;
	}

	protected int getMax(Scope scope, int sourceCount) {
		// A positive max attribute caps results over all sources; zero, negative or unparsable
		// values fall through to the per-source rule.
		int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope, null), -1);
		if(max > 0) {
			return max;//A max result over all sources
		}
		int resultsPerSource = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_RESULTS_PER_SOURCE, scope, null), 2);
		if(resultsPerSource <= 0) {
			resultsPerSource = 2;//Fall back to the default per source
		}
		// Math.max keeps at least one source's worth, e.g. resultsPerSource 5 with no sources
		// gives 5, not 0.
		return resultsPerSource * Math.max(1, sourceCount);
	}

	protected Set<UnifiedSearchSource<?>> getSources(Scope scope) {
		// LinkedHashSet keeps sources in the order named and drops a source named twice.
		Set<UnifiedSearchSource<?>> sources = new LinkedHashSet<UnifiedSearchSource<?>>();
		NativeTypeConversion.stringToList(getAttributeValue(ATTR_SOURCES, scope, null),
			sources, false, SOURCENAME2SOURCE, ",");
		// The URL parameter is consulted only when the attribute yields no sources.
		if(sources.isEmpty()) {
			NativeTypeConversion.stringToList(scope.getContext().getUrl().getParameter(ATTR_SOURCES),
				sources, false, SOURCENAME2SOURCE, ",");
		}
		return sources;
	}

	private final UnifiedSearchQuery getQuery(Scope scope, Set<UnifiedSearchSource<?>> sources, String queryText, int maxResults) {
		return new SimpleUnifiedSearchQuery(scope.getContext(), queryText, sources, maxResults, getAttributesAsGetProperty(this, scope));
	}
}
