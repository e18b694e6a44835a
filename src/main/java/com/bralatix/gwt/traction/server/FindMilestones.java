/*
 * Runs a milestone search over the milestones search source and turns each matching entry into a
 * Milestone for the client. The factory builds a query adapter from the parameters, the source set
 * and a property lookup, then a converter from that query, RpcFactory::createMilestone and an
 * optional custom display template. The nested property lookup answers three milestone-namespaced
 * properties from the request and defers every other name to the base entry lookup. allMatches
 * asks the search service for the same milestones source by name and hands it to the inherited
 * conversion of entry matches.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.Iterator;
import java.util.SequencedSet;
import java.util.function.Function;

public class FindMilestones extends AbstractGwtEntrySearch<Milestone, MilestoneQueryParameters, MilestoneQueryOptions> {
    /**
     * Used both to select the search source and as the namespace of the milestone query
     * properties.
     */
    public static final String SOURCE_NAME_MILESTONES = "milestones";

    /**
     * Adds the milestone-specific properties on top of the base entry query properties.
     */
    private static final class MilestoneQueryParametersGetProperty extends BaseEntryQueryParametersGetProperty<MilestoneQueryParameters> {
        private MilestoneQueryParametersGetProperty(final Context context, final MilestoneQueryParameters params) {
            // Limits the base lookup to the milestones source.
            super(context, params, ImmutableSet.of(SOURCE_NAME_MILESTONES));
        }

        @Override
        protected final void addCustomPropertyNames(final com.google.common.collect.ImmutableSet.Builder<String> builder) {
            // Registered so that the base lookup lists these names alongside the standard entry
            // properties; getProperty below supplies their values.
            builder.add(SimplePropertyNameMapper.ns(SOURCE_NAME_MILESTONES, "filter_tododone"));
            builder.add(SimplePropertyNameMapper.ns(SOURCE_NAME_MILESTONES, "filter_tododone_include_closed"));
            builder.add(SimplePropertyNameMapper.ns(SOURCE_NAME_MILESTONES, "include_unbound_milestones"));
        }

        @Override
        protected final String getProperty(final String sourceName, final String name) {
            if (SOURCE_NAME_MILESTONES.equals(sourceName)) {
                switch (name) {
                    case "filter_tododone":
                        return NativeTypeConversion.booleanToString(!includeClosed());
                    case "filter_tododone_include_closed":
                        return NativeTypeConversion.booleanToString(includeClosed());
                    case "include_unbound_milestones":
                        return NativeTypeConversion.booleanToString(includeUnboundMilestones());
                }
            }
            // Names from other sources, and unmatched milestone names, fall through to the base
            // entry properties.
            return super.getProperty(sourceName, name);
        }

        private final boolean includeClosed() {
            // False is passed as the default for this conversion.
            return NativeTypeConversion.stringToBoolean(this.params.props.get(SOURCE_NAME_MILESTONES, "include_closed"), false);
        }

        private final boolean includeUnboundMilestones() {
            // Taken from the query options rather than from the free-form property map.
            return this.params.options.includeUnboundMilestones;
        }
    }

    public static final FindMilestones get(final Context context, final MilestoneQueryParameters params) {
        final EntryQueryParametersToUnifiedSearchQueryAdapter<Milestone, MilestoneQueryParameters, MilestoneQueryOptions> query = getUnifiedSearchQuery(context, params);
        // The converter is built from the same query adapter that the finder keeps, together with
        // the optional display template.
        return new FindMilestones(query, UnifiedSearch2GwtUtil.entrySearchResult2EntryDetails(query, RpcFactory::createMilestone, params.options.customResultDisplaySdlTemplate));
    }

    private static final EntryQueryParametersToUnifiedSearchQueryAdapter<Milestone, MilestoneQueryParameters, MilestoneQueryOptions> getUnifiedSearchQuery(final Context context,
            final MilestoneQueryParameters params) {
        // Combines context, parameters, the source set and the milestone property lookup into the
        // unified query.
        return new EntryQueryParametersToUnifiedSearchQueryAdapter<>(context, params, getSources(params.props), new MilestoneQueryParametersGetProperty(context, params));
    }

    private static final SequencedSet<? extends UnifiedSearchSource<?>> getSources(final QueryOtherProperties scope) {
        // The source set holds the milestones source alone.
        return search().getUnifiedSearchSources(ImmutableSet.of(SOURCE_NAME_MILESTONES));
    }

    private FindMilestones(final EntryQueryParametersToUnifiedSearchQueryAdapter<Milestone, MilestoneQueryParameters, MilestoneQueryOptions> query,
            final Function<UnifiedSearchResult<? extends Entry>, Milestone> entryResult2details) {
        super(query, entryResult2details);
    }

    @Override
    public final Iterator<com.bralatix.gwt.traction.client.Milestone> allMatches() {
        // Matches come from the milestones source looked up by name and typed to Entry, then pass
        // through the inherited helper that converts entry matches into details.
        return entryMatches2entryDetailsMatches(search().getUnifiedSearchSource(Entry.class, SOURCE_NAME_MILESTONES));
    }
}
