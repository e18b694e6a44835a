/*
 * Supplies, through the protected getLabelNameBucket hook declared by AbstractLabelNameBucketTag,
 * the label name bucket of the EntryClass in scope that matches the tag's "name" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.AbstractLabelNameBucketTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Get the label name bucket for this entry class named by the "name" attribute.
 */
public final class EntryClass_LabelNameBucket
extends AbstractLabelNameBucketTag {

	public EntryClass_LabelNameBucket(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	protected final LabelNameBucket getLabelNameBucket(Scope aScope) {
		// The attribute is read inside the supplier on each call. A missing attribute passes null
		// as the bucket name, and null is also the helper's default result.
		return getObjectWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(EntryClass.class).getLabelNameBucket(getAttributeValue("name", aScope, null));
		}, null);
	}

}
