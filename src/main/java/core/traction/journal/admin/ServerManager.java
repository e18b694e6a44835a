package core.traction.journal.admin;

import core.traction.journal.admin.event.ServerEventManager;

import java.util.Set;

/**
 * Server-level operations: whether server properties can be written, and listeners for changes to
 * them.
 */
public interface ServerManager<D> {

    /**
     * Whether server-level properties are writable.
     * 
     * @return if true, write changes to server.properties
     */
    boolean canWriteServerProperties();

    /**
     * Returns the event manager that reports changes to server properties.
     */
    ServerEventManager<D> events();

    /**
     * Adds standard event listeners for when server properties change
     * @param propertiesOfInterest
     */
    void initStandardServerChangeListener(Set<String> propertiesOfInterest);

}
