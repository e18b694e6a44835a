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
public final class Lock_Owner_PreferredEmail extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public Lock_Owner_PreferredEmail(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// The preferred email is resolved against the scope's context, unlike the other owner
		// fields. The lookup runs inside the lambda, under the helper's default error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Lock.class).getOwner().getPreferredEmail(scope.getContext()));
	}
}
