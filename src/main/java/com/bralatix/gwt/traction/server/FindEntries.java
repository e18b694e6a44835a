/*
 * Builds and runs an entry search from EntryQueryParameters. get picks sources from the keys of
 * the query's props and falls back to the entries source. It then wraps the parameters in an
 * adapter with a property view that adds entries_named names, and it builds the result converter
 * from the same adapter. allMatches and allMatchesRaw choose between searching the entries source
 * alone and merging the entries and named-entries sources by score. Both cap the output at the
 * query's maximum result count; the raw path returns Entry objects, not EntryDetails.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.unified.MergedScoredResultsIterator;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class FindEntries extends AbstractGwtEntrySearch<EntryDetails,EntryQueryParameters,EntryQueryOptions> {

	/**
	 * Adds the entries_named-specific names only when that source is among the query's sources.
	 */
	private static final class EntryQueryParametersGetProperty extends BaseEntryQueryParametersGetProperty<EntryQueryParameters> {

		private EntryQueryParametersGetProperty(Context context, EntryQueryParameters params, Set<String> sourceNames) {
			super(context, params, sourceNames);
		}

		@Override
		protected final void addCustomPropertyNames(ImmutableSet.Builder<String> builder) {
			if(sourceNames.contains("entries_named")) {
				builder.add("entries_named_omit_names_matching_title");
				builder.add("entries_named_filter_include_templates");
			}
		}

		@Override
		protected final String getProperty(String sourceName, String name) {
			// Maps one extra name to boolean true as a string; any other name, and null through
			// its own case, goes to the base lookup.
			switch (name) {
			case null:
				return null;
			case "entries_named_omit_names_matching_title":
				return NativeTypeConversion.booleanToString(true);
			default:
				return super.getProperty(sourceName, name);
			}
		}

	}

	private static final EntryQueryParametersToUnifiedSearchQueryAdapter<EntryDetails,EntryQueryParameters,EntryQueryOptions> getUnifiedSearchQuery(Context context, EntryQueryParameters params) {
		// The sources are resolved first because both the adapter and the property view need them;
		// the view gets only their names, collected into a set.
		SequencedSet<UnifiedSearchSource<?>> sources = getSources(params.props);
		return new EntryQueryParametersToUnifiedSearchQueryAdapter<>(context, params, sources, new EntryQueryParametersGetProperty(context, params, sources.stream().map(ConfiguredElement::getName).collect(Collectors.toSet())));
	}

	private static final SequencedSet<UnifiedSearchSource<?>> getSources(QueryOtherProperties scope) {
		SequencedSet<UnifiedSearchSource<?>> sources = new LinkedHashSet<>();

		// Each props key is looked up as a source name; addIfNotNull skips lookups that return
		// null, so names that match no source drop out.
		for(Map.Entry<String, HashMap<String,String>> e : scope.source2props.entrySet()) {
			CollectionsUtil.addIfNotNull(search().getUnifiedSearchSource(e.getKey()), sources);
		}
		// default to the entries source if one is not specified
		if(sources.isEmpty()) {
			// Example: props that name no sources, or only unknown ones, leave the set empty, so
			// the search runs on the entries source alone.
			sources.add(search().getEntriesSearchSource());
		}

		return sources;
	}


	public static final FindEntries get(Context context, EntryQueryParameters params) {
		EntryQueryParametersToUnifiedSearchQueryAdapter<EntryDetails,EntryQueryParameters,EntryQueryOptions> query = getUnifiedSearchQuery(context, params);

		// The converter uses the same adapter as the search, with RpcFactory::createEntryDetails
		// and the options' custom display template.
		return new FindEntries(query, UnifiedSearch2GwtUtil.entrySearchResult2EntryDetails(query, RpcFactory::createEntryDetails, params.options.customResultDisplaySdlTemplate));
	}

	private FindEntries(EntryQueryParametersToUnifiedSearchQueryAdapter<EntryDetails,EntryQueryParameters,EntryQueryOptions> query, final Function<UnifiedSearchResult<? extends Entry>, EntryDetails> entryResult2details) {
		super(query, entryResult2details);
	}

	@Override
	public final Iterator<EntryDetails> allMatches() {
		// Only the number of sources picks the path: with more than one, the entries and
		// named-entries sources are merged; otherwise the entries source is searched, whichever
		// single source was named.
		if(query.getSources().size() > 1) {
			return mergedMatches();
		}
		return entryMatches();
	}

	private final ScoredResultIterator<EntryDetails> allEntryMatches() {
		return entryMatches2entryDetailsMatches(search().getEntriesSearchSource());
	}

	private final ScoredResultIterator<EntryDetails> allNamedEntryMatches() {
		return entryMatches2entryDetailsMatches(search().getNamedEntriesSearchSource());
	}

	private final Iterator<EntryDetails> entryMatches() {
		// Iterators.limit is lazy and stops after getMaxResults items, so later results are never
		// converted.
		return Iterators.limit(allEntryMatches(), query.getMaxResults());
	}

	private final Iterator<EntryDetails> mergedMatches() {
		List<ScoredResultIterator<EntryDetails>> resultIterators = new ArrayList<>();
		resultIterators.add(allEntryMatches());
		resultIterators.add(allNamedEntryMatches());
		// The limit wraps the merged iterator, so the cap applies to the combined stream: with a
		// maximum of 10 and 8 matches from each source, only the first 10 items the merge yields
		// are returned.
		return Iterators.limit(new MergedScoredResultsIterator<EntryDetails>(resultIterators), query.getMaxResults());
	}

	/**
	 * Package-private counterpart of allMatches with the same source choice and limit, yielding
	 * Entry objects without conversion to EntryDetails.
	 */
	final Iterator<Entry> allMatchesRaw() {
		if(query.getSources().size() > 1) {
			return mergedMatchesRaw();
		}
		return entryMatchesRaw();
	}

	private final ScoredResultIterator<Entry> allEntryMatchesRaw() {
		return entryMatches2entries(search().getEntriesSearchSource());
	}

	private final ScoredResultIterator<Entry> allNamedEntryMatchesRaw() {
		return entryMatches2entries(search().getNamedEntriesSearchSource());
	}

	private final Iterator<Entry> entryMatchesRaw() {
		return Iterators.limit(allEntryMatchesRaw(), query.getMaxResults());
	}

	private final Iterator<Entry> mergedMatchesRaw() {
		List<ScoredResultIterator<Entry>> resultIterators = new ArrayList<>();
		resultIterators.add(allEntryMatchesRaw());
		resultIterators.add(allNamedEntryMatchesRaw());
		return Iterators.limit(new MergedScoredResultsIterator<Entry>(resultIterators), query.getMaxResults());
	}

	private final ScoredResultIterator<Entry> entryMatches2entries(UnifiedSearchSource<? extends Entry> source) {
		// UnifiedSearchResult::getObject unwraps each result to its Entry in place of the details
		// converter.
		return new UnifiedSearchResultConvertingIterator<>(source.find(query), UnifiedSearchResult::getObject, 0);
	}

}
