/*
 * View tag whose name is fixed when it is configured, not read from a tag attribute at each
 * evaluation. The public constructor requires a non-blank name property, while subclasses may pass
 * a name in directly.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class GwtRpcTag extends GwtRpcView {

	public static final String PROP_NAME                   = "name";

	private final String name;

	public GwtRpcTag( Configuration config ) {
		this( config, getRequiredNonBlankProperty( config, PROP_NAME ) );
	}
	
	protected GwtRpcTag(Configuration config, String name) {
		super( config );
		this.name = name;
	}

	@Override
	public String getName( Scope scope ) {
		return name;
	}
}
