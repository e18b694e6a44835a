package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class ListContext_DisplayName extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public ListContext_DisplayName(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// Needs a ListContext as the current object of the scope. The context is passed on because
		// the display name is resolved against it, unlike the id and name.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(ListContext.class).getDisplayName(scope.getContext()));
	}
}
