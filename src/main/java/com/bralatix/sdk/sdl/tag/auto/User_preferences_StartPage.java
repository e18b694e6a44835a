/*
 * Writes the start page string from the current user's preferences for the scope's context. The
 * inherited write helper receives the writer and the deferred lookup, and the writing is left to
 * it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 *  <p>
 *  User preferences: The user's configured start page
 */
public final class User_preferences_StartPage extends Tag {

	public User_preferences_StartPage(Configuration conf) {
		super(conf);
	}

	public final void eval(Scope scope, PrintWriter writer) {
		ExceptionThrower<String> t = () -> scope.getCurrentUser().getUserPreferences(scope.getContext()).getStartPage();
		writeNonEmptyWithDefaultErrorHandling(scope, writer, t);
	}
}
