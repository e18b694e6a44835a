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
public final class ListContext_Type_DisplayName extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public ListContext_Type_DisplayName(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// Goes through the list type of the current ListContext. A failure at either step, the
		// current lookup or the type getter, goes to the helper's default handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(ListContext.class).getType().getDisplayName());
	}
}
