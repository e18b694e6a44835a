/*
 * Supplies the current entry's label name bucket, chosen by the tag's "name" attribute, to the
 * bucket-tag base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.AbstractLabelNameBucketTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getLabelNameBucket(String)}.
 */
public final class Entry_LabelNameBucket extends AbstractLabelNameBucketTag {
    
    public Entry_LabelNameBucket(Configuration config) {
        super(config);
    }

    @Override
	protected final LabelNameBucket getLabelNameBucket(Scope scope) {
        // Both the attribute read and the bucket lookup run inside the lambda, and null is the
        // fallback value given to the helper.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry()
                .getLabelNameBucket(getAttributeValue("name", scope, null)), null);
    }

}
