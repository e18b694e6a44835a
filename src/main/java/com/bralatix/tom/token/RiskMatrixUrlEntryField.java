/*
 * Single-valued field holding the display URL of the risk matrix for an entry. getRiskMatrixUrl
 * fetches the matrix through TomUtil.getRiskMatrix and asks it for a URL, using the entry's
 * context and the URL generator of that context's current scope. Without a matrix the value is
 * null, and differences compare the URLs of the current and previous entry.
 */
package com.bralatix.tom.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.tom.TomUtil;
import com.bralatix.tom.csvattachmentdata.RiskMatrix;

public final class RiskMatrixUrlEntryField extends EntryField {
	public RiskMatrixUrlEntryField(Configuration config) {
		super(config);
	}

	/**
	 * This field only provides a single value.
	 */
	@Override
	public final boolean supportsMultipleValues() {
		return false;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		return createDefaultValueSetForString(getRiskMatrixUrl(entry));
	}
	
	@Override
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(this.getValues(current), this.getValues(previous));
	}

	public final String getRiskMatrixUrl(Entry entry) {
		RiskMatrix matrix = getRiskMatrix(entry);
		if(matrix == null) {
			// No matrix means no URL, and the null is what gets wrapped as the field value.
			return null;
		}
		Context context = entry.getContext();
		return matrix.getDisplayUrl(context, context.getCurrentScope().getCurrentUrlGenerator());
	}

	public final RiskMatrix getRiskMatrix(Entry entry) {
		return TomUtil.getRiskMatrix(entry);
	}

}
