/*
 * Adapts atom query parameters to a unified search query by passing the context, parameters,
 * ordered sources and property view to the generic adapter; it adds only a toString that reports
 * the options' inactive flag.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.rpc.query.AbstractAtomQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.AtomQueryOptions;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.SequencedSet;

public final class AtomQueryParametersToUnifiedSearchQueryAdapter<T extends ViewContent, Q extends AbstractAtomQueryParameters<T,O>, O extends AtomQueryOptions<T>>
extends QueryParametersToUnifiedSearchQueryAdapter<T,Q,O> {

	public AtomQueryParametersToUnifiedSearchQueryAdapter(Context context, Q params, SequencedSet<? extends UnifiedSearchSource<?>> sources, GetProperty props) {
		super(context, params, sources, props);
	}

	@Override
	public final String toString() {
		// Appends the flag as yes or no so the text shows whether inactive items were included.
		return super.toString()+"; inactive? "+(params.options.includeInactive?"yes":"no");
	}
}
