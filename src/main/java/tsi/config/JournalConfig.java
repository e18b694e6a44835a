package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

import core.traction.journal.JournalInitializer;
import core.traction.journal.admin.JournalInfo;

import java.util.Objects;

public abstract class JournalConfig<J extends JournalInfo<J>> extends ConfiguredElement {

  public static final String PROP_NAME_IMPORT_RECORDS_JAR_FILE_PATH = "import_records_jar_file_path";

  private J journalInfo;

  public JournalConfig(Configuration config) {
    super(config);
  }

  /**
   * Determines whether this Journal currently exists.
   * 
   * @return <code>false</code> if the implementation does not yet exist;
   *         <code>true</code> otherwise.
   */
  public abstract boolean exists();

  /**
   * Get the {@link JournalInfo} object associated with this
   * <code>JournalConfig</code> instance.
   * 
   * <p>
   * If no <code>JournalInfo</code> instance has been cached yet, a new one is
   * created for the requested mode; it is cached unless the requested mode is
   * <code>INSPECTION</code>. If a cached <code>JournalInfo</code> instance
   * exists and is compatible with the requested <code>mode</code>, that
   * instance is returned.
   * </p>
   * 
   * @param requestedMode
   *          the desired {@link JournalInfo.Mode}.
   * 
   * @return the {@link JournalInfo} instance for the requested mode.
   * 
   * @throws NullPointerException
   *           if <code>requestedMode</code> is <code>null</code>.
   * 
   * @throws IllegalArgumentException
   *           if the cached instance can not be used in the requested
   *           <code>mode</code>, or its current mode is unsupported.
   */
  public final J getJournalInfo(JournalInfo.Mode requestedMode) {
    // Protect against invocation with a null Mode.
    Objects.requireNonNull(requestedMode, "requested mode");

    if (this.journalInfo == null) {
      // A requested INSPECTION returns a new JournalInfo without caching it, so
      // that a later invocation with a requested USE / CREATION mode can create
      // a new JournalInfo that we'll then cache.
      if (requestedMode == JournalInfo.Mode.INSPECTION) {
        // INSPECTION on an empty cache is not cached, so a later USE or CREATION request can still
        // create and cache its own instance.
        return createJournalInfo(requestedMode);
      }
      // If the JournalInfo instance doesn't exist, then create one and cache it.
      else {
        return createAndCacheJournalInfo(requestedMode);
      }
    }
    // Otherwise, the JournalInfo instance exists.
    else {
      // Determine whether to return the instance or fail.
      switch (this.journalInfo.getMode()) {
      case USE:
        switch (requestedMode) {
        case USE:
        case INSPECTION:
          return this.journalInfo;

        // Once cached in USE mode the instance can never move to CREATION; a new JournalConfig
        // would be needed.
        case CREATION:
          throw new IllegalArgumentException("Can't switch from USE to CREATION mode.");
        }
      // Reached only if the inner USE switch matched nothing; every current requested mode returns
      // or throws first.
      case CREATION:
        switch (requestedMode) {
        case USE:
          throw new IllegalArgumentException("Can't switch from CREATION to USE mode.");

        case INSPECTION:
        case CREATION:
          return this.journalInfo;
        }
      // Also reached after the CREATION switch if a new requested mode is added, so unknown
      // combinations end as IllegalArgumentException.
      default:
        throw new IllegalArgumentException("Unrecognized or unsupported current journal mode " + this.journalInfo.getMode());
      }
    }
  }

  /**
   * Not synchronized; concurrent first requests may each create an instance and the last
   * assignment wins.
   */
  private final J createAndCacheJournalInfo(JournalInfo.Mode mode) {
    this.journalInfo = createJournalInfo(mode);
    return this.journalInfo;
  }

  public abstract JournalInitializer<J> getJournalInitializer();

  public abstract String getNewJournalFormatVersionIdentifier();

  protected abstract J createJournalInfo(JournalInfo.Mode mode);
  
  public abstract String getTypeAlias();
}
