/*
 * Narrows the generic query adapter to entry detail types with their entry query parameters and
 * options, so the entry and goal searches can hold a typed adapter whose getOriginalParameters
 * yields their own parameter class; the constructor passes every argument through unchanged.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.SequencedSet;

/**
 * Adapter for entry queries; all behaviour comes from QueryParametersToUnifiedSearchQueryAdapter.
 */
public final class EntryQueryParametersToUnifiedSearchQueryAdapter<T extends EntryDetails, Q extends AbstractEntryQueryParameters<T,O>, O extends AbstractEntryQueryOptions<T>>
extends QueryParametersToUnifiedSearchQueryAdapter<T,Q,O> {

	public EntryQueryParametersToUnifiedSearchQueryAdapter(Context context, Q params, SequencedSet<? extends UnifiedSearchSource<?>> sources, GetProperty props) {
		super(context, params, sources, props);
	}
}
