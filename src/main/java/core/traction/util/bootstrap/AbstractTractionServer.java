/*
 * Provides the run-once entry point shared by the server types: run marks the instance used, binds
 * it to the Engine, loads the journal info and engine, then calls the subclass's runImpl. Any
 * exception along that path is handed to BootstrapUtil.handleFatalInitException and then rethrown
 * wrapped in a TractionRuntimeException.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProviderSet;

public abstract class AbstractTractionServer implements TractionServer {
    private final AtomicBoolean used = new AtomicBoolean(false);
    private final RunMode requestedMode;
    
    
    
    protected AbstractTractionServer(RunMode requestedMode) {
        this.requestedMode = requestedMode;
    }
    
    
    
    @Override
    public final RunMode getRequestedMode() {
        return requestedMode;
    }
    
    @Override
    public final void run() {
        try {
            consume();
            init();
            runImpl();
        }
        catch (Exception e) {
            BootstrapUtil.handleFatalInitException(e);
            throw new TractionRuntimeException("Fatal exception during server bootstrapping.", e);
        }
    }
    
    protected abstract void runImpl();
    
    
    
    private final void consume() {
        // getAndSet checks and marks in one atomic step, so even with concurrent calls only the
        // first gets through and later calls throw IllegalStateException.
        if (used.getAndSet(true)) {
            throw new IllegalStateException("This " + getClass().getName() + " can only be run once.");
        }
    }
    private final void init() {
        // Binding happens before loadJournalAndEngine, which then configures the Engine for this
        // journal.
        Engine.useServer(this);
        loadJournalAndEngine();
    }

    private final void loadJournalAndEngine() {
        //Throws a cannot initialize exception if there is
        //a problem
        JournalInfo<?> ji = ServerAdmin.getJournalInfo();
        // A failed load surfaces as a CannotInitializeException thrown by the shared handler.
        ji.load(BootstrapUtil.NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE);
        Debug.err.println("Starting Traction TeamPage: " + ji);
        
        ji.initEngineForThisJournal();
        
        Engine.admin.registerDataCacheStats();
        Engine.startup.initConfigurationManager();

        Engine.startup.printTractionCopyrightNotice();
        // Auth providers are set up from the journal info only after the engine and configuration
        // manager are initialized.
        AuthProviderSet.init(ServerAdmin.getJournalInfo());
        
        Engine.startup.applyUserDefaultTimeZone();
        
        ServerAdmin.setWebDAVStatus();
    }
}
