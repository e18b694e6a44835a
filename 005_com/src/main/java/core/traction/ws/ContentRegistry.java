package core.traction.ws;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.util.Registry;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.event.ClientMessageEvent;
import core.traction.event.WebSocketStatusChangeEvent;
import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;

/**
 * Keeps track of websockets and the content they are watching. Instances
 * register themselves with the server event bus.
 * 
 * @param <T> The type of content (e.g., boards) being registered for.
 * @param <R> The type of registration (e.g., BoardRequest and UserRequest).
 */
public abstract class ContentRegistry<T, R> {
    
    /**
     * Handles the results from registering and unregistering websockets for
     * watch requests.
     *
     * @param <T> The type of content (e.g., boards) being registered for.
     * @param <R> The type of registration (e.g., BoardRequest and UserRequest).
     */
    public interface Handler<T, R> {
        /**
         * changed holds the targets that differ between the old and new registration, as computed
         * by CollectionsUtil.unique; reg can be null when there is no source websocket.
         */
        void onRegister(TractionWebSocketEndpoint websocket, R request, List<T> changed);
        /**
         * changed is whatever the registry removed and may be null when the websocket is null.
         */
        void onUnregister(TractionWebSocketEndpoint websocket, List<T> changed);
    }
    
    /**
     * Maps websockets to the targets they are watching.
     */
    private final Registry<TractionWebSocketEndpoint, T> registry;
    
    /**
     * Keyed by websocket and kept in step with registry: both are set in register and both removed
     * in unregister. This map is not synchronized.
     */
    private final HashMap<TractionWebSocketEndpoint, R> registrations;
    
    private final String registerEventName;
    
    private Handler<T, R> handler;
    
    private final String registryName;
    
    
    /**
     * Creates a new instance of {@link ContentRegistry}.
     */
    public ContentRegistry(String registryName, String registerEventName) {
        // Required because every incoming message name is compared against it; registryName is
        // used only in log output.
        Objects.requireNonNull(registerEventName, "register event name");
        
        this.registryName = registryName;
        
        this.registry = new Registry<TractionWebSocketEndpoint, T>();
        this.registrations = new HashMap<TractionWebSocketEndpoint, R>();
        this.registerEventName = registerEventName;
        
        // Subscribes this instance to the server event bus while it is still being constructed, so
        // events can arrive before a subclass constructor finishes; with no handler set, events
        // only update state.
        ServerAdmin.events.register(this);
    }
    
    public void setHandler(Handler<T, R> handler) {
        this.handler = handler;
    }
    
    
    /**
     * Creates a new registration based on the information in the event. This
     * method is invoked by {@link #register(ClientMessageEvent, List)}.
     * 
     * @param event The inbound message from the client.
     * @return Returns the registration.
     */
    public abstract R createRegistration(ClientMessageEvent event);
    
    
    /**
     * Gets a list of targets from the event. This method is invoked by
     * {@link #register(ClientMessageEvent, List)}.
     * 
     * @param event The inbound message from the client.
     * @return Returns the targets.
     */
    public abstract List<T> getTargets(ClientMessageEvent event);
    
    private R register(ClientMessageEvent event, List<T> changed) {
        
        TractionWebSocketEndpoint websocket = event.getSourceWebSocket();
        if (websocket != null) {
            // Copied before the registry is overwritten, so the old targets survive for the diff.
            List<T> oldTargets = new ArrayList<T>(
                    this.registry.getValues(websocket));
            List<T> newTargets = this.getTargets(event);
            
            Debug.lists.println(
                    "[" + registryName + "] Registering for " + newTargets);
            
            R reg = this.createRegistration(event);
            
            // Replaces the websocket's previous targets entirely rather than adding to them.
            this.registry.set(websocket, newTargets);
            this.registrations.put(websocket, reg);
            
            CollectionsUtil.unique(oldTargets, newTargets, changed);
            
            return reg;
            
        } else {
            return null;
        }
    }

    private List<T> unregister(TractionWebSocketEndpoint websocket) {
        
        List<T> removed = null;
        if (websocket != null) {
            removed = this.registry.remove(websocket);
            this.registrations.remove(websocket);
        }
        
        return removed;
    }
    
    public R getRegistation(TractionWebSocketEndpoint key) {
        return this.registrations.get(key);
    }
    
    /**
     * Gets the targets associated with the websocket.
     * 
     * @param key The key whose values are to be returned.
     * @return Returns the list of values.
     */
    public List<T> getTargets(TractionWebSocketEndpoint key) {
        return this.registry.getValues(key);
    }
    
    /**
     * Gets a list of registrations for all websockets that are watching the 
     * given target.
     * 
     * @param value The target.
     * @return Returns a list of registrations (never null).
     */
    public List<R> getRegistrations(T value) {
        // An entry is null when a websocket is in the registry but has no registration.
        return this.registry.getKeys(value)
                .stream()
                .map(this.registrations::get)
                .collect(Collectors.toList());
    }

    /**
     * Gets a list of websockets that contain values for the given value.
     * 
     * @param value The value.
     * @return Returns a list of websockets (never null).
     */
    public List<TractionWebSocketEndpoint> getWebSockets(T value) {
        return new ArrayList<TractionWebSocketEndpoint>(
                this.registry.getKeys(value));
    }

    
    /**
     * Get a string of unique user IDs that are watching this target, sorted
     * by display name. The String will be formed such that "1,2,3,4,5".
     * 
     * @return Returns a joined string of user IDs.
     */
    public String getWatchers(T value) {
        // Several sockets of one user count once. Ids are joined in display-name order, case
        // ignored, for example "7,3".
        String userIds = this.registry.getKeys(value).stream()
            .map(TractionWebSocketEndpoint::getUser)
            // remove duplicates
            .distinct()
            .sorted((a, b)->String.CASE_INSENSITIVE_ORDER.compare(
                    a.getDisplayName(), b.getDisplayName()))
            .map(user -> String.valueOf(user.getId()))
            .collect(Collectors.joining(","));
        return userIds;
    }
    
    
    /**
     * Listens for {@link ClientMessageEvent}s and registers targets for the
     * websocket when the message carries the register event name.
     * 
     * @param event The inbound message from the client.
     */
    @Subscribe
    public final void onClientMessage(ClientMessageEvent event) {
        
        try {
            
            // The null check here is repeated inside register, so register always receives a
            // websocket.
            if ((event.getSourceWebSocket() != null)
                    && this.registerEventName.equals(event.getName())) {
                
                List<T> changed = new ArrayList<T>();
                R reg = this.register(event, changed);
                
                if (handler != null) {
                    handler.onRegister(event.getSourceWebSocket(), reg, changed);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Listens for websocket status changes and removes the registrations
     * when the websocket is closed.
     * 
     * @param event The inbound event.
     */
    @Subscribe
    public final void onWebSocketStatusChange(WebSocketStatusChangeEvent event) {
        // Only a close removes registrations; other status changes leave them in place.
        if (event.getStatus() == WebSocketStatusChangeEvent.Status.CLOSE) {
            TractionWebSocketEndpoint websocket = event.getWebSocket();
            
            List<T> changed = this.unregister(websocket);
            
            if (handler != null) {
                handler.onUnregister(websocket, changed);
            }
        }
    }
    
    
}
