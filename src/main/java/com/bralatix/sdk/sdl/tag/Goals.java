/*
 * Entries subclass that changes only getType, which returns the fixed type "goals" for any scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class Goals extends Entries {
	public Goals(Configuration config) {
		super(config);
	}


	@Override
	public String getType(final Scope scope) {
		return "goals";
	}
}
