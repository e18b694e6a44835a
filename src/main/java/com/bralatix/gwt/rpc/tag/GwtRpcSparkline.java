/*
 * Placeholder tag whose view is named "Sparkline" and whose placeholder name comes from the name
 * attribute through the inherited default.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class GwtRpcSparkline extends GwtRpcPlaceholder {

	public GwtRpcSparkline( Configuration config ) {
		super( config );
	}

	@Override
	public String getName( Scope scope ) {
		return "Sparkline";
	}

}
