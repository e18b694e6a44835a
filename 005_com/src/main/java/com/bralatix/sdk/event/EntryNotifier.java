/*
 * Sends a fixed event name for an entry to the context's notifier, together with that entry's
 * single-entry URL built by the request URL's generator.
 */
package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

public class EntryNotifier
{
    public final String event;
    
    public EntryNotifier(String event)
    {
        this.event = event;
    }
    
    @Override
    public String toString()
    {
        return getClass() + ":" + event;
    }
    
    public final void notify(Context context, TractionId entryId)
    {
        context.getNotifier().notify(context, event, entryId, context.getUrl().getUrlGenerator().singleEntry(entryId));
    }
}
