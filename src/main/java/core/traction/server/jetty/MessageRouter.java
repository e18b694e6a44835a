/*
 * Routes messages between websocket endpoints and the Engine event bus. Open sockets are kept in a
 * multimap keyed by user id and guarded by a read-write lock; endpoints report open, close and
 * incoming text through the package-private methods. Incoming JSON is parsed into a
 * ClientMessageEvent and posted to the bus unless it is a ping. ServerMessageEvents from the bus
 * are sent as JSON to one target socket, to every socket, or to one user's sockets, optionally
 * narrowed by session. Instances must come from createAndRegisterInstance so that the bus
 * subscription exists.
 */
package core.traction.server.jetty;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.event.ClientMessageEvent;
import core.traction.event.MessageEvent;
import core.traction.event.ServerMessageEvent;
import core.traction.event.WebSocketStatusChangeEvent;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

public final class MessageRouter {

    /**
     * The constructor is private, so this factory is the only way to get an instance, and it
     * subscribes the instance to Engine.events once construction has finished.
     */
    public static final MessageRouter createAndRegisterInstance() {
        final MessageRouter instance = new MessageRouter();
        instance.register( instance ); // this can be done safely after construction
        return instance;
    }
    
	// TODO: replace with com.bralatix.sdk.util.gson.TractionGson
	private static final Gson gson =  new GsonBuilder().serializeNulls().create();
    
    /**
     * A user can have several open sockets. ArrayListMultimap is not thread-safe, so every access
     * goes through rwLock.
     */
    private final ListMultimap<Integer, TractionWebSocketEndpoint> sockets = ArrayListMultimap.create();
    
    /**
     * Lookups share the read lock, while add and remove take the write lock.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
    // TODO: why are these package-private?
    
    static final String toMessage( MessageEvent evt ) {
        return gson.toJson(evt);
    }

    static final ClientMessageEvent toEvent( TractionWebSocketEndpoint websocket, String message ){
        // The parsed event is tied to the socket it arrived on, so that subscribers can reply to
        // that socket.
        ClientMessageEvent clientMessageEvent = gson.fromJson( message, ClientMessageEvent.class );
        clientMessageEvent.setSourceWebSocket(websocket);
        return clientMessageEvent;
    }
    
    private MessageRouter() {
    }
    
	private final void register( final Object o ) {
		// TODO: FIXME: think carefully about timing
		Engine.events.register( o );
	}
	
	private final void send( final MessageEvent msg ) {
		// TODO: FIXME: think carefully about timing
		Engine.events.post( msg );
	}

	// could make these public APIs with support on the websocket class
    private final void add( final TractionWebSocketEndpoint socket ) {
        final Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            sockets.put(socket.getUserId(), socket);
        } finally {
            lock.unlock();
        }
    }

    private final void remove( final TractionWebSocketEndpoint socket ) {
        final Lock lock = rwLock.writeLock();
        lock.lock();
        try {
            // Removes only this socket's entry, so the user's other open sockets stay registered.
            sockets.remove(socket.getUserId(), socket);
        } finally {
            lock.unlock();
        }
    }
    
    private final ImmutableList<TractionWebSocketEndpoint> getAllSockets() {
        final Lock lock = rwLock.readLock();
        lock.lock();
        try {
            // The copy is made under the lock, so later iteration and async sends run without
            // holding it and do not see concurrent additions or removals.
            return ImmutableList.copyOf(sockets.values());
        } finally {
            lock.unlock();
        }
    }
    
    private final ImmutableList<TractionWebSocketEndpoint> getSocketsForUser( final int userId ) {
        final Lock lock = rwLock.readLock();
        lock.lock();
        try {
            return ImmutableList.copyOf(sockets.get(userId));
        } finally {
            lock.unlock();
        }
    }
    
    void onSocketOpen(TractionWebSocketEndpoint socket) {
        add(socket);
        // The socket is registered before OPEN is posted, so subscribers can already send to it;
        // on close it is removed before CLOSE is posted.
        Engine.events.post(new WebSocketStatusChangeEvent(socket, WebSocketStatusChangeEvent.Status.OPEN));
    }
    
    void onSocketClose(TractionWebSocketEndpoint socket) {
        remove(socket);
        Engine.events.post(new WebSocketStatusChangeEvent(socket, WebSocketStatusChangeEvent.Status.CLOSE));
    }

	// ---------------------------------------------------------------

	@Subscribe
	public void onServerMessageEvent(ServerMessageEvent evt) {
			Stream<TractionWebSocketEndpoint> sockets;
			
			// TODO: lots more work on scoping where messages go
			TractionWebSocketEndpoint targetSocket = evt.getTargetWebSocket();
			
			// targeted to a specific web socket instance?!?
			if ( targetSocket != null ) {
				// A directly targeted event goes only to that socket, and the user and session
				// filters are skipped.
				sockets = Stream.of( targetSocket );			
			} else {
                int userId = evt.getRecipientUserId();
                
                // -2 targets all users
    			if (userId == -2) {
    			    // A recipient id of -2 broadcasts to every registered socket; any other id
    			    // selects that user's sockets.
    			    sockets = getAllSockets().stream();
    			} else {
    				sockets = getSocketsForUser(userId).stream();
    			}

    			// Target sockets based on the session
    			String sessionId = evt.getSessionId();
    			if (null != sessionId) {
    				// When a session id is given, only sockets from that session stay in the
    				// stream.
    				sockets = sockets.filter(s -> sessionId.equals(s.getSessionId()));
    			}
			}

			String asJson = toMessage(evt);			
            // The event is serialized once and the same JSON is queued to each selected socket;
            // nothing is sent if serialization yields null.
            if (asJson != null) {
                sockets.forEach(s -> {
                    //send message
                    s.sendMessageAsync( asJson);
                });
            }
	}
   

    void onSocketMessage(TractionWebSocketEndpoint websocket, String message) throws IOException {
        relayClientMessage( websocket,  message);
    }
	//
	// Core (Traction-Level) OnMessage Routing
	//

	public void relayClientMessage( final TractionWebSocketEndpoint websocket, final String message ) {
		
		// The meter timer is closed by try-with-resources. Any Throwable, including one from
		// malformed JSON, is logged and swallowed, so a bad message never reaches the endpoint as
		// an exception.
		try ( Resource timer = Meter.websocketReceiveMessage.getTimer().start() ) {
		
			ClientMessageEvent clientMessageEvent = toEvent( websocket, message );
			
			// Pings only keep the connection alive; they are logged when HTTP debugging is on and
			// are never posted to the bus.
			if ( "ping".equals( clientMessageEvent.getName() ) ) {
				if (Debug.http.enabled()) {
					Debug.logInfo("[" + new Date() + "] Received ping event " );
				}
			} else {
				send(clientMessageEvent);
			}
		}
		catch ( Throwable e ) {
			Debug.logWarning(Debug.http, e, "Problem handling websocket message");
		}		
	}
}
