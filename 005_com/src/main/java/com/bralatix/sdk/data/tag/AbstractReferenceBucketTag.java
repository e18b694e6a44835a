/*
 * Evaluates to true only when the subclass supplies a ReferenceBucket, which is then stored as the
 * scope's current bucket and exposed through name and display-name variables. Its structure
 * mirrors the label-name bucket tag.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractReferenceBucketTag extends BooleanScopeTag {

	/**
	 * Current {@link ReferenceBucket}'s name.
	 */
	private static final String VAR_CURRENT_REFERENCE_BUCKET_NAME = "referencebucket.name";
	
	/**
	 * Current {@link ReferenceBucket}'s display name.
	 */
	private static final String VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME = "referencebucket.displayname";
	
	
	public AbstractReferenceBucketTag() {
		super();
	}

	/**
	 * Static so the reference-bucket loop can set each bucket it iterates; a null bucket fails on
	 * getName.
	 */
	public static final void setCurrentReferenceBucket(Scope scope, ReferenceBucket bucket) {
		scope.setCurrent(ReferenceBucket.class, bucket);
		scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_NAME, bucket.getName());
		scope.setVariable(VAR_CURRENT_REFERENCE_BUCKET_DISPLAY_NAME, bucket.getDisplayName());
	}
	
	@Override
	public final boolean isTrue(Scope scope) {
		final ReferenceBucket bucket = getReferenceBucket(scope);
		// Returning false here skips every scope change.
		if (bucket == null) return false;
		setCurrentReferenceBucket(scope, bucket);
		return true;
	}
	
	protected abstract ReferenceBucket getReferenceBucket(Scope scope);
	
}
