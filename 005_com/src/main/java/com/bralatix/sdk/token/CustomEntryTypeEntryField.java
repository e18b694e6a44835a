package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Exposes an entry's custom entry type as a single string value.
 */
public final class CustomEntryTypeEntryField extends EntryField {	
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// no config to validate with this field
		return false;
	}

	/**
	 * Get the one and only value that this "field" will return
	 * 
	 * @param entry the entry whose custom entry type is used to create the resulting value set
	 * @return a value set holding the custom entry type, or an empty string if there is none
	 */
	@Override
	public final EntryField.ValueSet<String> getValues(final Entry entry) {
		// A missing custom entry type becomes an empty string, so the value set always holds one
		// value.
		return createDefaultValueSetForString(StringUtils.defaultString(entry.getCustomEntryType()));
	}
	
	@Override
	protected ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
}
