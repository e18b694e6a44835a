package core.traction.ws;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.util.Registry;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.event.ClientMessageEvent;
import core.traction.event.WebSocketStatusChangeEvent;
import core.traction.journal.atom.User_;
import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * common code for worker registries that expose targets by type and maintain web socket registrations to those targets. Maintains
 * a variety of mappings and provides support functions for cleaning up web sockets when clients close connections.
 */
public abstract class ContentRegistry<T, R> {

    /**
     * a handler whose job is to be notified when targets are registered and unregistered. this allows the caller to take
     * appropriate actions.
     */
    public interface Handler<T, R> {
        /**
         * called when a web socket has registered for a new list of targets. A complete list of
         * changed values (added and removed from this registry) are in changed.
         *
         * @param ws                 source of the event
         * @param reg the newly created registration for ws
         * @param changed targets whose registration status changed (either added to this registry or removed from it)
         */
        void onRegister(TractionWebSocketEndpoint ws, R reg, List<T> changed);

        /**
         * called when the ws web socket has been closed and its targets and registration have been removed from this registry. changed is a list of the targets that were removed
         *
         * @param ws source of the event (now closed)
         * @param changed targets that were removed from this registry (as a result of the close)
         */
        void onUnregister(TractionWebSocketEndpoint ws, List<T> changed);
    }

    /**
     * Registry to maintain the targets for any one web socket
     */
    private final Registry<TractionWebSocketEndpoint, T> registry = new Registry<TractionWebSocketEndpoint, T>();
    /**
     * Registrations for each web socket.
     */
    private final HashMap<TractionWebSocketEndpoint, R> registrations = new HashMap<TractionWebSocketEndpoint, R>();
    /**
     * optional handler to invoke on target additions and removals
     */
    private Handler<T, R> handler;
    /**
     * the name of the registration event that this registry relies upon.
     */
    private final String registerEventName;
    /**
     * name of this registry for debugging
     */
    private final String registryName;

    /**
     * create a new registration registry and add it to the global event bus.
     *
     * @param registryName the name of this registry, used for debugging
     * @param registerEventName the name of the event that starts the registration process.
     */
    public ContentRegistry(String registryName, String registerEventName) {
        // The name of the registration event is required because onClientMessage compares it with
        // equals on every message. registryName may be null, since it is only used in debug
        // output.
        super();

        Objects.requireNonNull(registerEventName, "register event name");
        this.registryName = registryName;
        this.registerEventName = registerEventName;

        // The registry subscribes itself to the global event bus during construction, before
        // subclass constructors have run, so events can arrive while subclass fields are still
        // unset.
        Engine.events.register(this);
    }


    /**
     * optional handler to invoke when targets from this registry are registered or unregistered
     *
     * @param handler the new handler
     */
    public void setHandler(Handler<T, R> handler) {
        this.handler = handler;
    }

    /**
     * create the appropriate targets for this ws and make sure that ws is registered
     *
     * @param event    the event that should trigger the registration
     * @param changed  receives the targets that were added or removed by this operation.
     * @return the newly created registration, or null if the event has no source web socket
     */
    private R register(ClientMessageEvent event, List<T> changed) {
        final TractionWebSocketEndpoint ws = event.getSourceWebSocket();

        if (ws != null) {
            // Copied before registry.set replaces the targets, so the old list can still be
            // compared with the new one afterwards.
            final List<T> oldTargets = new ArrayList<T>(this.registry.getValues(ws));
            final List<T> newTargets = getTargets(event);

            Debug.lists.println("[" + registryName + "] Registering for " + newTargets);

            // Created before the maps are updated; if createRegistration or getTargets throws, the
            // web socket keeps its previous targets and registration.
            R reg = createRegistration(event);

            // remember this registration and clients that want it
            this.registry.set(ws, newTargets);
            this.registrations.put(ws, reg);

            // compute which targets were added or removed from this
            // registration
            CollectionsUtil.unique(oldTargets, newTargets, changed);

            return reg;
        }

        return null;
    }

    /**
     * unregister this web socket. Returns the targets that it was removed from.
     *
     * @param ws the web socket to unregister.
     * @return the targets associated with this web socket (now removed), or null if ws is null
     */
    private List<T> unregister(TractionWebSocketEndpoint ws) {
        List<T> removed = null;
        if (ws != null) {
            // For a socket that never registered, this may return null, and the handler's
            // onUnregister then receives null as the changed list.
            removed = this.registry.remove(ws);
            this.registrations.remove(ws);
        }

        return removed;
    }

