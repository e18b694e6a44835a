package tsi.auth;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.NoJournalInfo;
import tsi.admin.ServerAdmin;
import tsi.auth.pluggable.PluggableAuth;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.AdminContext_;
import tsi.sdk.admin.ImportJournal;
import tsi.sdk.admin.NoJournalUserDirectory;
import tsi.util.ThreadLocalData_;

/**
 * Holds the single current {@link AuthProvider} instance. 
 * {@link AuthProviderSet#clearCaches()} should be called if the underlying
 * model has changed in such a way that the AuthProvider isn't valid any more.
 * 
 * @see com.bralatix.sdk.admin.UserDirectory
 * 
 */
public class AuthProviderSet {

  public static final int PLUGGABLE = 0;
  public static final int REALMS = 1;
  public static final int JOURNAL = 3;
  public static final int JOURNAL_VISITOR_AUTOLOGIN = 4;

  // The default provider to be used
  public static final int DEFAULT_PROVIDER = PLUGGABLE;

  //------------------------------------------------------------

  /**
   * True while the import journal user directory should be used instead of
   * the runtime one.
   */
  private static final AtomicBoolean useImportJournalDir = new AtomicBoolean( false );

  private static volatile AuthProvider current;

  //==================================================================

  /**
   * Toggles between the runtime user directory and the import journal user
   * directory, re-initializing the current provider if the mode changed.
   * @param set if true, use the import journal user directory, if false, use
   *          the regular one
   */
  public static final void toggleRebuildOrRecordsImportMode( boolean set )
      throws CannotInitializeException {
    // getAndSet reads the old mode and writes the new one atomically, so only a real change of
    // mode re-initializes the provider.
    boolean wasImport = useImportJournalDir.getAndSet( set );
    // Before the first init there is no provider to rebuild; init will read the flag when it runs.
    if ( current != null && wasImport != set ) {
      init( ServerAdmin.getJournalInfo() );
    }
  }

  /**
   * Replace the current provider with a newly created one.
   * <p>
   * This calls {@link #createPluggableAuthProvider(JournalInfo)} which returns a new
   * instance, and the new value is then used by {@link #getCurrentProvider()}.
   * 
   * @see #toggleRebuildOrRecordsImportMode(boolean)
   */
  public static synchronized void init( JournalInfo<?> journal )
      throws CannotInitializeException {
    // Synchronized so that concurrent re-initializations replace the provider one at a time;
    // readers see the newest value through the volatile field.
    current = createPluggableAuthProvider( journal );
  }

  /**
   * Re-initializes the current provider and resets the pluggable auth cache
   * of the current request, if there is one.
   * 
   * @return false if the provider could not be re-initialized
   */
  public static final boolean clearCaches() {
    try {
      init( ServerAdmin.getJournalInfo() );
    }
    catch ( RuntimeException e ) {
      Debug.logFatal( e, "Unable to re-initialize PluggableAuth instance" );
      return false;
    }

    // reset user dirs on the request
    TsiServletRequest req = ThreadLocalData_.getRequest();

    if ( req != null ) {
      // The request's cache may still hold directories of the old provider, so it is reset after
      // init.
      req.getPluggableAuthCache().reset();
    }
    return true;

  }

  public static final AuthProvider getCurrentProvider() {
    return current;
  }

  /**
   * Creates the provider for the journal.
   * 
   * @see ConfigurationManager#getUserDirectories()
   */
  private static final PluggableAuth createPluggableAuthProvider(
      JournalInfo<?> journal ) {
    try {
      // NoJournalInfo is checked first, so it wins even while import mode is on.
      if ( journal instanceof NoJournalInfo ) {
        // use empty directory
        return new PluggableAuth( getNoJournalUserDirectory() );
      }
      else if ( useImportJournalDir.get() ) {
        return new PluggableAuth( getImportJournalUserDirectory() );
      }
      return new PluggableAuth( ConfigurationManager.getUserDirectories()
          .getUserDirectoryForRuntime( journal ) );
    }
    catch ( Exception e ) {
      // Every failure, unchecked ones included, is wrapped so callers see a single
      // CannotInitializeException type.
      throw new CannotInitializeException( e );
    }
  }

  //========================================================================
  // Utility methods

  private static final UserDirectory getNoJournalUserDirectory() {
    UserDirectory noJournal = new NoJournalUserDirectory();
    initPlaceholder( noJournal );
    return noJournal;
  }

  private static final UserDirectory getImportJournalUserDirectory() {
    UserDirectory importJournal = new ImportJournal();
    initPlaceholder( importJournal );
    return importJournal;
  }

  /**
   * The order matters: configuration and instance properties are loaded before init receives the
   * admin context.
   */
  private static final void initPlaceholder( UserDirectory placeholder ) {
    // an empty configuration
    placeholder.setConfiguration( SimpleProperties.emptyConfiguration() );
    // empty instance properties
    placeholder.loadInstance( SimpleProperties.emptyGetProperty() );
    // a new admin context
    placeholder.init( new AdminContext_() );
  }

}
