/*
 * Supplies AbstractItemsTag with an iterator over the current entry's flattened thread items. The
 * iterator is obtained through getObjectWithDefaultErrorHandling, with null as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;

public final class Entry_FlattenedThreadItems extends AbstractItemsTag
{
    public Entry_FlattenedThreadItems (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final ItemIterator getItemIterator (final Scope scope)
    {
        // The boolean option comes from getFirstAttributeValue over four names in the listed
        // order, forceLabeledItems first and labels last. Its text is converted by string2boolean
        // with false as the second argument, and all of this runs inside the lambda.
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentEntry().getFlattenedThreadItems(
                        NativeTypeConversion.string2boolean(
                                getFirstAttributeValue(
                                        scope,
                                        new String[] { "forceLabeledItems", "showlabels", "showLabels", "labels" }
                                    ),
                                false
                            )
                    ),
                null
            );
    }
}
