/*
 * Runs goal searches against the "goals" unified search source and turns each result into a Goal
 * through RpcFactory::createGoal. get builds the query adapter first, with a property view limited
 * to goals-prefixed names plus a completion-status filter. It then builds the converter from that
 * same adapter and the options' custom display template. allMatches returns the converted results
 * lazily, in the source's order.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.function.Function;

/**
 * The constructor is private, so instances come only from get.
 */
public class FindGoals extends AbstractGwtEntrySearch<Goal,GoalQueryParameters,GoalQueryOptions> { 


	/**
	 * Goal searches always use the single "goals" source, whatever sources the query props name.
	 */
	private static final class GoalQueryParametersGetProperty extends BaseEntryQueryParametersGetProperty<GoalQueryParameters> {

		private GoalQueryParametersGetProperty(Context context, GoalQueryParameters params) {
			// With the source-name set fixed to "goals", getProperty resolves only names starting
			// with "goals_", and getPropertyNames lists the defaults for that source alone.
			super(context, params, ImmutableSet.of(FindGoals.SOURCE_NAME_GOALS));
		}

		@Override
		protected final void addCustomPropertyNames(ImmutableSet.Builder<String> builder) {
			// The name is qualified with the goals source, in the same form as the default names.
			builder.add(SimplePropertyNameMapper.ns(SOURCE_NAME_GOALS, "filter_completion_status"));
		}

		@Override
		protected final String getProperty(String sourceName, String name) {
			// The base class has already stripped the "goals_" prefix, so name here is the bare
			// "filter_completion_status"; a null name fails this test and reaches the base null
			// case.
			if(SOURCE_NAME_GOALS.equals(sourceName) && "filter_completion_status".equals(name)) {
				// The completion-status filter follows the "include_closed" prop, which defaults
				// to false when it is missing or cannot be read.
				return NativeTypeConversion.booleanToString(NativeTypeConversion.stringToBoolean(params.props.get(SOURCE_NAME_GOALS,"include_closed"), false));
			}
			// Every other name, including the default filters and "scope", goes to the base
			// switch.
			return super.getProperty(sourceName, name);
		}

	}

	public static final String SOURCE_NAME_GOALS = "goals";

	public static final FindGoals get(Context context, GoalQueryParameters params) {
		EntryQueryParametersToUnifiedSearchQueryAdapter<Goal,GoalQueryParameters,GoalQueryOptions> query = getUnifiedSearchQuery(context, params);
		// params.options must be non-null because the display template is read from it.
		return new FindGoals(query, UnifiedSearch2GwtUtil.entrySearchResult2EntryDetails(query, RpcFactory::createGoal, params.options.customResultDisplaySdlTemplate) );
	}

	private static final EntryQueryParametersToUnifiedSearchQueryAdapter<Goal,GoalQueryParameters,GoalQueryOptions> getUnifiedSearchQuery(Context context, GoalQueryParameters params) {
		return new EntryQueryParametersToUnifiedSearchQueryAdapter<>(context, params, getSources(params.props), new GoalQueryParametersGetProperty(context, params));
	}

	/**
	 * ImmutableSet.of gives a one-element set, copied into a LinkedHashSet because the adapter
	 * takes a SequencedSet.
	 */
	private static final SequencedSet<UnifiedSearchSource<?>> getSources(QueryOtherProperties scope) {
		// only the goals source is used for the goals search
		return new LinkedHashSet<>(ImmutableSet.of(search().getUnifiedSearchSource(SOURCE_NAME_GOALS)));
	}

	private FindGoals(EntryQueryParametersToUnifiedSearchQueryAdapter<Goal,GoalQueryParameters,GoalQueryOptions> query, final Function<UnifiedSearchResult<? extends Entry>, Goal> entryResult2details) {
		super(query, entryResult2details);
	}


	/**
	 * The source is looked up again with Entry.class to get the typed source that
	 * entryMatches2entryDetailsMatches accepts.
	 */
	@Override
	public final Iterator<Goal> allMatches() {
		// returned in the order of the source (i.e. not sorted by title)
		return entryMatches2entryDetailsMatches(search().getUnifiedSearchSource(Entry.class, SOURCE_NAME_GOALS));
	}

}
