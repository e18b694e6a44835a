package core.traction.journal.atom.data;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.record.ServerSettingsChangeRecord;

import java.io.IOException;

import tsi.admin.AdminRecord;
import tsi.admin.ServerPropertiesFile;

/**
 * The data the underlying configuration store holds about the local server.
*/
public final class LocalServerData extends ServerData
{
	/**
	 * @throws IOException if the server properties cannot be loaded.
	 */
	public static final LocalServerData createInstance() throws IOException
	{
		return new LocalServerData();
	}

	private final ServerPropertiesFile props = ServerPropertiesFile.createInstance(false);

	/**
	 * Cached because the display name is read often; it is refreshed only through applyChanges
	 * when "servername" changes.
	 */
	private volatile String displayName = getDisplayNameFromProperties();

	private LocalServerData() throws IOException
	{
		// The local server has an empty id and name and no uuid.
		super("", "", null);
	}

	@Override
	public final boolean isActive()
	{
		// The local server is always active.
		return true;
	}

	@Override
	public final boolean canWriteConfiguration()
	{
		return props.isWriteable();
	}

	@Override
	public final GetProperty getProperties()
	{
		return props.getProperties();
	}

	/**
	 * Saves any changes to the server properties and refreshes the display name if the server name changed.
	*/
	public final void applyChanges(ServerSettingsChangeRecord rec, AdminRecord adminRec) throws IOException
	{
		// The display name is refreshed only if something was actually saved and the change
		// touched "servername".
		boolean hadChanges = props.saveChanges(rec.settingsChanges);
		if (hadChanges && rec.settingsChanges.containsKey("servername"))
		{
			onChangeDisplayName();
		}
	}

	@Override
	public final String getDisplayName()
	{
		return displayName;
	}

	public final boolean tractionDotPropertiesExists()
	{
		return props.exists();
	}

	private final void onChangeDisplayName()
	{
		// Uses the superclass computation, bypassing the cached override, to pick up the new name.
		displayName = super.getDisplayName();
	}
}
