package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DueStatusUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Display the due status of the current entry, relative to the custom entry type
 * provided in the <i>required_custom_entry_type</i> property.
 */
public class EntryCompletionStatus extends Tag
{
	public EntryCompletionStatus(Configuration config)
	{
		super(config);
	}


	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		// Writes the status name straight to the output, with no escaping.
		out.write(getStatus(scope).getName());
	}

	/**
	 * Get the due date range status of the subject entry for the required type.
	 * @param scope
	 * @return DueStatus
	 */
	protected DueStatusUtil.DueStatus getStatus (final Scope scope)
	{
		// A null required type, from a missing property, is passed on to DueStatusUtil as is.
		return DueStatusUtil.getDueDateRangeStatus(scope, getRequiredType());
	}

	/**
	 * Overridable method for the required custom entry type.
	 * @return the <i>required_custom_entry_type</i> property, or null if it is not set
	 */
	protected String getRequiredType() {
		return SimpleProperties.loadString(getConfiguration(), 
				"required_custom_entry_type", null);
	}

}
