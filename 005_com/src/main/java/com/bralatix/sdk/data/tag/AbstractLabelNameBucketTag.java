/*
 * Acts as a boolean scope tag that asks a subclass for a LabelNameBucket and, when one is found,
 * publishes it into the scope as the current bucket along with two variables holding its name and
 * display name. A null bucket makes the tag false and leaves the scope as it was.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractLabelNameBucketTag extends BooleanScopeTag {

	/**
	 * Current {@link LabelNameBucket}'s name.
	 */
	protected static final String VAR_CURRENT_LABEL_NAME_BUCKET_NAME = "labelnamebucket.name";
	
	/**
	 * Current {@link LabelNameBucket}'s display name.
	 */
	protected static final String VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME = "labelnamebucket.displayname";
	
	
	
	public AbstractLabelNameBucketTag() {
		super();
	}
	
	/**
	 * The bucket must be non-null, because its name and display name are read right away. The loop
	 * tags in this package also call this for each iterated bucket.
	 */
	public static final void setCurrentLabelNameBucket(Scope scope, LabelNameBucket labelNameBucket) {
		scope.setCurrent(LabelNameBucket.class, labelNameBucket);
		scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_NAME, labelNameBucket.getName());
		scope.setVariable(VAR_CURRENT_LABEL_NAME_BUCKET_DISPLAY_NAME, labelNameBucket.getDisplayName());
	}
	
	@Override
	public final boolean isTrue(Scope scope) {
		LabelNameBucket labelNameBucket = getLabelNameBucket(scope);
		// This check runs before setCurrentLabelNameBucket, which would otherwise dereference
		// null.
		if (labelNameBucket == null) return false;
		setCurrentLabelNameBucket(scope, labelNameBucket);
		return true;
	}
	
	protected abstract LabelNameBucket getLabelNameBucket(Scope scope);

}
