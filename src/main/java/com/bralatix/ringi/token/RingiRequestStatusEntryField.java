/*
 * Exposes the status of a request entry as a single token value. getValues checks the entry type
 * and then reads the status through FullRequestData in getRawValue. RequestStatusValue renders
 * that status as its lowercased enum name or as its own display text. getSupportedDifferences
 * compares two entries' value sets with the default comparison. validateConfiguration returns
 * false for any configuration.
 */
package com.bralatix.ringi.token;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.RequestStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.EntryField;

import java.io.PrintWriter;

/**
 * Retrieves the request status for a request entry.
 */

public final class RingiRequestStatusEntryField
	extends EntryField {

	public RingiRequestStatusEntryField(Configuration config) {
		super(config);
	}

	//////////////////////////////////////////////////////////////////////
	// satisfied / configuration
	//////////////////////////////////////////////////////////////////////
	
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

	//////////////////////////////////////////////////////////////////////
	// ValueSet
	//////////////////////////////////////////////////////////////////////

	@Override
	public final ValueSet<RequestStatus> getValues(Entry entry) {
		
		// Entries of another type give the shared empty values, and no lookup is done.
		if (this.matchesRequiredType(entry)) {
			// The status is read now, and the lambda wraps it as a RequestStatusValue.
			return new SingletonObjectValueSet<>(getRawValue(entry),
					status->new RequestStatusValue(status));
	    }
	    else {
	        return emptyValues();
	    }
	}

	//////////////////////////////////////////////////////////////////////
	// differences between two entries
	//////////////////////////////////////////////////////////////////////

	@Override
	protected ValueDifferences<RequestStatus> getSupportedDifferences(Entry current, Entry previous) {
	    // Both sides go through getValues, so an entry of the wrong type counts as having no
	    // status.
	    return getDefaultSupportedDifferences(
	        getValues(current), getValues(previous));
	}

	//////////////////////////////////////////////////////////////////////

	private final RequestStatus getRawValue(Entry entry) {
    	// This reads the status from the request details that FullRequestData builds for this
    	// entry.
    	return FullRequestData.getInstanceForRequest(entry).getRequest().getStatus();
	}
	
	//////////////////////////////////////////////////////////////////////

    private final class RequestStatusValue extends EntryField.SimpleStaticValue<RequestStatus> {
        public RequestStatusValue(RequestStatus status) {
			super(status);
		}

		@Override
		public final String getRawValue() {
			// For example, a constant named FOO_BAR gives the raw value "foo_bar".
			return value.name().toLowerCase();
		}

		@Override
		public final String getDisplayValue(Context context,GetProperty props) {
			// Display text comes from the status itself, so the context and props are not
			// consulted.
			return value.getDisplayValue();
		}
	}
    
}
