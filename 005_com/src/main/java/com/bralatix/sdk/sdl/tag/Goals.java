package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

public class Goals extends Entries {

	@Override
	public String getType(final Scope scope) {
		// Lists entries of the "goals" type.
		return "goals";
	}
}
