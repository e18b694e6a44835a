package core.traction.journal.admin.event;

import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An abstract base implementation of AdminEventManager that contains specific implementations
 * to support notifying a subset of the listeners based on the property name of the change
 * event. All listeners receive notifications about a change whose event has a <code>null</code>
 * property name.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <S> the type of atom this manager works with
 * @param <L> the type of atom-specific admin change listener
 */
public abstract class AbstractAdminEventManager<D, S, L extends PropertyChangeListener<D, S>>
        implements AdminEventManager<D, S> {
    /**
     * Every listener added through addChangeListener, whatever property names it gave; used for
     * typed notifications and for the null-name flush.
     */
    private final Set<L> changeListeners;
    /**
     * Exact property names, plus the literal key "*", which matches every name.
     */
    private final Map<String, Set<PropertyChangeListener<D, S>>> name2listeners;
    /**
     * Keys are names with the trailing "*" removed, so "user_*" is stored as "user_" and matches
     * "user_email".
     */
    private final Map<String, Set<PropertyChangeListener<D, S>>> prefix2listeners;

    /**
     * Construct a new property manager.
     */
    public AbstractAdminEventManager() {
        // Concurrent collections let listeners be added while other threads are notifying without
        // a ConcurrentModificationException.
        this.changeListeners = new CopyOnWriteArraySet<>();
        this.name2listeners = new ConcurrentHashMap<>();
        this.prefix2listeners = new ConcurrentHashMap<>();
    }

    @Override
    public final void addPropertyChangeListener(String name, PropertyChangeListener<D, S> listener) {
        // Throws NullPointerException on a null name, since a null name means "flush to all"
        // during notification.
        getListenersSetForAdd(name).add(listener);
    }

    @Override
    public final boolean hasPropertyChangeListener(String propertyName) {
        // no property name: is any listener installed at all
        if (propertyName == null) {
            // Listeners registered only through addChangeListener with null names still count
            // here, because a null-name change reaches them.
            if (CollectionsUtil.isNullOrEmpty(changeListeners) &&
                    name2listeners.isEmpty() &&
                    prefix2listeners.isEmpty()) {
                return false;
            }
            return true;
        }

        // match all listeners
        if (!CollectionsUtil.isNullOrEmpty(name2listeners.get("*"))) {
            return true;
        }

        // match given property listeners
        if (!CollectionsUtil.isNullOrEmpty(name2listeners.get(propertyName))) {
            return true;
        }

        // match any prefix listeners
        for (Map.Entry<String, Set<PropertyChangeListener<D, S>>> e : prefix2listeners.entrySet()) {
            // Any prefix match is enough; "user_email" matches the prefix key "user_".
            if (propertyName.startsWith(e.getKey())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void notifyPropertyChange(S source, PropertyChangeEvent<D> event) {
        // guard
        if (Engine.journal.isInPrincipalMigration() &&
                skipPropertyChangeNotificationDuringPrincipalMigration(source, event)) {
            // all done here
            return;
        }

        // loop through all appropriate listeners and notify them of the change
        for (PropertyChangeListener<D, S> l : getListenersSetForNotify(event.getName())) {
            // A listener registered under several matching names is still called once, because the
            // notify set removes duplicates.
            l.propertyChanged(source, event);
        }
    }

    /**
     * Useful for specific managers to indicate that property changes for certain fields may be
     * skipped or not while the journal is in principal migration.
     *
     * @param source the admin atom being changed
     * @param event the low-level property change event
     * @return if true, skip notifying listeners for the property change
     */
    protected boolean skipPropertyChangeNotificationDuringPrincipalMigration(S source, PropertyChangeEvent<D> event) {
        // by default, do not skip any property changes
        return false;
    }

    /**
     * Centralized method for managers to add change listeners.
     *
     * @param propertyNames the set of property names to track
     * @param listener the listener
     */
    protected final void addChangeListener(Set<String> propertyNames, L listener) {
        // Added to changeListeners even when propertyNames is null, so the listener still receives
        // typed events and null-name flushes.
        changeListeners.add(listener);
        if (propertyNames != null) {
            for (String name : propertyNames) {
                addPropertyChangeListener(name, listener);
            }
        }
    }

    /**
     * Retrieve a set of all change listeners for this manager.
     *
     * @return an unmodifiable set of all change listeners for the admin layer
     */
    protected final Iterable<L> getChangeListeners() {
        // A read-only view over the copy-on-write set, so callers can iterate safely while
        // listeners are being added.
        return Collections.unmodifiableSet(changeListeners);
    }

    private final Collection<PropertyChangeListener<D, S>> getListenersSetForAdd(String propertyName) {
        Objects.requireNonNull(propertyName, "property name");

        // check for prefix
        final String useKey;
        final Map<String, Set<PropertyChangeListener<D, S>>> useMap;
        // A lone "*" fails the length check and goes to the name map, where it stands for all
        // properties rather than an empty prefix.
        if ((propertyName.endsWith("*")) && (propertyName.length() > 1)) {
            // get the prefix to use in the key
            useKey = propertyName.substring(0, propertyName.length() - 1);

            // save into the prefix map
            useMap = prefix2listeners;
        } else {
            useKey = propertyName;

            // save into the name map
            useMap = name2listeners;
        }

        // create or get the property listener set and save into the map
        return useMap.computeIfAbsent(useKey, k -> new CopyOnWriteArraySet<>());
    }

    /**
     * Retrieve the set of listeners that should be notified for a given property. Will
     * include listeners specifically for the property name along with any that match by name
     * prefix, and any that have subscribed for all properties (by using the "*" property name).
     *
     * @param propertyName the property name to look for
     * @return a unique set of listeners that should get notifications for the property name
     */
    private final Iterable<PropertyChangeListener<D, S>> getListenersSetForNotify(String propertyName) {
        // flush ALL listeners if we don't have a property name
        if (propertyName == null) {
            // A null name reaches every listener, including those registered without any property
            // names.
            return getAllListenersForFlush();
        }

        // gather list
        Set<PropertyChangeListener<D, S>> ret = new LinkedHashSet<>();

        // explicit all listeners
        CollectionsUtil.copy(name2listeners.get("*"), ret);

        // explicit property listeners
        CollectionsUtil.copy(name2listeners.get(propertyName), ret);

        // check for prefix matching
        for (Map.Entry<String, Set<PropertyChangeListener<D, S>>> e : prefix2listeners.entrySet()) {
            // Every matching prefix adds its listeners; the LinkedHashSet keeps each listener once
            // and in first-seen order.
            if (propertyName.startsWith(e.getKey())) {
                ret.addAll(e.getValue());
            }
        }

        // all done
        return ret;
    }

    /**
     * Retrieve the entire set of listeners for this specific admin manager.
     *
     * @return a set of all listeners for the admin layer
     */
    private final Iterable<PropertyChangeListener<D, S>> getAllListenersForFlush() {
        // use a linked set for consistent, insertion-based ordering during iteration
        Set<PropertyChangeListener<D, S>> all = new LinkedHashSet<>(changeListeners);

        for(Set<PropertyChangeListener<D, S>> set : name2listeners.values()) {
            all.addAll(set);
        }
        for(Set<PropertyChangeListener<D, S>> set : prefix2listeners.values()) {
            all.addAll(set);
        }

        return all;
    }
}
