/*
 * Writes the name of a DueStatus that is worked out from the scope and from the entry type read
 * from the configuration property required_custom_entry_type.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DueStatus;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryCompletionStatus extends Tag {

	public EntryCompletionStatus(Configuration config) {super(config);}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		out.write(getStatus(scope).getName());
	}
	
	protected DueStatus getStatus(Scope scope) {
		
		Entry entry = scope.getCurrentEntry();
		// Even after this warning the status is still computed, because
		// DueStatus.getDueDateRangeStatus is given the scope rather than the entry.
		if (entry == null) logMissingObjectWarning(scope, Entry.class);
		
		return DueStatus.getDueDateRangeStatus(scope, getRequiredType());
	}
	
	protected String getRequiredType() {
		return SimpleProperties.loadString(getConfiguration(), "required_custom_entry_type");
	}
}
