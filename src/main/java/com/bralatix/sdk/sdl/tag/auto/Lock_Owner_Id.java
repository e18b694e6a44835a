package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class Lock_Owner_Id extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Owner_Id(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// String.valueOf turns the id into text for the writer. If the id is an object reference
		// and null, this yields the text "null" instead of failing.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(Lock.class).getOwner().getId()));
	}
}
