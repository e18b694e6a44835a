/*
 * Declares server administration: an event manager, a check for writing server properties, and
 * listener setup.
 */
package core.traction.journal.admin;

import core.traction.journal.admin.event.ServerEventManager;

public interface ServerManager<D> {

	ServerEventManager<D> events();

	boolean canWriteServerProperties();

	void initStandardServerChangeListener(String[] serverProperties);

}
