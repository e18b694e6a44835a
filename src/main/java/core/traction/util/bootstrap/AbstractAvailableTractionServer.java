/*
 * Drives server startup up to the point where a service runs. runImpl calls beforeRunningService,
 * which sets up the database connection, license check, instance lock, security, caches and
 * journal in a fixed order, then hands off to the subclass's runService and finally
 * afterRunningService. Subclasses plug in through onSecurityReady, runService and
 * afterRunningService. The constructor registers a one-shot listener that sets serverStarted when
 * a ServerStartedEvent arrives, and isReadyToGenerateViews reports that flag. The exit monitor is
 * created during startup and held until a caller either starts it or discards it.
 */
package core.traction.util.bootstrap;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.GeneralCacheStatsDisplay;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.event.ServerStartedEvent;
import core.traction.journal.JournalInitializedEvent;
import core.traction.journal.content.token.JaxoParserAdapter;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.db.DbConnectionFactory;
import core.traction.sdk.view.FileViewMetadataManager;
import core.traction.util.shutdown.ExitMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.cache.CacheManager;
import tsi.config.ConfigurationManager;
import tsi.config.MimeTypeManager;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.module.TractionModuleServlet;
import tsi.sdk.props.LogoImageProperty;

public abstract class AbstractAvailableTractionServer extends AbstractTractionServer {
    /**
     * Set once by the ServerStartedEvent listener and read by isReadyToGenerateViews; atomic so a
     * value written by the listener is visible to any reading thread.
     */
    private final AtomicBoolean serverStarted = new AtomicBoolean(false);
    
    /**
     * Assigned in beforeRunningService and cleared by startExitMonitor or ignoreExitMonitor;
     * volatile so a thread calling either sees the value assigned during startup.
     */
    private volatile ExitMonitor exitMonitor;
    
    
    
    protected AbstractAvailableTractionServer(RunMode requestedMode) {
        super(requestedMode);
        // Registering in the constructor puts the listener in place before any startup step in
        // runImpl runs.
        Engine.events.register(serverStartedListener());
    }
    
    
    
    @Override
    protected final void runImpl() {
        // FirstStartupAfterRequestedRebuildException is a planned early stop that only logs a
        // note, while every other failure goes to handleFatalInitException; afterRunningService is
        // reached once either catch completes.
        try {
            beforeRunningService();
            runService();
        }
        catch (FirstStartupAfterRequestedRebuildException fssarre) {
            Debug.log.println("(Immediate shutdown on first startup following rebuild requested.)");
        }
        catch (Exception e) {
            BootstrapUtil.handleFatalInitException(e);
        }
        
        afterRunningService();
    }
    
    protected abstract void runService();
    
    protected abstract void afterRunningService();
    
    
    
    public final void startExitMonitor() {
        // The field is cleared after starting, so the monitor is handed off just once.
        exitMonitor.start();
        exitMonitor = null;
    }
    
