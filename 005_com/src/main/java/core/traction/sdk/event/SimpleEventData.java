/*
 * Immutable bundle of the data needed to run a listener task: the event context, the base URL for
 * the task request, a per-user confirmation check and the request headers. Every field is set once
 * in the constructor and then only returned by getters.
 */
package core.traction.sdk.event;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.bralatix.sdk.event.EventContext;

public final class SimpleEventData implements EventData
{
    private final String baseUrl;
    private final NotifyConfirmationCheck confirmation;
    private final Multimap<String, String> headers;
    private final EventContext eventContext;
    
    public SimpleEventData(EventContext eventContext, String baseUrl, NotifyConfirmationCheck confirmation, Multimap<String, String> headers)
    {
        this.eventContext = eventContext;
        this.baseUrl = baseUrl;
        this.confirmation = confirmation;
        // A copy is stored, so later changes to the caller's multimap do not show up here. Guava's
        // copyOf throws NullPointerException for null headers or null keys and values.
        this.headers = ImmutableMultimap.copyOf(headers);
    }
    
    @Override
    public final EventContext getEventContext()
    {
        return eventContext;
    }
    
    @Override
    public final NotifyConfirmationCheck getConfirmationCheck()
    {
        return confirmation;
    }

    @Override
    public final Multimap<String, String> getListenerTaskRequestHeaders()
    {
        return headers;
    }

    @Override
    public final String getListenerTaskRequestBaseUrl()
    {
        return baseUrl;
    }
    
    @Override
    public final String toString()
    {
        // Only the event context is included; the URL, headers and check are left out.
        StringBuilder ret = new StringBuilder();
        ret.append("EventData for ");
        ret.append(eventContext);
        return ret.toString();
    }

}
