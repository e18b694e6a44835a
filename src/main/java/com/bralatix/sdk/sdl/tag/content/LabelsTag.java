/*
 * Loops over a label set that a subclass supplies through getLabels. getValues wraps that set, the
 * evaluating scope and an optional OnThisPage recorder in a LabelIteratorProvider. The loop takes
 * its iterator from the provider, which calls getLabelIterator to pick and sort the labels from
 * the tag's attributes. modifyScope then records each label on the page and makes it the scope's
 * current label. A null label set yields no provider.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.OnThisPage;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract tag for iterating over {@link LabelSet} objects made available to the
 * tag scope.
 * 
 */
public abstract class LabelsTag
		extends IteratorLoopTag<Label, LabelsTag.LabelIteratorProvider> {
	/**
	 * Supplies the label iterator and records each looped label
	 * "on this page"; the rest of the per-label work happens in
	 * {@link #modifyScope(Scope, LabelIteratorProvider, Label, int)}.
	 * 
	 */
	public final class LabelIteratorProvider implements Iterable<Label> {
		/**
		 * Kept from getValues so that iterator() reads the tag's attributes from the same scope
		 * the loop was started with.
		 */
		private final Scope scope;
		private final LabelSet labels;
		/**
		 * Null when getOnThisPage turns recording off; onThisPage(Label) then does nothing.
		 */
		private final OnThisPage onThisPage;

		private LabelIteratorProvider(Scope scope, LabelSet labels,
				OnThisPage onThisPage) {
			this.scope = scope;
			this.labels = labels;
			this.onThisPage = onThisPage;
		}

		@Override
		public final LabelIterator iterator() {
			// A new iterator is built on each call, so the filter and sort order are worked out
			// again every time.
			return getLabelIterator(scope, labels);
		}

		public final void onThisPage(Label label) {
			if (onThisPage != null) {
				onThisPage.add(label);
			}
		}
	}

	/** {@inheritDoc} */
	public LabelsTag(Configuration config) {
		super(config);
	}

	/* ==========================================================================
	 *   Loop
	 *   ========================================================================== */

	@Override
	protected final LabelIteratorProvider getValues(Scope scope, Scope localScope) {
		LabelSet labels = getLabels(scope);
		if (labels == null) {
			return null;
		} else {
			return new LabelIteratorProvider(scope, labels, getOnThisPage(scope));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void modifyScope(Scope scope, LabelIteratorProvider provider, Label label, int loopCounter) {
		// Records the label first, when a recorder exists, then makes it the current label for the
		// loop body.
		provider.onThisPage(label);
		scope.setCurrentLabel(label);
	}

	// ==========================================================================
	//   Hooks for subclasses
	// ==========================================================================

	protected abstract LabelSet getLabels(Scope scope);

	/**
	 * Selection follows a fixed precedence: a label name bucket beats system=, which beats all=,
	 * which beats the default of normal labels. For example, system="true" with all="true" yields
	 * only system labels, and pattern= is read only in the default branch, so it has no effect
	 * alongside either flag.
	 */
	protected LabelIterator getLabelIterator(Scope scope, LabelSet labels) {
		LabelSet.SortOrder sortOrder = getSortOrder(scope);

		LabelNameBucket bucket = getLabelNameBucket(scope);
		if (bucket != null) {
			return labels.getMatching(bucket, sortOrder);
		} else if (systemOnly(scope)) {
			return labels.getSystem(sortOrder);
		} else if (systemAndNormal(scope)) {
			return labels.getAll(sortOrder);
		} else {
			// by default we only include normal labels, optionally
			// filtered by a pattern
			Pattern pattern = getPattern(scope);
			if (pattern == null) {
				return labels.getNormal(sortOrder);
			} else {
				return labels.getNormal(sortOrder, pattern);
			}
		}
	}

	public static final String ATTR_SORT_ALPHABETICAL = "alphabetical";
	public static final String ATTR_SORT_TODO_FIRST = "todofirst";
	public static final String ATTR_ON_THIS_PAGE = "onthispage";
	public static final String ATTR_SYSTEM = "system";
	public static final String ATTR_ALL = "all";
	public static final String ATTR_PATTERN = "pattern";

	protected Pattern getPattern(Scope scope) {
		String patternSpec = getAttributeValue(ATTR_PATTERN, scope);
		if (patternSpec == null) {
			// The configuration's pattern property is used only when the tag has no pattern
			// attribute.
			patternSpec = SimpleProperties.loadString(getConfiguration(), ATTR_PATTERN);
		}

		if (StringUtils.isNotBlank(patternSpec)) {
			try {
				return Pattern.compile(patternSpec);
			} catch (PatternSyntaxException e) {
				// A bad pattern is logged and treated as no pattern, so all normal labels are
				// returned unfiltered.
				logWarning(scope, e, "There must be an invalid pattern= attribute on this tag, or pattern= property in its configuration");
				return null;
			}
		} else {
			return null;
		}
	}

	protected boolean systemOnly(Scope scope) {
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SYSTEM, scope, null), false);
	}

	protected boolean systemAndNormal(Scope scope) {
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ALL, scope, null), false);
	}

	protected LabelSet.SortOrder getSortOrder(Scope scope) {
		if (sortAlphabetically(scope)) {
			if (sortTodoFirst(scope)) {
				return LabelSet.StandardSortOrder.NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST;
			} else {
				return LabelSet.StandardSortOrder.NAME_ALPHABETICAL_ASCENDING;
			}
		} else {
			if (sortTodoFirst(scope)) {
				return LabelSet.StandardSortOrder.TODO_DONE_FIRST;
			} else {
				return LabelSet.StandardSortOrder.NONE;
			}
		}
	}

	protected boolean sortAlphabetically(Scope scope) {
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT_ALPHABETICAL, scope), false);
	}

	protected boolean sortTodoFirst(Scope scope) {
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT_TODO_FIRST, scope), false);
	}

	protected boolean doOnThisPage(Scope scope) {
		// Defaults to true, so labels are recorded unless onthispage is set false.
		return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ON_THIS_PAGE, scope), true);
	}

	protected OnThisPage getOnThisPage(Scope scope) {
		// Returns null, turning recording off, when onthispage is false or only system labels are
		// listed; all="true" still records.
		if (!doOnThisPage(scope)) {
			return null;
		} else if (systemOnly(scope)) {
			// system labels are not recorded "on this page"
			return null;
		} else {
			return scope.getCurrentOnThisPage();
		}
	}

	protected LabelNameBucket getLabelNameBucket(Scope scope) {
		// Returning null here means getLabelIterator never takes the bucket branch unless a
		// subclass overrides this.
		return null;
	}
}
