package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;

/**
 *
 * Description:
 * <pre>
 * Iterate over all values in the label name bucket currently in scope, optionally following the configured sort order
 * of the label set defined in the LabelDefinition. 

 * ###########################
 * Attributes:
 * ###########################
 *
 *  sortOrder   :(optional) the sort order of the label options.  If no sort order is set, labels are
 *               sorted alphabetically (ascending) by display name.
 *
 * ###########################
 * Parent Tags:
 * ###########################
 *
 * 	EntryClass
 *	EntryClasses
 *	EntryRequest
 *	EntryRequestParams
 *
 *
 * ###########################
 * Scope Values Set Into Scope
 * ###########################
 * 
 * {@link com.bralatix.sdk.sdl.Scope#getCurrent(java.lang.Class)<(com.bralatix.sdk.LabelSet)}
 * {@link com.bralatix.sdk.sdl.Scope#getCurrent(java.lang.Class)<(com.bralatix.sdk.data.LabelNameBucket)}
 * {@link com.bralatix.sdk.sdl.Scope#getCurrent(java.lang.Class)<(com.bralatix.sdk.token.Label)}
 *
 *
 *
 * ###########################
 * Example
 * ###########################
 *
 *
 * <@ labelNameBucketLabels sortOrder="true" @>
 * 	 <label> <@ labelname /@>
        <@ checkbox /@>
     </label>
 * <@ /labelNameBucketLabels @>
 *
 * <@ labelNameBucketLabels sortOrder="false" @>
 * 	 <label> <@ labelname /@>
        <@ checkbox /@>
     </label>
 * <@ /labelNameBucketLabels @>
 *
 *
 * </pre>
 *
 */
public class EntryLabelNameBucketLabels
              extends AbstractEntryTitleItemLabels

{
    /**
     * NONE from the parent is replaced by ascending alphabetical order by display name; any
     * explicit order is kept.
     */
    protected LabelSet.SortOrder getSortOrder(Scope scope)
    {
        LabelSet.SortOrder sortOrder = super.getSortOrder(scope);

        //fall back to alphabetical display name order when no sort order is set
        return (sortOrder == LabelSet.StandardSortOrder.NONE)
                ? LabelSet.StandardSortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING
                : sortOrder;
    }


    public EntryLabelNameBucketLabels(Configuration config)
    {
        super(config);
    }

    
     /**
      * Requires an enclosing tag that put a LabelNameBucket in scope; otherwise it warns and
      * returns null.
      */
     protected final LabelNameBucket getLabelNameBucket( final Scope scope )
     {
        final LabelNameBucket bucket = scope.getCurrent( LabelNameBucket.class );
        
        if (bucket == null)
        {
            this.logMissingObjectWarning(scope, LabelNameBucket.class);
            return null;
        }
        
        return bucket;
     }

}
