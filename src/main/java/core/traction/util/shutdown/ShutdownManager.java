package core.traction.util.shutdown;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.sdk.OtherUserContext;
import core.traction.server.WebServer;
import core.traction.util.bootstrap.ArgumentInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;

public final class ShutdownManager {
   public interface Exit
   {
      void exit( int useCode );
   }
   
   private static final Exit DEFAULT_EXIT
      = new Exit()
      {
         @Override
         public void exit( int useCode )
         {
            System.exit(useCode);
         }
      };
   
   public static final int EXIT_CODE_UNKNOWN = 6;

   public static final int EXIT_CODE_MIGRATE_TO_WEBDAV = 5;

   /**
    * Exit code which indicates a restart with a rebuild.
    */
   public static final int EXIT_CODE_RESTART_REBUILD = 4;

   /**
    * Exit code which indicates a normal restart.
    */
   public static final int EXIT_CODE_RESTART = 3;

   public static final int EXIT_CODE_SHUTDOWN = 2;

   public static final int EXIT_CODE_ERROR = -1;
   
   /**
    * An enumeration of phases during which the ShutdownManager
    * may take particular actions or reject actions according to
    * the phase.
    * <p>
    * This is not intended to be an comprehensive state -- only
    * states relevant to specific cases where other system
    * components should treat shutdown differently.
    */
   private static enum Phase
   {
      /**
       * Normal operation.
       */
      RUNNING( false, false, false ),
      
      /**
       * The system was running from a command window,
       * and will wait for the user to press enter to terminate.
       */
      EXIT_AFTER_KEYPRESS_WAITING( false, false, true ),
      
      /**
       * The system was running from a command window,
       * the user has pressed enter, and the main server
       * thread will exit.
       * 
       * @see Phase#EXIT_AFTER_KEYPRESS_FINISHING
       */
      EXIT_AFTER_KEYPRESS_MAIN_WILL_EXIT( false, false, true ),
      
      /**
       * The system was running from a command window,
       * the user has pressed enter, and the exit after
       * the keypress is finishing.
       */
      EXIT_AFTER_KEYPRESS_FINISHING( false, false, true ),
      
      /**
       * A normal shutdown (non-forced) was requested.
       * But it may evolve into a forced shutdown.
       */
      NORMAL_SHUTDOWN_REQUESTED( false, false, true ),

      /**
       * A normal shutdown (non-forced) due to losing
       * the Wrapper service.
       */
      AUTOMATIC_SHUTDOWN_FOR_UNAVAILABLE_WRAPPER_SERVICE( false, false, true ),
      
      /**
       * A normal shutdown (non-forced) waiting for
       * services to reach a safe stopping point,
       * which occurred.
       */
      SAFE_SHUTDOWN_OPPPORTUNITY( true, false, true ),
      
      /**
       * A normal shutdown (non-forced) has asked
       * the web server to stop.
       */
      SHUTTING_DOWN_WEB_SERVER_SAFE( true, false, true ),

      /**
       * A normal shutdown is now in the process of
       * exiting the JVM.
       */
      EXIT_SAFE(true, false, true ),
      
      /**
       * A normal (non-forced) shutdown has completed,
       * and the JVM will terminate at any moment.
       */
      NORMAL_SHUTDOWN_COMPLETE( false, false, true ),

      /**
       * A forced shutdown was requested.
       */
      FORCED_SHUTDOWN_REQUESTED( false, true, true ),

      /**
       * A forced shutdown is retrying the exit after
       * the shutdown appeared to stall.
       */
      FORCED_SHUTDOWN_RETRY( false, true, true ),

      /**
       * A forced shutdown has asked the web server
       * to stop.
       */
      SHUTTING_DOWN_WEB_SERVER_FORCED( false, true, true ),
      
      /**
       * A forced shutdown is now in the process of
       * exiting the JVM.
       */
      EXIT_FORCED( false, true, true ),

      /**
       * A (forced) shutdown has complete, and the
       * JVM will terminate at any moment.
       */
      FORCED_SHUTDOWN_COMPLETE( false, true, true );
      
      private final boolean safeToShutDown;
      private final boolean forced;
      private final boolean inShutdown;
      
      private Phase( boolean safeToShutDown, boolean forced, boolean inShutdown )
      {
         this.safeToShutDown = safeToShutDown;
         this.forced = forced;
         this.inShutdown = inShutdown;
      }
      
      public final boolean isSafeToShutDown()
      {
         return safeToShutDown;
      }
      
      public final boolean isInShutdown()
      {
         return inShutdown;
      }
      
      public final boolean isForced()
      {
         return forced;
      }
   }

