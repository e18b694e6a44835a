/*
 * Supplies a label name bucket from the current entry's entry class to AbstractLabelNameBucketTag.
 * The bucket is picked by the tag's name attribute, passed with null as the fallback argument.
 * That attribute is read inside the lambda, so it is evaluated only when
 * getObjectWithDefaultErrorHandling calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.AbstractLabelNameBucketTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryClass_LabelNameBucket extends AbstractLabelNameBucketTag
{
    public Entry_EntryClass_LabelNameBucket (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final LabelNameBucket getLabelNameBucket (final Scope scope)
    {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentEntry().getEntryClass().getLabelNameBucket(getAttributeValue("name", scope, null)),
                null
            );
    }
}
