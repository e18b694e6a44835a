/*
 * Writes the action type of the ViewActionDisplayWrapper held by the scope, passing the lookup to
 * the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_ActionType extends Tag {

	public ViewActionDisplayWrapper_ActionType(Configuration conf) {
		super(conf);
	}

	public final void eval(Scope scope, PrintWriter writer) {
		ExceptionThrower<String> t = () -> {
			// The wrapper is fetched inside the lambda, so nothing is read until the helper runs
			// it.
			ViewActionDisplayWrapper current = scope.getCurrent(ViewActionDisplayWrapper.class);
			return current.getActionType();
		};
		writeNonEmptyWithDefaultErrorHandling(scope, writer, t);
	}
}
