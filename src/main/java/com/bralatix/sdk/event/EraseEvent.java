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
 * The object representing the event of an entry being erased.
 */
public class EraseEvent extends EntryEvent
{
    
    public EraseEvent(Context context, EventContext eventContext, TractionId target)
    {
        super(context, eventContext, target);
    }
    
    /**
     * Returns "erase".
     * 
     * @see com.bralatix.sdk.event.EntryEvent#getEventType()
     */
    @Override
    public String getEventType()
    {
        return ERASE;
    }
    
    // Domain-specific API
    
    /**
     * Retrieves the entry representing this event, which carries the "erasure" block.
     */
    public Entry getEraseRecord(CJournalRequest jreq)
    {
        return getTarget(jreq);
    }

    /**
     * Adds the valid ids listed in the erasure record's "fqids" property to the given collection.
     * 
     * @param ids the collection to add the erased ids to
     */
    public void getIdsErased(Collection<TractionId> ids)
    {
        SdkFactory sdk = context.getSdkFactory();
        // Always fetched with the context's default journal request, not a caller-supplied one.
        Entry erasureRecord = getEraseRecord(context.getDefaultJournalRequest());
        if (erasureRecord == null)
            return;
        GetProperty erasureBlockProps = erasureRecord.getBlockProperties("erasure");
        for (String fqidstr : SimpleProperties.loadSet(erasureBlockProps, "fqids"))
        {
            // Unparseable fqids become -1, and only ids that report valid are added, so bad
            // entries are dropped silently and the collection may end up unchanged.
            TractionId tid = sdk.createTractionId(NativeTypeConversion.string2long(fqidstr, -1L));
            if (tid.isValid())
            {
                ids.add(tid);
            }
        }
    }
}
