/*
 * Entry format for label portlets not rendered large, stricter than the large format about lead
 * items.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.view.EntryFormat;

import java.util.EnumSet;
import java.util.Set;

class MediumAndSmallEntryFormat
extends EntryFormat
{
    @Override
    public Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest,
                                                                   Item            item)
    {
        EnumSet<? extends Item.DisplayOption> ret;
        
        // show titles and label matches, and the lead item
        // if the title is a label match
        //
        if (  item.isTitle()
           || item.isLabelMatch()
           || (item.isLead() && item.getEntry().getTitleItem().isLabelMatch()))
        {
            ret = EnumSet.of(Item.StandardDisplayOption.SHOW);
        } else{
            // Any other item, including a lead whose entry title does not match a label, gets an
            // empty option set.
            ret = EnumSet.noneOf(Item.StandardDisplayOption.class);
        }
        return ret;
    }
}
