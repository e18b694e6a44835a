package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;

/**
 * 'before_erase' event, notifying the intent to erase an existing entry.
 */
public class BeforeEraseEvent extends EntryEvent
{
    public BeforeEraseEvent(Context context, EventContext eventContext, TractionId entryId)
    {
        super(context, eventContext, entryId);
    }

    @Override
    public String getEventType()
    {
        return Event.BEFORE_ERASE;
    }

    /** @return the request's "exact" parameter as a boolean, {@code false} if absent. */
    public boolean isExact()
    {
        // Only the request's "exact" parameter is read; absent or unparsable values give false.
        return NativeTypeConversion.stringToBoolean(context.getUrl().getParameter("exact"), false);
    }
}
