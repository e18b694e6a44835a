/*
 * Item display rule for a news page, built on TopicEntryFormat: an item is shown only when it is a
 * title, a lead or a label match. getItemDisplayOptions returns a set holding just SHOW for those
 * items and an empty set for every other item, without reading the request.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;

import java.util.EnumSet;
import java.util.Set;

//------------------------------------------------------------------------------
// NewspageEntryFormat
//------------------------------------------------------------------------------
public class NewspageEntryFormat
    extends TopicEntryFormat
{

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of NewspageEntryFormat
//
//------------------------------------------------------------------------------
public NewspageEntryFormat()
{
}

//------------------------------------------------------------------------------
// CUSTOMIZED
//------------------------------------------------------------------------------
@Override
public Set< ? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, Item item)
{
    Set<? extends Item.DisplayOption> displayOptions;
    // Any one of the three flags is enough to show the item.
    if( item.isTitle() || item.isLead() || item.isLabelMatch() )
    {
        displayOptions = EnumSet.of( Item.StandardDisplayOption.SHOW );
    }
    else
    {
        // An empty set carries no SHOW option, so body items that match none of the flags are not
        // shown.
        displayOptions = EnumSet.noneOf( Item.StandardDisplayOption.class );
    }

    return displayOptions;
}

}