   private static final class Options
   {
      /**
       * This indicates to the shutdown manager that the
       * main thread is listening for exit events. If this
       * flag is not set, the exit is performed directly instead.
       */
      public volatile boolean mainListeningForExit = false;
      
      public volatile boolean requireExitKeypress = false;
   }
   
   private static final PrintWriter getErrorWriter()
   {
      if ( Debug.err != null )
      {
         return Debug.err;
      }
      else
      {
         // This creates a new PrintWriter on each call.
         return new PrintWriter(System.err, true);
      }
   }
   
   private static final ShutdownManager instance =
      createInstance( ShutdownManager::getErrorWriter );
   
   public static final ShutdownManager getInstance()
   {
      return instance;
   }
   
   @VisibleForTesting
   static final ShutdownManager createInstance(
      Supplier<PrintWriter> err )
   {
      return new ShutdownManager( err );
   }
   
   private static final void waitForAMoment()
   {
      ThreadsUtil.tryToSleep(2000);
   }
   
   private static final void debugWaitBeforeFinishing()
   {
      if ( Debug.shutdown.enabled() )
      {
         Debug.shutdown.println( "Shutdown invocation thread sleeping now, waiting for exit to complete." );
         
         for ( int i=10;i>0;--i )
         {
            ThreadsUtil.tryToSleep(1000);
            Debug.shutdown.println( i, " seconds to shutdown thread return" );
         }
         
         Debug.shutdown.println( "If invoked by control-c, shutdown thread will now exit, which should terminate the server." );
      }
   }
   
   /**
    * The exit code to be used upon exit, if the main thread
    * of the application is still listening.
    * 
    * @see #EXIT_CODE_RESTART
    * @see #EXIT_CODE_RESTART_REBUILD
    * @see #EXIT_CODE_SHUTDOWN
    * @see #EXIT_CODE_MIGRATE_TO_WEBDAV
    */
   public volatile int exitCode = 0;
   
   /*
    * Flag that indicates whether this thread is ready to
    * terminate.
    */
   private volatile boolean timeToExit = false;

   private volatile Phase phase;

   /*
    * Options that may be set before and during shutdown
    * from other threads.
    */
   private final Options options = new Options();
   
   private final UninterruptibleOperationsTracker opTracker;
   
   private final AtomicBoolean shutdownHookSetUp = new AtomicBoolean( false );
   
   private final AtomicBoolean shutdownHookAlreadyRan = new AtomicBoolean( false );
   
   private final Thread shutdownHook = new Thread( this::runShutdownHook );

   private volatile Exit exit;
   
   private final Supplier<PrintWriter> err;
   
   private final AtomicInteger requestsSinceShutdownAttempted = new AtomicInteger( 0 );
   
   private ShutdownManager( Supplier<PrintWriter> err )
   {
      this.err = err;
      
      phase = Phase.RUNNING;
      
      opTracker = UninterruptibleOperationsTracker.createInstance();
      
      setExit(DEFAULT_EXIT);
   }
   
   public final void checkForceKill( TsiServletRequest req )
   {
      if ( inShutdown()
            &&
           !WebServer.getInstance().allowRequestDuringShutdown(req) )
      {
         String forceKill =
            SimpleProperties.loadString(
               req.getDataParser(),
               "forcekill" );
         
         if ( forceKill != null )
         {
            forceImmediateShutdown();
         }
         
         if ( requestsSinceShutdownAttempted.getAndIncrement() > 3 )
         {
            throw ServerShuttingDownForceKillException.createInstance(req);
         }
      }
   }
   
   private final void runShutdownHook()
   {
      if ( shutdownHookAlreadyRan.getAndSet(true) )
      {
         // The shutdown hook has already run once, so do nothing.
         return;
      }
      
      if ( timeToExit() )
      {
         Debug.shutdown.println( "Exit called shutdown hook -- falling through instead of invoking recursive shutdown." );
      }
      else
      {
         Debug.err.println( "Control-c or signal 2 detected. Initiating shutdown sequence." );
         shutdown( false, EXIT_CODE_SHUTDOWN );
      }
   }
   
   public final void setExit( Exit exit )
   {
      this.exit = exit;
   }
   
   public final UninterruptibleOperationsTracker getOperationsTracker()
   {
      return opTracker;
   }
   
   public final ExitMonitor getExitMonitor(
      ArgumentInterpreter interpreter,
      GetProperty property )
   {
      return new ExitMonitor( interpreter, property );
   }
   
   public final void onAfterStopNormalService()
   {
      systemExit(exitCode);
   }
   
   public final void shutdown( boolean rebuildOnNext )
   {
      shutdown(rebuildOnNext, ShutdownManager.EXIT_CODE_SHUTDOWN);
   }
   
