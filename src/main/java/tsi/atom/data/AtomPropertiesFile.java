/*
 * Wraps a ConcurrentPropertiesFile so that subclasses supply only a meter, a save timer, a file
 * comment and a log label. Loading is timed by the static helper. Saves are timed, logged with the
 * target and property count, and rethrown on failure. Equality and hashing go through the wrapped
 * file alone.
 */
package tsi.atom.data;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;

/**
 * Abstract implementation for dealing with properties files in the atom data
 * layer.  This can store global settings and user settings, and it can
 * temporarily cache the values to speed up frequent lookups.
 */
public abstract class AtomPropertiesFile {

	protected static ConcurrentPropertiesFile loadProperties(
			File propsFile, ConcurrentPropertiesFile.EncodingStyle encoding, boolean useCache,
			BinaryOperator<String> transformer, Timer timer)
					throws IOException {
		// try-with-resources closes the running timer even when createInstance throws.
		try (Resource runningTimer = timer.start()) {
			return ConcurrentPropertiesFile.createInstance(propsFile, encoding, useCache, transformer);
		}
	}

	private final ConcurrentPropertiesFile props;

	protected AtomPropertiesFile(ConcurrentPropertiesFile props) {
		this.props = props;
	}

	public final boolean exists() {
		return props.exists();
	}

	public final GetProperty getProperties() {
		return props.getProperties();
	}

	public final boolean saveChanges(Map<String, String> changes)
			throws IOException {
		// A null or empty map returns false before the timer starts or the file is touched.
		if(CollectionsUtil.isNullOrEmpty(changes)) {
			return false;
		}
		try {
			try (Resource runningTimer = getTimerForSaveChanges().start()) {
				// Returns whether anything was written. The subclass comment is passed along with
				// the changes.
				boolean wroteChanges = props.applyPropertyChanges(changes, getPropertiesFileComment());

				if(wroteChanges) {
					Debug.log.println("Successfully updated " + getLogDescription() + " " + props.getTarget() + " (" + props.getPropertyCount() + " properties).");
				} else {
					Debug.log.println("No changes made to " + getLogDescription() + " " + props.getTarget() + " (" + props.getPropertyCount() + " properties).");
				}

				return wroteChanges;
			}
		} catch(Exception e) {
			logFailedToSaveWarning(e);
			throw e;
		}
	}

	private final void logFailedToSaveWarning(Throwable e) {
		Debug.logWarning(e, "Failed to update " + getLogDescription() + " " + props.getTarget() + "  (" + props.getPropertyCount() + " properties).");
	}

	@Override
	public String toString() {
		return targetToString();
	}

	@Override
	public final boolean equals(Object other) {
		// Two wrappers are equal when their wrapped files are equal, whatever their subclass.
		// hashCode hashes the same field, so the two stay consistent.
		if(!(other instanceof AtomPropertiesFile)) {
			return false;
		} else {
			return props.equals(((AtomPropertiesFile)other).props);
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(props);
	}

	public final void refresh() throws IOException
	{ props.reload(); }

	protected final String targetToString() {
		return props.getTarget().toString();
	}

	public final boolean isWriteable() {
		return props.canWrite();
	}

	public final boolean isSameFile(AtomPropertiesFile otherFile) {
		if(otherFile == null) {
			return false;
		} else {
			return props.equals(otherFile.props);
		}
	}

	/**
	 * Unlike refresh, this records the reload in the subclass meter. The finally block ends the
	 * meter even if reload throws.
	 */
	protected final void reload() throws IOException {
		Meter meter = getMeterForLoad();
		long meterStartTime = meter.start();
		try {
			props.reload();
		} finally {
			meter.end(meterStartTime);
		}
	}

	// Implemented by subclass...
	protected abstract Meter getMeterForLoad();

	protected abstract Timer getTimerForSaveChanges();

	protected abstract String getPropertiesFileComment();

	protected abstract String getLogDescription();

}
