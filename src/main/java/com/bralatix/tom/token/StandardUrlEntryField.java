/*
 * Supplies the display URL of the standard tied to an entry as a single string value, built with
 * the URL generator of the context's current scope. Entries with no standard yield null, and
 * differences compare the URLs of the current and previous entries.
 */
package com.bralatix.tom.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.Standard;

public final class StandardUrlEntryField extends EntryField {

	public StandardUrlEntryField(Configuration config) {
		super(config);
	}

	public final boolean supportsMultipleValues() {
		return false;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		return createDefaultValueSetForString(getStandardUrl(entry));
	}

	protected ValueDifferences<String> getSupportedDifferences(Entry currentEntry, Entry previousEntry) {
		return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
	}

	private final String getStandardUrl(Entry standardEntry) {
		Standard standard = TomUtil.getStandard(standardEntry);
		if (standard == null) {
			return null;
		}

		Context context = standardEntry.getContext();
		// The URL is built from the entry's own context, so it follows whatever scope that context
		// is in at the time of the call.
		return standard.getDisplayUrl(context, context.getCurrentScope().getCurrentUrlGenerator());
	}
}
