/*
 * Runs the server in a mode that completes a pending record import and then stops. The web server
 * uses the record-import servlets. Once the connectors are bound, a background thread calls
 * notifyWebServiceReady on the journal manager and treats its return as the import being complete.
 * Whether that call succeeds or throws, the thread then clears the finishrecordimport property and
 * shuts the engine down with code 3.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.OtherUserContext;
import core.traction.server.WebServer;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;

/**
 * In this mode the Traction server focuses on finishing a records import.
 *
 */
public final class FinishRecordsImportTractionServer extends AbstractSpecialTractionServer  {

  public FinishRecordsImportTractionServer(RunMode requestedMode) {
    super(requestedMode);
  }

  @Override
  public final TractionServerType getType() {
    return TractionServerType.IMPORT_RECORDS;
  }

  @Override
  protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
    return new WebServer.InitializationParameters() {

      @Override
      public final WebServer.ServletsMode getServletsMode() {
        return WebServer.ServletsMode.RECORD_IMPORT;
      }

      @Override
      public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {
        // do nothing intentionally
      }

      @Override
      public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
        // The work runs on its own thread, so this callback returns as soon as the thread is
        // started.
        finishRecordsImport();
      }

    };
  }

  /**
   * Start a background thread to finish the records import.
   */
  public final void finishRecordsImport() {
    Thread importThread = new Thread(getFinishRecordsImportRunnable(), "finish-records-import");
    importThread.start();
  }

  private final Runnable getFinishRecordsImportRunnable() {
    return new Runnable() {
      @Override
      public final void run() {
        finishRecordsImportAndShutDown();
      }
    };
  }

  /**
   * Called in a background thread, this finishes the records import and shuts down the server.
   */
  private final void finishRecordsImportAndShutDown() {
    try {
      Debug.log.println("Starting record import thread.");

      Engine.admin.getJournalManager().notifyWebServiceReady();
      Debug.err.println("Record import complete. Now restarting server.");
    } catch (final Exception e) {
      Debug.logFatal(e, "Error finishing import from records:");
    } finally {
      // Runs on success and on failure alike, so the property is cleared and shutdown happens even
      // after a fatal import error.
      clearFinishRecordImportProperty();
      Engine.shutdown.shutdown(3);
    }
  }

  private final void clearFinishRecordImportProperty() {
    PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forSuper());
    SimpleProperties.saveBoolean(serverProps, "finishrecordimport", false);
    // A commit result of 1 is treated as failure and only logged; shutdown still proceeds.
    int result = serverProps.commitChanges(AdminRecord_.createInstance());
    if (result == 1) {
      Debug.logWarning("Unable to clear finishrecordimport=true property from Traction.properties");
    }
  }

}
