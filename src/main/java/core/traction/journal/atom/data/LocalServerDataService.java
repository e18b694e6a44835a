package core.traction.journal.atom.data;

import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.ServerSettingsChangeRecord;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;

/**
 * A ServerPropertiesFile based implementation of basic data operations.
 */
public final class LocalServerDataService implements ServerDataService<LocalServerData, AdminRecord>
{
	private static final LocalServerDataService instance = new LocalServerDataService();

	public static final LocalServerDataService getInstance()
	{
		return instance;
	}

	/**
	 * Loaded lazily; volatile so a cleared or new value is seen by other threads. Two threads may
	 * both create an instance on first use, and the last one written wins.
	 */
	private volatile LocalServerData thisServerData;

	private LocalServerDataService()
	{
		// Singleton; use getInstance().
	}

	/**
	 * @return never null
	 */
	@Override
	public final LocalServerData getServerData() throws IOException
	{
		return getServerData(null);
	}

	/**
	 * If a uuid was provided but does not match this server, log a warning message
	 * @return never null
	 * @param uuid can be null or empty if you don't care about the server.
	 */
	@Override
	public final LocalServerData getServerData(String uuid) throws IOException
	{
		// Recreated after clearCache, so later calls see freshly loaded properties.
		LocalServerData data = thisServerData;
		if (data == null)
		{
			data = LocalServerData.createInstance();
			thisServerData = data;
		}

		// Any uuid in the request is ignored; the data of this server is returned
		if (isWrongUuid(uuid, data))
		{
			Debug.logWarning("TsiServerDataService does not support reading/writing properties for any server other than the local one.");
		}

		return data;
	}

	/**
	 * Clears the cached server data.
	 */
	public final void clearCache()
	{
		thisServerData = null;
	}

	/**
	 * @param rec the uuid must match the uuid of this server.
	 */
	@Override
	public final void changePropertiesForExistingServer(ServerSettingsChangeRecord rec, AdminRecord adminRec) throws IOException
	{
		// A mismatching uuid only logs a warning; the changes are still applied to the local
		// server.
		getServerData(rec.serverUuid).applyChanges(rec, adminRec);
	}

	/**
	 * This method checks if the uuid provided is consistent with the data this service holds. The typical reason to get a wrong uuid would be if you query
	 * for a server that is not this one. We don't read properties for other servers.
	 * @param uuid can be null or empty, in which case we consider it a "don't care" situation.
	 * @return true if the uuid is non-empty and inconsistent with the given server data.
	 */
	private final boolean isWrongUuid(String uuid, LocalServerData data)
	{
		if (StringUtils.isBlank(uuid))
		{
			return false;
		}
		// A null server uuid makes any given uuid acceptable.
		UUID thisUuid = data.getUuid();
		if (thisUuid != null && !uuid.equals(thisUuid.toString()))
		{
			return true;
		}
		return false;
	}
}
