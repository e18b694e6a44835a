package core.traction.sdk.event;

import com.bralatix.sdk.event.EventContext;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

/**
 * Simple implementation of EventData.
 *
 * @see EventData
 */
public final class SimpleEventData implements EventData
{
    /**
     * See getEventContext().
     */
    private final EventContext eventContext;
    /**
     * See getListenerTaskRequestBaseUrl().
     */
    private final String baseUrl;
    /**
     * See getConfirmationCheck().
     */
    private final RunListenerAsUserConfirmationCheck confirmation;
    /**
     * See getListenerTaskRequestHeaders().
     */
    private final HttpHeaderCollection headers;

    /**
     * Returns a SimpleEventData object with the specified values.
     *
     * @param eventContext       the value returned by later calls to getEventContext()
     * @param baseUrl            the value returned by later calls to getListenerTaskRequestBaseUrl()
     * @param confirmation       the value returned by later calls to getConfirmationCheck()
     * @param headers            the headers returned by getListenerTaskRequestHeaders() may not be null
     */
    public SimpleEventData(EventContext eventContext,
                           String baseUrl,
                           RunListenerAsUserConfirmationCheck confirmation,
                           HttpHeaderCollection headers)
    {
        this.eventContext = eventContext;
        this.baseUrl = baseUrl;
        this.confirmation = confirmation;
        // The header collection is rebuilt from headers.all() rather than stored, so later changes
        // to the caller's collection are not seen here; a null headers argument fails with
        // NullPointerException at this point.
        this.headers = HttpHeaderCollection.createInstance(headers.all());
    }

    /**
     * {@inheritDoc} Returns what was specified in the constructor.
     *
     * @see EventData#getEventContext()
     */
    @Override
    public final EventContext getEventContext()
    {
        // May be null, because the constructor does not check it; toString() then prints "null".
        return eventContext;
    }

    /**
     * {@inheritDoc} Returns what was specified in the constructor.
     *
     * @see EventData#getConfirmationCheck()
     */
    @Override
    public final RunListenerAsUserConfirmationCheck getConfirmationCheck()
    {
        return confirmation;
    }

    /**
     * {@inheritDoc} Returns a copy of the headers specified in the constructor.
     *
     * @see EventData#getListenerTaskRequestHeaders()
     */
    @Override
    public final HttpHeaderCollection getListenerTaskRequestHeaders()
    {
        // The same instance is returned on every call; the copy is made once in the constructor,
        // not per call.
        return headers;
    }

    /**
     * {@inheritDoc} Returns what was specified in the constructor.
     *
     * @see EventData#getListenerTaskRequestBaseUrl()
     */
    @Override
    public final String getListenerTaskRequestBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Human-readable string identifying this object.
     */
    @Override
    public final String toString()
    {
        final StringBuilder ret = new StringBuilder();

        // Only the event context goes into the string; the URL, headers and confirmation check are
        // left out.
        ret.append("EventData for ");
        ret.append(eventContext);
        return ret.toString();
    }
}
