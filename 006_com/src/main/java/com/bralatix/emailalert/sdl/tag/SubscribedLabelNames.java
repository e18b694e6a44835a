package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.FilteringLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.LabelNamesTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Returns the user's subscribed labels, according to EmailAlertUtil, filtering to only
 * those that are a) valid, b) active, and c) in active spaces.
 */
public final class SubscribedLabelNames extends LabelNamesTag {

	/**
	 * A predicate that matches LabelNames that are invalid, inactive, or belong
	 * to inactive spaces.
	 */
	private static final Predicate<LabelName> ELIGIBLE = new Predicate<LabelName>() {
		// Despite its name, this returns true for ineligible labels.
		@Override
		public final boolean test(final LabelName ln) {
			// A label is kept only when valid, active, and in an active space.
			if (ln.isValid() && ln.isActive() && ln.getProject().isActive()) {
				return false;
			} else {
				return true;
			}
		}
	};
	
	@Override
	public final LabelNameIterator getLabelNameIterator(final Scope scope) {
		final Iterable<Long> ids = EmailAlertUtil.getSubscribedLabelNameIds(scope.getContext(), 
				EmailAlertUtil.DEFAULT);
		final LabelNameIterator raw = new CollectionLabelNameIterator(
				CollectionsUtil.convertingIterable(ids, labelNameProvider(scope)));
		// The filter is given ELIGIBLE, whose true result marks labels that are not eligible.
		return new FilteringLabelNameIterator(raw, ELIGIBLE);
	}
	
	/**
	 * Returns a function that returns the LabelName instance for a given id.
	 */
	private static final Function<Long, LabelName> labelNameProvider(final Scope scope) {
		final Context context = scope.getContext();
		return new Function<Long, LabelName>() {
			@Override
			public final LabelName apply(final Long id) {
				// The id to LabelName conversion happens lazily as the iterator is walked.
				return context.getSdkFactory().createLabelName(context, id);
			}
		};
	}
}
