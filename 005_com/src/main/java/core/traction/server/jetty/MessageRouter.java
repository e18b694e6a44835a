package core.traction.server.jetty;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.event.ClientMessageEvent;
import core.traction.event.MessageEvent;
import core.traction.event.ServerMessageEvent;
import core.traction.event.WebSocketStatusChangeEvent;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;

/**
 * Routes messages to the appropriate listeners. 
 */
public final class MessageRouter {

    /** Map of user Ids to Web Socket endpoints */
    private final ListMultimap<Integer, TractionWebSocketEndpoint> sockets = ArrayListMultimap.create();
    
    /** To prevent concurrency issues on sockets. */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    
    /** Creates a new router and registers with the event bus */
    public static final MessageRouter createAndRegisterInstance() {
        // The instance is registered with the server event bus so its @Subscribe methods receive
        // ServerMessageEvents.
        final MessageRouter instance = new MessageRouter();

        // actually register the object so that it can handle
        // server messages sent to it.
        instance.register(instance);

        return instance;
    }
    
    private MessageRouter() {
    }

    private void register(final Object object)
    {
        ServerAdmin.events.register(object);
    }
    
    /**
     * Sends a message to the central listeners.  This is used for messages
     * received from the client through <code>relayClientMessage()</code>.
     * 
     * @param event The message to dispatch
     */
    private void send(final MessageEvent event) {
        ServerAdmin.events.post(event);
    }

    private void add(final TractionWebSocketEndpoint socket) {
        
        final Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            this.sockets.put(socket.getUserId(), socket);
        } finally {
            lock.unlock();
        }
    }

    private void remove(final TractionWebSocketEndpoint socket) {
        
        final Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            // Removes only this socket, so the user's other sockets stay registered.
            this.sockets.remove(socket.getUserId(), socket);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Create an independent copy of our current web socket connections.
     * 
     * @return The java.util.List of currently active web sockets
     */
    private final ImmutableList<TractionWebSocketEndpoint> getAllSockets()
    {
        final Lock lock = rwLock.readLock();
        lock.lock();
        try {
            // The copy is taken under the read lock so callers can iterate it after the lock is
            // released while sockets open or close.
            return ImmutableList.copyOf(this.sockets.values());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates an independent copy of all web sockets associated
     * with the given userId.
     * 
     * @param userId The id of the user
     * @return The java.util.List of web sockets that connect that user
     * @see #getAllSockets()
     */
    private final ImmutableList<TractionWebSocketEndpoint> getSocketsForUser(int userId)
    {
        final Lock lock = rwLock.readLock();
        lock.lock();
        try {
            return ImmutableList.copyOf(this.sockets.get(userId));
        } finally {
            lock.unlock();
        }
    }

    protected void onSocketOpen(final TractionWebSocketEndpoint socket)
    {
        this.add(socket);
        
        // keep track of all status information send using the server events
        ServerAdmin.events.post(new WebSocketStatusChangeEvent(socket, WebSocketStatusChangeEvent.Status.OPEN));
    }

    protected void onSocketClose(final TractionWebSocketEndpoint socket)
    {
        this.remove(socket);
        
        // keep track of all status information send using the server events
        ServerAdmin.events.post(new WebSocketStatusChangeEvent(socket, WebSocketStatusChangeEvent.Status.CLOSE));
    }
    
    /**
     * Receives a server event and wires it to the correct web socket
     */
    @Subscribe
    public void onServerMessageEvent(final ServerMessageEvent event) {
        
        Stream<TractionWebSocketEndpoint> notify;
        
        final TractionWebSocketEndpoint target = event.getTargetWebSocket(); 

        // first see if this is targeted to a particular instance
        if( target != null ) {
            notify = Stream.of( target );
        }
        else {
            // NEXT, see if we have a specific userId (-2 broadcasts to all)
            int recipientUserId = event.getRecipientUserId();
            // A recipient id of -2 means every open socket; any other value selects that user's
            // sockets.
            if (recipientUserId == -2) {
                notify = this.getAllSockets().stream();
            }
            else {
                notify = this.getSocketsForUser(recipientUserId).stream();
            }
    
            // finally, if it is for a specific session, only notify that session
            final String sessionId = event.getSessionId();
            if (sessionId != null) {
                // The session filter applies only to user or broadcast routing; an explicitly
                // targeted socket ignores it.
                notify = notify.filter(socket -> sessionId.equals(socket.getSessionId()));
            }
        }
        
        // Setup the event to message and send
        final String message = toMessage(event);
        // The message is serialized once and shared; if it is null, nobody is notified.
        if (message != null) {
            notify.forEach(socket -> socket.sendMessageAsync(message));
        }
    }

    protected void onSocketMessage(final TractionWebSocketEndpoint websocket, final String message)
        throws IOException
    {
        this.relayClientMessage(websocket, message);
    }

    /**
     * Handle a message sent from the Client (JS) to us and post it to the
     * central listeners.
     *
     * @param websocket The web socket container for the connection
     * @param message The message sent from the Java script.
     */
    public void relayClientMessage(final TractionWebSocketEndpoint websocket, final String message)
    {
        final long startNanos = Meter.websocketReceiveMessage.start();
        try {
            
            final ClientMessageEvent event = toEvent(websocket, message);
            // Ping messages keep the connection alive and are not posted to listeners.
            if (event != null && !"ping".equals(event.getName()))
            {
                this.send(event);
            }

        } catch (Throwable e) {

            // messages that cannot be handled are ignored
            return;

        } finally {
            Meter.websocketReceiveMessage.end(startNanos);
        }
    }

    // these methods are used to translate our JSON messages
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    protected static final String toMessage(final MessageEvent event)
    {
        return gson.toJson(event);
    }

    protected static final ClientMessageEvent toEvent(final TractionWebSocketEndpoint websocket, final String message)
    {
        // An empty message makes Gson return null, and setting the socket on it then throws;
        // relayClientMessage catches that.
        final ClientMessageEvent event = gson.fromJson(message, ClientMessageEvent.class);
        event.setSourceWebSocket(websocket);
        return event;
    }
}