    public final void ignoreExitMonitor() {
        exitMonitor = null;
    }
    
    
    private final void beforeRunningService() throws CannotInitializeException {
        DbList dbList = DbList.getInstance();
        // The connection factory is only initialized when a current database is configured.
        if (dbList.hasCurrent()) {
            DbConnectionFactory.initialize();
        }
        
        // Import runs switch the auth providers into rebuild-or-records-import mode before the
        // permissions manager is first fetched.
        if (getType().isImport()) AuthProviderSet.toggleRebuildOrRecordsImportMode(true);
        AuthProvider.getCurrentUserDirectory().getPermissionsManager();

        Engine.startup.printTractionVersionInfo();
        
        if (Engine.startup.getArguments().dev) {
            Debug.logImportantInfo("This server is running in development mode.");
        }
        
        Engine.startup.testLicense();
        Engine.startup.printRebuildWarningMessage();
        
        ArgumentInterpreter arguments = Engine.startup.getArguments();
        
        // Props from server.data, no defaults 
        
        GetProperty bootstrapProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        
        // Built from the command-line arguments and the server.data properties without defaults,
        // and kept until startExitMonitor or ignoreExitMonitor.
        exitMonitor = Engine.shutdown.getExitMonitor(arguments, bootstrapProps);
        
        // With ignorelockfile set the instance lock is skipped and a warning printed; otherwise a
        // failed lock throws CannotInitializeException through the shared handler.
        if (!arguments.ignorelockfile) {
            Engine.admin.getJournalManager().getLockManager().lockInstance(BootstrapUtil.NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE);
        }
        else {
            Engine.admin.getJournalManager().getLockManager().printIgnoreLockWarning();
        }
        
        Engine.startup.registerStandardAdminEventListeners();
        
        SecuritySetup securitySetup = Engine.startup.getSecuritySetup(arguments);
        securitySetup.doTestsAndImports();
        
        // Subclasses act here once security tests and imports are done and before the journal
        // loads; the web-based subclass creates its web server starter at this point.
        onSecurityReady(securitySetup);
    
        System.err.println();
        Debug.err.println("Initializing server...");
    
        Engine.startup.logJVMParams();
        MimeTypeManager.init();
        HardCodedDefaultProfilePictureData.init();
        
        LogoImageProperty.initFactoryDefault();
    
        AbstractJournalImpl.initMaxSmallResultSetUpperSizeBound();
        FileViewMetadataManager.initialize();

        // tell the cachemanager about our runtime cachesize
        CacheManager.updateRuntimeCacheSize();

        // The mere presence of a cachetest property in server.data turns module caching on,
        // whatever its value.
        if (bootstrapProps.hasProperty("cachetest")) TractionModuleServlet.setCacheOn();

        // This is where we start loading the journal data
        // Will throw a CannotInitializeException if there are problems.
        
        Engine.admin.getJournalManager().initialize(this, bootstrapProps);
        
        // A normal run requested with exitAfterRebuild stops right after journal initialization,
        // before events and migrations; runImpl treats the exception as a quiet exit.
        if (getType().isNormal()) {
            if (arguments.exitAfterRebuild) throw new FirstStartupAfterRequestedRebuildException();
        }
        
        onJournalInitialized();
        Engine.startup.doOtherServerAndJournalMigrations();
    
        // Reads server.data again; a missing defaultencoding passes null to setExternalEncoding.
        String enc = SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults(), "defaultencoding", null);
        Encoding.setExternalEncoding(enc);
        
        ServerAdmin.getJournalInfo().onAfterJournalInit();
    }
    
    protected abstract void onSecurityReady(SecuritySetup securitySetup);
    
    private final void onJournalInitialized() {
        JaxoParserAdapter.initProjects();
        // Without a current journal only the project parser setup runs: no JournalInitializedEvent
        // is posted and no journal-dependent query types or cache stats are set up.
        if (ServerAdmin.hasCurrentJournal()) {
            Engine.events.post(new JournalInitializedEvent());
            Engine.meta.initializeRapidSelector();
            ConfigurationManager.getIndexEntryTypes().initializeJournalDependentQueryTypes();
            installEntryDataCacheStats();
        }
    }
    
    
    
    @Override
    public final boolean isReadyToGenerateViews() {
        return serverStarted.get();
    }
    private final Object serverStartedListener() {
        return new Object() {
            @Subscribe
            public final void onServerStarted(ServerStartedEvent e) {
                serverStarted.set(true);
                // Unregisters itself after the first event, so the flag goes from false to true
                // once and is never reset.
                Engine.events.unregister(this);
            }
        };
    }
    
    private static final void installEntryDataCacheStats() {
        // Each cache clear that includes JMX_PROVIDERS registers the stats again; this listener is
        // never unregistered.
        Engine.events.register(new Object() {
            @Subscribe
            public final void onCachesClearedEvent(CachesClearedEvent e) {
                if (e.getTypes().contains(CacheType.JMX_PROVIDERS)) addEntryDataCacheStats();
            }
        });
        
        addEntryDataCacheStats();
    }
    private static final void addEntryDataCacheStats() {
        CacheStats stats = Engine.meta.getEntryDataCacheStats();
        // With no stats object nothing is registered with JMX.
        if (stats != null) {
            GeneralCacheStatsDisplay statsDisplay = new GeneralCacheStatsDisplay(stats, "meta", "entryDataCache", "Journal entry data cache");
            ConfigurationManager.getJmxRegistry().registerCustom("Cache", statsDisplay.getRegistrationName(), statsDisplay);
        }
    }
}
