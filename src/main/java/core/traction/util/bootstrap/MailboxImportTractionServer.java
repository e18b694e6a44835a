/*
 * Runs the server to import mailboxes, reusing the record-import servlet mode. When the connectors
 * are bound, the import runs synchronously on the calling thread using the startup arguments.
 * After an import without a project argument, all user passwords are hashed. A hashing error is
 * logged as fatal and not rethrown, so the connector callback still returns normally.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.WebServer;
import core.traction.server.background.MailThread;

/**
 * In this mode the Traction server focuses on finishing a mailbox import.
 *
 */
public final class MailboxImportTractionServer extends AbstractSpecialTractionServer {

  public MailboxImportTractionServer(RunMode requestedMode) {
    super(requestedMode);
  }

  @Override
  public final TractionServerType getType() {
    return TractionServerType.IMPORT_MAILBOX;
  }

  @Override
  protected WebServer.InitializationParameters getWebServerInitializationParameters() {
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
        doMailboxImport();
      }

    };
  }

  private final void doMailboxImport() {
    final ArgumentInterpreter arguments = Engine.startup.getArguments();
    // The same argument object drives the import and the check below, so proj decides both the
    // import scope and whether hashing runs.
    MailThread.getInstance().importMailbox(arguments);

    /* Hash passwords if we imported all mailboxes */
    if (arguments.proj == null) {
      Debug.log.println("[Bootstrap] Hashing passwords.");
      try {
        Engine.admin.getUserManager().hashAllPasswords();
      }
      catch (Exception e) {
        Debug.logFatal(e, "Unexpected error hashing passwords");
      }
    }
  }

}
