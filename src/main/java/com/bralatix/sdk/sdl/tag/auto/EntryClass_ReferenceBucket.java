package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.AbstractReferenceBucketTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Get the reference bucket for this entry class named by the "name" attribute.
 */
public final class EntryClass_ReferenceBucket
extends AbstractReferenceBucketTag {

	public EntryClass_ReferenceBucket(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	protected final ReferenceBucket getReferenceBucket(Scope aScope) {
		return getObjectWithDefaultErrorHandling(aScope, () -> {
			// The name attribute defaults to null, which is passed straight to getReferenceBucket;
			// null is also the fallback.
			return aScope.getCurrent(EntryClass.class).getReferenceBucket(getAttributeValue("name", aScope, null));
		}, null);
	}

}
