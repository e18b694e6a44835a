/*
 * Writes the name of a due status computed by DueStatus from the scope and the configured
 * "required_custom_entry_type". A missing current entry is only logged, and the status is still
 * computed and written.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.DueStatus;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryCompletionStatus extends Tag {
	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		out.write(getStatus(scope).getName());
	}
	
	protected DueStatus getStatus(final Scope scope) {
		if (scope.getCurrentEntry() == null)
			logMissingObjectWarning(scope, Entry.class);
		return DueStatus.getDueDateRangeStatus(
			scope,
			getRequiredType());
	}
	
	/**
	 * Reads the required type from the tag's configuration, not from its attributes.
	 */
	protected String getRequiredType() {
		return SimpleProperties.loadString(getConfiguration(), "required_custom_entry_type");
	}
}
