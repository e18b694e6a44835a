/*
 * Fetches server data, either the default server or one by id, and applies a settings-change
 * record to an existing server atom; every method may throw IOException.
 */
package core.traction.journal.atom.data;

import core.traction.journal.record.ServerSettingsChangeRecord;

import java.io.IOException;

public interface ServerDataService<D extends ServerData, A> {
public D getServerData() throws IOException;
public D getServerData(String tpId) throws IOException;
public void changePropertiesForExistingServer(ServerSettingsChangeRecord info, A atom) throws IOException;
}
