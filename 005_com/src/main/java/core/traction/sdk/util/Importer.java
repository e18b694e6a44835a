package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import tsi.config.ImporterFactory;

/**
 * The base class for configured elements that import data from an external source.
 */
public abstract class Importer
extends ConfiguredElement {

	/**
	 * Called before {@link #run(Context)} to prepare to import data into the server.
	 * @param context the current context
	 * @throws IOException if a network or file access fails
	 * @throws ConfigurationException if the importer configuration is not valid
	 */
	public abstract void setup(Context context)
	throws IOException, ConfigurationException;

	/**
	 * Called to import data into the server.
	 * @param context the current context
	 * @throws IOException if a network or file access fails
	 * @throws ConfigurationException if the importer configuration is not valid
	 */
	public abstract void run(Context context)
	throws IOException, ConfigurationException;

	/**
	 * Requests an import task for this importer.
	 * @param context the current context
	 * @throws AuthenticationException if the user is not authorized to request an import
	 * @throws MessageException if the request is not valid
	 */
	public final void request(Context context)
	throws AuthenticationException, MessageException {
		// This may throw IllegalStateException if an import for this importer name is already
		// tracked.
		ImportTaskManager.requestImportTask(context, this);
	}

	/**
	 * @return the setup lock associated with this importer
	 */
	public final Lock getSetupLock() {
		// The lock is looked up by name, so importers sharing a name share a lock.
		return ImporterFactory.getSetupLock(getName());
	}
}