    /**
     * return the registration object associated with this web socket
     *
     * @param ws the web socket that refers to the desired registration.
     * @return the registration object associated with ws (or null if one hasn't been registered)
     */
    public R getRegistation(TractionWebSocketEndpoint ws) {
        return this.registrations.get(ws);
    }

    /**
     * return the list of targets associated with the specified websocket
     *
     * @param ws the web socket whose targets are being requested
     * @return the list of targets associated with the specified web socket
     */
    public List<T> getTargets(TractionWebSocketEndpoint ws) {
        return this.registry.getValues(ws);
    }

    /**
     * Return a list of all the currently active registrations for the specified target
     *
     * @param target the target for which registration objects are requested
     * @return a list of registration objects for any websocket that is currently registered for the specified target
     */
    public List<R> getRegistrations(T target) {
        // Entries are looked up through registrations, so every key in registry is expected to
        // have a registration; a socket without one would yield null here.
        return this.registry.getKeys(target).stream()
                .map(this.registrations::get)
                .collect(Collectors.toList());
    }

    /**
     * get a list of clients registered for the specified target
     *
     * @param target the target whose web sockets are requested
     * @return a new list of the web sockets registered for the specified target
     */
    public List<TractionWebSocketEndpoint> getWebSockets(T target) {
        return new ArrayList<TractionWebSocketEndpoint>(registry.getKeys(target));
    }

    /**
     * return a list of the id's of all watchers associated with the given target in a single string separated by commas,
     * ordered by display name.
     *
     * @param target the target whose watchers are requested
     * @return a string of all of the ids, separated by commas
     */
    public String getWatchers(T target) {
        // Sockets are deduplicated by user, then sorted by display name ignoring case, so a user
        // with several open sockets appears once. Example: users 7 "bob" and 3 "Alice" give "3,7".
        return this.registry.getKeys(target).stream()
                .map(TractionWebSocketEndpoint::getUser)
                .distinct()
                .sorted((u1, u2) -> String.CASE_INSENSITIVE_ORDER.compare(u1.getDisplayName(), u2.getDisplayName()))
                .map(User_::getId)
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }


    /**
     * register for the new set of targets for the web socket that sent this message.
     *
     * @param event the event that started this registration
     */
    @Subscribe
    public final void onClientMessage(ClientMessageEvent event) {
        try {
            // Messages without a source socket or with a different event name are ignored. Any
            // exception, including one thrown by the handler, is printed and swallowed so the
            // event bus keeps delivering.
            if (event.getSourceWebSocket() != null &&
                    this.registerEventName.equals(event.getName())) {
                // register the web socket
                List<T> changed = new ArrayList<T>();
                R reg = register(event, changed);

                // finally, notify the handler, if necessary
                if (this.handler != null) {
                    this.handler.onRegister(event.getSourceWebSocket(), reg, changed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * called when a web socket has closed. Remove the web socket and notify the handler if necessary
     *
     * @param event a web socket has changed state
     */
    @Subscribe
    public final void onWebSocketStatusChange(WebSocketStatusChangeEvent event) {
        // Only CLOSE triggers cleanup; any other status change leaves registrations untouched. The
        // handler is notified even if the socket had nothing registered.
        if (event.getStatus() == WebSocketStatusChangeEvent.Status.CLOSE) {
            // make sure to find its associated targets and remove them
            TractionWebSocketEndpoint ws = event.getWebSocket();

            List<T> changed = unregister(ws);

            // and finally notify the handler, if necessary
            if (this.handler != null) {
                this.handler.onUnregister(ws, changed);
            }

        }
    }

    /**
     * create and return a registration object that will be associated with this target. It's the responsibility of this method to take any actions
     * necessary to ensure that whenever targets are returned from {@link ContentRegistry#getTargets(ClientMessageEvent)} that this returned
     * registration is associated with it.
     */
    public abstract R createRegistration(ClientMessageEvent event);

    /**
     * return the targets for which the associated web socket should be registered.
     *
     * @param event the message that is requesting this registration
     * @return the list of targets for the web socket that sent the message
     */
    public abstract List<T> getTargets(ClientMessageEvent event);


}
