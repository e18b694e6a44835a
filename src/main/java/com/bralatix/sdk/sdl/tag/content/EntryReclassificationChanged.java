package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.LabelNameFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

/**
 * True if there is a {@link ReclassificationSummary} attached to the entry that indicates the
 * message entry has changed.  Supports an optional {@link LabelNameFilter} (by name or by regex)
 * so you can limit which labels are considered.
 * 
 */
public class EntryReclassificationChanged extends BooleanTag {

	public EntryReclassificationChanged(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	public final boolean isTrue(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
		}

		ReclassificationSummary summary = entry.getReclassificationSummary();
		if (summary == null) {
			Debug.sdl.println("No ReclassificationSummary available for ", entry);
			return false;
		}

		// An unchanged summary is false even when no filter is given, so the label sets are never
		// read in that case.
		if (!summary.hasChanged()) {
			return false;
		}

		// get the pieces
		Collection<? extends LabelName> changedfrom = summary.getChangedFrom();
		Collection<? extends LabelName> changedto = summary.getChangedTo();

		// filter out what we're using
		LabelNameFilter lnf = getFilter(scope);
		// With no filter both sets are used as returned, so any changed-from or changed-to label
		// makes this true.
		if (lnf != null) {
			// a filter was specified
			changedfrom = lnf.filter(changedfrom);
			changedto = lnf.filter(changedto);
		}

		// True when either set still has a label, so a label that was only moved out of the
		// filtered set still counts.
		if (CollectionsUtil.isNullOrEmpty(changedfrom) && CollectionsUtil.isNullOrEmpty(changedto)) {
			// nothing left after filtering
			return false;
		}

		// something changed, so it's worth showing the header
		return true;
	} // isTrue

	/**
	 * Return the filter we're using, or null if we're not
	 */
	protected LabelNameFilter getFilter(Scope scope) {
		// "filter" is checked first, so when both attributes are given the "regex" attribute is
		// ignored.
		String filter = getAttributeValue("filter", scope);
		if (filter != null) {
			return LabelNameFilter.getFilterByName(filter);
		}

		String regex = getAttributeValue("regex", scope);
		if (regex != null) {
			return LabelNameFilter.getFilterWithRegex(regex);
		}

		// no filter
		return null;
	}

}
