/*
 * Entry format that shows mail headers and entry blocks only for journal requests whose volume
 * code is 'c' or 'n'; any other volume gets neither. Both methods ignore the entry and decide from
 * the request's volume alone.
 */
package com.bralatix.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.view.EntryFormat;

//------------------------------------------------------------------------------
// HistoryEntryFormat
//------------------------------------------------------------------------------
public class HistoryEntryFormat extends EntryFormat
{

////////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

//------------------------------------------------------------------------------
//
// Creates a new instance of HistoryEntryFormat
//
//------------------------------------------------------------------------------
public HistoryEntryFormat()
{
}

//------------------------------------------------------------------------------
// CUSTOMIZED
//------------------------------------------------------------------------------
public boolean includeMailHeaders(CJournalRequest jreq, Entry entry)
{
    boolean include = false;
    // 'c' and 'n' share one branch that sets true; every other volume character reaches default
    // and keeps false.
    switch( jreq.getVolume() )
    {
        case 'c' :
        case 'n' :
        {
            include = true;
            break;
        }

        default :
        {
            break;
        }
    }

    return include;
}

//------------------------------------------------------------------------------
// CUSTOMIZED
//------------------------------------------------------------------------------
public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry)
{
    boolean include = false;
    // Same volume rule as includeMailHeaders, so for a given request headers and blocks are shown
    // or hidden together.
    switch( jreq.getVolume() )
    {
        case 'c' :
        case 'n' :
        {
            include = true;
            break;
        }

        default :
        {
            break;
        }
    }

    return include;
}

}
