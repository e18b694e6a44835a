package com.bralatix.sdk.event;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collection;

/**
 * 'erase' event, notifying the erasure of an existing entry. This event's target is the record entry for the erased
 * entry.
 */
public class EraseEvent extends EntryEvent
{
    public EraseEvent(Context context, EventContext eventContext, TractionId entryId)
    {
        super(context, eventContext, entryId);
    }

    @Override
    public String getEventType()
    {
        return Event.ERASE;
    }

    /** @return the record entry for the erased entry, equivalent to {@link #getTarget(CJournalRequest)} */
    public Entry getEraseRecord(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }

    public void getIdsErased(Collection<TractionId> ids)
    {
        SdkFactory sdk = context.getSdkFactory();
        // Always reads the record with the default journal request, whatever request the caller
        // may have.
        Entry record = getEraseRecord(context.getDefaultJournalRequest());
        if (record == null)
            return;
        GetProperty erasure = record.getBlockProperties("erasure");
        for (String fqidstr : SimpleProperties.loadSet(erasure, "fqids"))
        {
            // An unparsable fqid becomes -1; it is added only if the created ID reports itself
            // valid.
            TractionId id = sdk.createTractionId(context, NativeTypeConversion.string2long(fqidstr, -1));
            if (id.isValid())
                ids.add(id);
        }
    }
}
