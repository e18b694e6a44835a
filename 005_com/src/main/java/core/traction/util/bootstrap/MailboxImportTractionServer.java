/*
 * Runs a special server variant with RECORD_IMPORT servlets that imports a mailbox once the web
 * connectors are bound. After the import, it hashes all user passwords only when no proj argument
 * was given. A hashing failure is logged as fatal and not rethrown, so the bind callback still
 * returns normally.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.WebServer;
import core.traction.server.background.MailThread;

public final class MailboxImportTractionServer extends AbstractSpecialTractionServer {

	/* (non-Javadoc)
	 * @see core.traction.util.bootstrap.AbstractSpecialTractionServer#getType()
	 */
	@Override
	public final TractionServerType getType() {
		return TractionServerType.IMPORT_MAILBOX;
	}

	/* (non-Javadoc)
	 * @see core.traction.util.bootstrap.AbstractSpecialTractionServer#getWebServerInitializationParameters()
	 */
	@Override protected WebServer.InitializationParameters getWebServerInitializationParameters() {
        return new WebServer.InitializationParameters() {
            
            @Override
            public final WebServer.ServletsMode getServletsMode() {
                return WebServer.ServletsMode.RECORD_IMPORT;
            }
    
            @Override
            public final void onBeforeBindWebServerConnectors() throws CannotInitializeException {
                // noop
            }
    
            @Override
            public final void onAfterBindWebServerConnectors() throws CannotInitializeException {
                // Runs synchronously inside the after-bind callback, unlike the threaded
                // records-import server.
                doMailboxImport();
            }
        };
    }

	private final void doMailboxImport() {
		ArgumentInterpreter arguments = Engine.startup.getArguments();

		MailThread.getInstance().importMailbox(arguments);

		// Passwords are hashed only when proj is null.
		if (arguments.proj == null) {
			Debug.log.println("[Bootstrap] Hashing passwords.");
			try {
				Engine.admin.getUserManager().hashAllPasswords();
			} catch (Exception e) {
				Debug.logFatal(e, "Unexpected error hashing passwords");
			}
		}
	}
}
