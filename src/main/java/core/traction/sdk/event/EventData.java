package core.traction.sdk.event;

import com.bralatix.sdk.event.EventContext;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

/**
 * An interface representing the data needed by event listener modules.
 * This interface is used to hide implementation specific details from these
 * modules and to keep this API independent from the actual implementation of events.
 */
public interface EventData {

    /**
     * Returns the context describing the event for which the listener is notified.
     */
    public EventContext getEventContext();

    /**
     * Returns a check that should be called by implementing listener methods to determine
     * whether or not the listener may be fired.
     */
    public RunListenerAsUserConfirmationCheck getConfirmationCheck();

    /**
     * Returns the HTTP request headers of the request which triggered this event.
     * The returned headers should not be modified.
     */
    HttpHeaderCollection getListenerTaskRequestHeaders();

    /**
     * Returns the base URL of the task which originally triggered the current listener.
     * The base URL should be used as the base to build URLs for requests back to the server.
     */
    String getListenerTaskRequestBaseUrl();
}
