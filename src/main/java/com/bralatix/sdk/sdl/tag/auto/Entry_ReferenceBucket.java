/*
 * Implements AbstractReferenceBucketTag's getReferenceBucket by asking the current entry for the
 * bucket named by this tag's "name" attribute, with null as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.AbstractReferenceBucketTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_ReferenceBucket
	extends AbstractReferenceBucketTag {

	public Entry_ReferenceBucket(Configuration configuration) {
        super(configuration);
    }

	protected final ReferenceBucket getReferenceBucket(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> {
            // The "name" attribute is read inside the lambda, so it is evaluated on each lookup.
            return scope.getCurrentEntry().getReferenceBucket(getAttributeValue("name", scope, null));
        }, null);
	}
	
}
