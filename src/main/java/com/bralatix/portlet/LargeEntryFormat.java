/*
 * Entry format for large label portlets: an item gets the SHOW option when it is the title, the
 * lead or a label match, and an empty set otherwise.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.view.EntryFormat;

import java.util.EnumSet;
import java.util.Set;

class LargeEntryFormat
extends EntryFormat
{
    @Override
    public Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest   jrequest,
                                                                   Item              item)
    {
        EnumSet<? extends Item.DisplayOption> ret;
        
        if (item.isTitle() || item.isLead() || item.isLabelMatch()) {
            ret = EnumSet.of(Item.StandardDisplayOption.SHOW);
        } else{
            ret = EnumSet.noneOf(Item.StandardDisplayOption.class);
        }
        return ret;
    }
}
