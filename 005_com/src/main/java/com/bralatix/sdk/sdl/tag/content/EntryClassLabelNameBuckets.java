/*
 * Supplies label name buckets to the inherited bucket tag from the scope's current entry class,
 * optionally narrowed by a predicate.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.tag.LabelNameBucketsTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.function.Predicate;

public class EntryClassLabelNameBuckets extends LabelNameBucketsTag
{

    /**
     * A null filter returns the class's list as it is. Otherwise Guava's Iterables.filter returns
     * a lazy view that tests each bucket as it is iterated.
     */
    @Override
    protected final Iterable<? extends LabelNameBucket> getLabelNameBuckets(final Scope scope,
            final Predicate<LabelNameBucket> filter)
    {
        final EntryClass entryClass = getEntryClass(scope);
        if (entryClass == null) {
            return null;
        }

        // Get the raw definitions
        final List<? extends LabelNameBucket> fullDefs = entryClass.getLabelNameBuckets();

        // Optionally filter them
        return filter == null ? fullDefs :
                Iterables.filter(fullDefs, filter::test);

    }

    /**
     * Overridable lookup of the entry class. When the scope has none it logs a warning and returns
     * null, so getLabelNameBuckets also returns null.
     */
    protected EntryClass getEntryClass(Scope scope)
    {
        final EntryClass ec = scope.getCurrent(EntryClass.class);
        if (ec == null) {
            logMissingObjectWarning(scope, EntryClass.class);
            return null;
        }
        return ec;
    }
}
