/*
 * Turns the review results that a subclass supplies for an entry into token values. getValues
 * checks the entry type, asks getReviewResults for the results and wraps each one in a
 * ReviewResultValue. That value renders as the lowercased enum name or as the result's own display
 * text. getSupportedDifferences compares the value sets of two entries with the default
 * comparison.
 */
package com.bralatix.ringi.token;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.Iterables;
import com.bralatix.ringi.ReviewResult;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.EntryField;

import java.util.Collection;

/**
 * Base class for tokens to extract the result(s) from reviews associated with an
 * entry -- either a ringi_review or ringi_request.
 */

public abstract class AbstractRingiReviewResultsEntryField extends EntryField {

	public AbstractRingiReviewResultsEntryField(Configuration config) {
		super(config);
	}

	//////////////////////////////////////////////////////////////////////
	// ValueSet
	//////////////////////////////////////////////////////////////////////

	@Override
	public final ValueSet<ReviewResult> getValues(Entry entry) {
		// Entries of another type give the shared empty values without calling the subclass.
		if (this.matchesRequiredType(entry)) {
	
			Collection<ReviewResult> results
				= getReviewResults(entry);
			
			// A null collection from the subclass becomes an empty set instead of failing inside
			// the transform.
			if (results == null) {
				return new EmptyValueSet<>();
			}
			
			// Iterables.transform is a lazy view, so each ReviewResultValue is built only when the
			// set is iterated.
			return new SimplestValueSet<ReviewResult>(Iterables.transform(
					results,result->new ReviewResultValue(result)));
	    }
	    else {
	        return emptyValues();
	    }
	}

	protected abstract Collection<ReviewResult> getReviewResults(Entry entry);


	//////////////////////////////////////////////////////////////////////
	// differences between two entries
	//////////////////////////////////////////////////////////////////////

	@Override
	protected ValueDifferences<ReviewResult> getSupportedDifferences(Entry current, Entry previous) {
	    // Both sides go through getValues, so an entry of the wrong type counts as having no
	    // values.
	    return getDefaultSupportedDifferences(
	        getValues(current), getValues(previous));
	}

	//////////////////////////////////////////////////////////////////////

	private final class ReviewResultValue extends EntryField.SimpleStaticValue<ReviewResult> {
	    public ReviewResultValue(ReviewResult result) {
			super(result);
		}

		@Override
		public final String getRawValue() {
			// For example, a constant named FOO_BAR gives the raw value "foo_bar".
			return value.name().toLowerCase();
		}

		@Override
		public final String getDisplayValue(Context context,GetProperty props) {
			return value.getDisplayValue();
		}
	}
}

//END OF FILE
