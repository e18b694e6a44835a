/*
 * Runs a special server variant with RECORD_IMPORT servlets that finishes a records import once
 * the web connectors are bound. The after-bind callback starts a background thread, which notifies
 * the journal manager that the web service is ready and logs any failure. In a finally block it
 * then clears the finishrecordimport flag and calls shutdown with code 3, so both happen whether
 * or not the import succeeded.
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
 * Traction Server for finishing the process of importing records, then
 * restarting the server.
 *
 */
public final class FinishRecordsImportTractionServer extends AbstractSpecialTractionServer
{ 

    public FinishRecordsImportTractionServer()
    {
    }

	/* (non-Javadoc)
	 * @see core.traction.util.bootstrap.AbstractSpecialTractionServer#getType()
	 */
	@Override
	public final TractionServerType getType() {
		return TractionServerType.IMPORT_RECORDS;
	}

	/* (non-Javadoc)
	 * @see core.traction.util.bootstrap.AbstractSpecialTractionServer#getWebServerInitializationParameters()
	 */
	@Override protected final WebServer.InitializationParameters getWebServerInitializationParameters() {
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
                // Runs after binding because the import step notifies the journal manager that the
                // web service is ready.
                finishRecordsImport();
            }

        };
    }

	public final void finishRecordsImport()
	{
	    // Runs on its own thread so the bind callback returns without waiting for the import.
	    Thread importThread = new Thread(getFinishRecordsImportRunnable(), "finish-records-import");
	    importThread.start();
	}
	
	/**
	 * Creates the Runnable that finishes the records import and then shuts
	 * the server down.
	 */
	private final Runnable getFinishRecordsImportRunnable()
	{
		return new Runnable()
		{
			public final void run()
			{
				finishRecordsImportAndShutDown();
			}
		};
	}

    private final void finishRecordsImportAndShutDown() {

        try {
            Debug.log.println("Starting record import thread.");
            // The notification ends the import; a success is only logged if this call returns
            // normally.
            Engine.admin.getJournalManager().notifyWebServiceReady();

            Debug.err.println("Record import complete. Now restarting server."); 
        }
        catch (Exception e)
        {
            Debug.logFatal(e, "Error finishing import from records:");
        }
        finally
        {
            // Done before shutdown so that a restart does not begin another record import.
            clearFinishRecordImportProperty();
            Engine.shutdown.shutdown(3);
        }
    }
    
    /**
     * Clears the saved property so that if the server is restarted then
     * it does not start again with an unwanted record import.
     */
    private final void clearFinishRecordImportProperty()
    {
    	PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(Engine.atoms.getSuperUser()));
		SimpleProperties.saveBoolean(serverProps, "finishrecordimport", false);
		int result = serverProps.commitChanges(AdminRecord_.createInstance());
		// Only a commit result of 1 is logged as a failure; the shutdown goes ahead either way.
		if (result==1)
			Debug.logWarning("Unable to clear finishrecordimport=true property from Traction.properties");
    }
}