   public final void tryToSetRebuildOnNextStartup(boolean rebuildOnNext) {
      try {
         ServerAdmin.setRebuildOnNextStartup(rebuildOnNext, OtherUserContext.forSuper());
      } catch (IOException | SettingsChangeException e) {
         Debug.logError(e, "Failed to set rebuild= property in Traction.properties");
      }
   }

   public final void shutdown( boolean rebuildOnNext, int exitCode )
   {
      tryToSetRebuildOnNextStartup(rebuildOnNext);
      
      shutdown(exitCode);
   }
   
   public final void shutdown( int exitCode )
   {
      /*
       * Shut down the daemon scheduler first, before waiting
       * for a safe shutdown opportunity.
       */
      ConfigurationManager.getDaemonFactory().shutdown();
      
      phase = Phase.NORMAL_SHUTDOWN_REQUESTED;
      
      waitForSafeShutdownOpportunity(exitCode);
      
      /*
       * Now we shut down the web-server, if there is one.
       */
      
      Debug.err.println();
      Debug.err.println( "Pre-shutdown operations complete." );
      
      WebServer serve = WebServer.getInstance();
      if ( serve != null )
      {
         if ( phase.isForced() )
         {
            phase = Phase.SHUTTING_DOWN_WEB_SERVER_FORCED;
         }
         else
         {
            phase = Phase.SHUTTING_DOWN_WEB_SERVER_SAFE;
         }
         
         serve.requestStop();
      }
      
      /*
       * After requesting the server stop, we go ahead (without
       * waiting) and exit.
       */
      
      exit(exitCode);
   }
   
   public final void exit( int code )
   {
      if ( phase.isForced() )
      {
         phase = Phase.EXIT_FORCED;
      }
      else
      {
         phase = Phase.EXIT_SAFE;
      }
      
      if ( ServerAdmin.hasCurrentJournal()
            &&
           Engine.traction.getType().isNormal() )
      {
         /*
          * Report the stats only for normal instances.
          */
         Debug.stats.println( Stats.renderText() );
      }

      unlockJournal();
      
      debugDiagnosticTrace();

      waitForAMoment();
      
      if ( options.mainListeningForExit )
      {
         /*
          * If the main server thread is listening for an
          * exit event, we notify the main thread that
          * it is time to exit.
          */
         Debug.shutdown.println( "Signalling main to exit." );
         tellMainToExit();
         Debug.shutdown.println( "Completed signalling main to exit." );
      }
      else
      {
         /*
          * We exit directly on *this* thread if the main
          * thread is not listening for exit events.
          */
         Debug.shutdown.println( "Main not yet listening for exit, so just calling System.exit." );
         systemExit(code);
      }
      
      debugWaitBeforeFinishing();
   }
   
   public final void setRequireExitKeypress( boolean require )
   {
      options.requireExitKeypress = require;
   }
   
   public final boolean getRequireExitKeypress()
   {
      return options.requireExitKeypress;
   }
   
   /**
    * Causes the system to wait for a keypress before shutting
    * down, if a keypress is required. This is used in the case
    * of a command line instance of the Traction web server where
    * the user expects to be prompted to press enter so the command
    * window does not close immediately after shutdown.
    */
   public final void exitTractionAfterKeypress()
   {
      if ( options.requireExitKeypress )
      {
         err.get().println( getPressEnterToExitMessage() );
         
         try
         {
            System.in.read();
         }
         catch( Exception e )
         {
            // This is only a wait for an enter key, so no
            // problem if it fails.
         }
      }
      
      phase = Phase.EXIT_AFTER_KEYPRESS_MAIN_WILL_EXIT;
      
      if ( timeToExit() )
      {
         /*
          * The main thread has already been told to exit,
          * so there is nothing else to do here.
          */
         return;
      }
      
      unlockJournal();
      
      debugDiagnosticTrace();

      waitForAMoment();
      
      systemExit(exitCode);
   }
   
   public final boolean inShutdown()
   {
      return phase.isInShutdown();
   }
   
