package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.function.Predicate;

/**
 * Loops over a series of {@link LabelNameBucket}s.
 * 
 * <p>This has a simple <code>include</code> attribute which indicates what type of buckets
 * will be used:
 * <ul>
 *   <li><code>normal</code> (the default) only includes normal, non-system buckets.
 *   <li><code>system</code> only includes system buckets.
 *   <li><code>both</code> includes all buckets.
 * </ul>
 * 
 */
public abstract class LabelNameBucketsTag extends SimpleIteratorLoopTag<LabelNameBucket> {

	/**
	 * Keeps only buckets whose system flag equals the chosen mode.
	 */
	private static final class LabelNameBucketsTypeFilter implements Predicate<LabelNameBucket> {
		private final boolean systemIncludeMode;
		private LabelNameBucketsTypeFilter(boolean systemIncludeMode) {
			this.systemIncludeMode = systemIncludeMode;
		}
		@Override
		public final boolean test(LabelNameBucket bucket) {
			return this.systemIncludeMode == bucket.isSystem();
		}
	}

	public LabelNameBucketsTag() {
		super();
	}

	@Override
	protected final Iterable<? extends LabelNameBucket> getValues(Scope scope, Scope leafScope) {
		// The filter may be null, meaning no filtering; implementations must accept that.
		return getLabelNameBuckets(scope, getFilter(scope));
	}

	@Override
	protected void modifyScope(Scope scope, @SuppressWarnings("unused") Iterable<? extends LabelNameBucket> supplier, LabelNameBucket bucket,
			@SuppressWarnings("unused") int loopCount) {
		LabelNameBucketTag.setCurrentLabelNameBucket(scope, bucket);
	}

	@SuppressWarnings("unused")
	protected abstract Iterable<? extends LabelNameBucket> getLabelNameBuckets(Scope scope,
			Predicate<LabelNameBucket> filter);

	private final Predicate<LabelNameBucket> getFilter(Scope scope) {
		// Unknown include values fall back to normal, non-system buckets.
		switch (getAttributeValue("include", scope, "normal")) {
			// Null stands for both, so callers keep every bucket.
			case "both": return null;
			case "system": return new LabelNameBucketsTypeFilter(true);
			case "normal":
			default: return new LabelNameBucketsTypeFilter(false);
		}
	}

}
