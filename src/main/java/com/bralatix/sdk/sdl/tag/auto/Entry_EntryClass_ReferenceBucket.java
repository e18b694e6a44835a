/*
 * Supplies a reference bucket from the current entry's entry class to AbstractReferenceBucketTag.
 * The bucket is picked by the tag's name attribute, passed with null as the fallback argument.
 * That attribute is read inside the lambda, so it is evaluated only when
 * getObjectWithDefaultErrorHandling calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.AbstractReferenceBucketTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_EntryClass_ReferenceBucket extends AbstractReferenceBucketTag
{
    public Entry_EntryClass_ReferenceBucket (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final ReferenceBucket getReferenceBucket (final Scope scope)
    {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentEntry().getEntryClass().getReferenceBucket(getAttributeValue("name", scope, null)),
                null
            );
    }
}