   /**
    * Forces an immediate shutdown: notifies the operations
    * tracker if no safe shutdown opportunity was reached yet,
    * and retries the exit if the shutdown appears to have stalled
    * after a safe shutdown opportunity.
    */
   public final void forceImmediateShutdown()
   {
      Phase currentPhase = phase;
      
      if ( currentPhase.isForced() )
      {
         forceShutdownLog(
            currentPhase,
            "Received another request to force an immediate shutdown." );
         
         waitForAMoment();
         
         currentPhase = phase;
      }
      else
      {
         forceShutdownLog(
            currentPhase,
            "Received request to force an immediate shutdown." );
      }
      
      phase = Phase.FORCED_SHUTDOWN_REQUESTED;
      
      if ( !currentPhase.isSafeToShutDown() )
      {
         /*
          * Notify the operations tracker of the forced shutdown
          * so that it no longer waits for a safe shutdown.
          */
         forceShutdownLog(
            currentPhase,
            "Notifying service operation trackers of forced shutdown." );
         getOperationsTracker().forceImmediateShutdown();
         
         waitForAMoment();
         
         currentPhase = phase;
      }
      
      if ( currentPhase.isSafeToShutDown() )
      {
         /*
          * A safe shutdown opportunity was reached, but the
          * shutdown has not finished, so try to exit from here.
          */
         forceShutdownLog(
            currentPhase,
            "A safe shutdown opportunity was obtained, but shutdown appears to have stalled." );
         
         waitForAMoment();
         
         currentPhase = phase;
         
         phase = Phase.FORCED_SHUTDOWN_RETRY;

         forceShutdownLog(
            currentPhase,
            "Trying to exit now." );
         
         exit(exitCode);
      }
      else
      {
         /*
          * Leave it to the original shutdown request to complete.
          */
         forceShutdownLog(
            currentPhase,
            "The original shutdown request should now complete normally." );
         
         waitForAMoment();
         
         currentPhase = phase;
      }
   }
   
   private final void forceShutdownLog( Phase logPhase, String msg )
   {
      Debug.err.println( "[Shutdown Manager - force immediate shutdown - " + logPhase + "] - " + msg );
   }
   
   public final void setExitCode( int exitCode )
   {
      this.exitCode = exitCode;
   }
   
   public final void setMainListeningForExit( boolean val )
   {
      options.mainListeningForExit = val;
   }
   
   public final void tellMainToExit()
   {
      timeToExit = true;
   }

   public final void onWrapperServiceUnavailable( int exitCode )
   {
      phase = Phase.AUTOMATIC_SHUTDOWN_FOR_UNAVAILABLE_WRAPPER_SERVICE;
      
      shutdown(exitCode);
   }

   /**
    * Returns the current boolean value of the timeToExit flag,
    * which is set once the main thread has been told to exit.
    */
   public final boolean timeToExit()
   {
      if ( Debug.shutdown.enabled() )
      {
         Debug.shutdown.println( "Time to exit = " + timeToExit );
      }
      return timeToExit;
   }

   public final void setupShutdownHook()
   {
      if ( shutdownHookSetUp.getAndSet( true ) )
      {
         throw new IllegalStateException( "Shutdown hook already set up." );
      }
      else
      {
         try
         {
            Runtime.getRuntime().addShutdownHook( shutdownHook );
         }
         catch( IllegalArgumentException e )
         {
            PrintWriter useErr = err.get();
            useErr.println( "WARNING: Shutdown hook could not be added." );
            e.printStackTrace( useErr );
         }
         catch( IllegalStateException e )
         {
            PrintWriter useErr = err.get();
            useErr.println( "WARNING: Shutdown hook could not be added." );
            e.printStackTrace( useErr );
         }
         catch( SecurityException e )
         {
            PrintWriter useErr = err.get();
            useErr.println( "WARNING: Shutdown hook could not be added." );
            e.printStackTrace( useErr );
         }
      }

   }

   private final void waitForSafeShutdownOpportunity( int exitCode )
   {
      setExitCode(exitCode);
      
      if ( getOperationsTracker().waitForSafeShutdown() )
      {
         phase = Phase.SAFE_SHUTDOWN_OPPPORTUNITY;
      }
   }
   
   private final void debugDiagnosticTrace()
   {
      if ( Debug.shutdown.enabled() )
      {
         /*
          * For debugging purposes: Trace what is causing this thread to run:
          */
         Debug.shutdown.printStackTrace(
            new Throwable(
               "Shutdown diagnostic trace (phase = " + phase + ")" ) );
      }
   }
   
   private final void unlockJournal()
   {
      if ( Engine.admin != null )
      {
         // Unlock the server lock image.
         Engine.admin.getJournalManager().getLockManager().unlockInstance(
            TestResultHandler.NO_OP_HANDLER );
      }
   }
   
   private final void systemExit( int useCode )
   {
      if ( phase.isForced() )
      {
         phase = Phase.FORCED_SHUTDOWN_COMPLETE;
      }
      else
      {
         phase = Phase.NORMAL_SHUTDOWN_COMPLETE;
      }

      err.get().println( "Exiting with code " + useCode + "." );

      if ( Engine.journal != null )
      {
         Engine.journal.debugLogOnExit();
      }
      
      exit.exit( useCode );
   }
   
   private static final String getPressEnterToExitMessage()
   {
      return i18n.core(
         "console_message_press_enter_to_exit_traction",
         "\n" +
         "Press the enter key to exit TeamPage." );
   }
}
