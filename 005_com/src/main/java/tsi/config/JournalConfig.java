package tsi.config;

import com.bralatix.sdk.ConfiguredElement;

import core.traction.journal.JournalInitializer;
import core.traction.journal.admin.JournalInfo;

import java.util.Objects;

/**
 * Base class for configuration of a Journal instance.
 *
 * @param <J> The type of journal info object returned by this configuration.
 */
public abstract class JournalConfig<J extends JournalInfo<J>> extends ConfiguredElement
{
	private J journalInfo;
	
	/**
	 * Configuration property alias for the journal record import plug-in jar 
	 * file path.
	 */
	public static final String PROP_NAME_IMPORT_RECORDS_JAR_FILE_PATH = "import_records_jar_file_path";
	
	/**
	 * Determines if the journal this configuration represents exists.
	 */
	public abstract boolean exists();

	/**
	 * Gets journal info about the journal this configuration represents in the supplied mode.
	 * Inspection info is not cached when no journal info exists yet.
	 *
	 * @param requestedMode The mode of journal info to return.
	 * @return A journal info object in the supplied mode.
	 * @throws IllegalArgumentException If there is an internal error when attempting to switch modes.
	 */
	public final J getJournalInfo(final JournalInfo.Mode requestedMode)
	{
		Objects.requireNonNull(requestedMode, "requested mode");
		// With nothing cached, an INSPECTION request builds a throwaway info, while CREATION or
		// USE builds one and caches it as the fixed mode.
		if (journalInfo == null)
		{
			if (requestedMode == JournalInfo.Mode.INSPECTION){
				return createJournalInfo(requestedMode);
			}
			return createAndCacheJournalInfo(requestedMode);
		}
		else
		{
			// Once cached, the mode cannot move between CREATION and USE; INSPECTION always gets
			// the cached info back.
			final JournalInfo.Mode mode = journalInfo.getMode();
			switch (mode)
			{
				case CREATION:
					switch (requestedMode)
					{
						case CREATION:
						case INSPECTION:
							return journalInfo;
						case USE:
							throw new IllegalArgumentException("Can't switch from CREATION to USE mode.");
						default:
							throw new IllegalArgumentException("Unrecognized or unsupported requested journal mode " + requestedMode + ".");
					}
				case USE:
					switch (requestedMode)
					{
						case USE:
						case INSPECTION:
							return journalInfo;
						case CREATION:
							throw new IllegalArgumentException("Can't switch from USE to CREATION mode.");
						default:
							throw new IllegalArgumentException("Unrecognized or unsupported requested journal mode " + requestedMode + ".");
					}
				default:
					throw new IllegalArgumentException("Unrecognized or unsupported current journal mode " + journalInfo.getMode());
			}
		}		
	}
	
	/**
	 * Gets the journal initializer for initializing the journal this 
	 * configuration represents.
	 * 
	 * @return The initializer.
	 */
	public abstract JournalInitializer<J> getJournalInitializer();
	
	/**
	 * Gets the journal format version identifier of a newly initialized
	 * journal with this configuration.
	 * 
	 * @return The identifier.
	 */
	public abstract String getNewJournalFormatVersionIdentifier();
	
	/**
	 * Creates (NOT GET) a journal info for the journal referenced by this configuration.
	 *
	 * @param mode The mode of journal info to create.
	 * @return The journal info.
	 */
	protected abstract J createJournalInfo(final JournalInfo.Mode mode);

	/**
	 * Creates and returns (and caches) journal info about the journal referenced by this configuration.
	 *
	 * @param requestedMode The mode of journal info to create.
	 * @return The created and cached journal info.
	 */
	private final J createAndCacheJournalInfo(final JournalInfo.Mode requestedMode)
	{
		// This overwrites any earlier cache, so it is only called while journalInfo is still null.
		journalInfo = createJournalInfo(requestedMode);
		return journalInfo;
	}
	
	/**
	 * Gets a unique alias for the journal type implemented/instantiated
	 * under this configuration. This value should be in lower case.
	 * 
	 * @return The alias. The returned string may be null or empty if a journal
	 * type alias is not supported.
	 */
	public abstract String getTypeAlias();

}
