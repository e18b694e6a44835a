package util.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.Traction;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.PrefixPrintWriter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.sdk.admin.AdminRecord_;

/**
 * This class provides a wrapper for TeamPage which monitors the status of the 
 * TeamPage server, so that when the server shuts down or crashes, it can be restarted. 
 * This allows a "server" to restart itself whenever the server configuration is 
 * changed through the web interface.
 */
public final class StartTeamPage {
    
    /**
     * Wrapper-only flags. The parser consumes them, so Traction never receives them as
     * pass-through arguments.
     */
    private static final String ARG_REBUILD = "-rebuild";
    private static final String ARG_MIGRATE2WEBDAV = "-migrate2webdav";
    private static final String ARG_WINDOWS_SERVICE = "-winservice";
    private static final String ARG_DAEMON = "-daemon";
    private static final String ARG_HEARTBEAT = "-heartbeat";
    private static final String DEPRECATED_ARG_CLIENT = "-client";
    private static final String DEPRECATED_ARG_SERVER = "-server";
    private static final String DEPRECATED_ARG_D64 = "-d64";

    /**
     * Recorded when an attempt to launch TeamPage fails.
     */
    private static final class LaunchFailedException extends RuntimeException {
        private static final long serialVersionUID = 8084302714351129939L;

        public LaunchFailedException(Exception cause) {
            super(cause);
        }
        
        public LaunchFailedException(String message) {
            super(message);
        }
    }
    
    private static final class SuccessfulProcessLaunchResult implements ProcessLaunchResult {
        
        private final Process process;
        private final PrintStream toStdIn;
        private final BufferedReader fromStdOut;
        private final BufferedReader fromStdErr;
        
        private SuccessfulProcessLaunchResult(Process process, PrintStream toStdIn,     
                BufferedReader fromStdOut, BufferedReader fromStdErr) {
            this.process = process;
            this.toStdIn = toStdIn;
            this.fromStdOut = fromStdOut;
            this.fromStdErr = fromStdErr;
        }

        public final boolean successful() {
            return true;
        }
        
        public final boolean failed() {
            return false;
        }
        
        public final LaunchFailedException getError() {
            return null;
        }
        
        public final Process getProcess() {
            return process;
        }
        
        public final PrintStream getProcessStdIn() {
            return toStdIn;
        }
        
        public final BufferedReader getProcessStdOut() {
            return fromStdOut;
        }

        public final BufferedReader getProcessStdErr() {
            return fromStdErr;
        }
    }
    
    private static final class FailedProcessLaunchResult implements ProcessLaunchResult {

        private final LaunchFailedException error;
        
        private FailedProcessLaunchResult(LaunchFailedException error) {
            this.error = error;
        }
        
        public final boolean successful() {
            return false;
        }

        public final boolean failed() {
            return true;
        }
        
        public final LaunchFailedException getError() {
            return error;
        }
        
        public final Process getProcess() {
            return null;
        }
        
        public final PrintStream getProcessStdIn() {
            return null;
        }
        
        public final BufferedReader getProcessStdOut() {
            return null;
        }
        
        public final BufferedReader getProcessStdErr() {
            return null;
        }
    }
    
    private interface ProcessLaunchResult {
        
        public boolean successful();
        
        public boolean failed();
        
        public LaunchFailedException getError();
        
        public Process getProcess();
        
        public PrintStream getProcessStdIn();
        
        public BufferedReader getProcessStdOut();
        
        public BufferedReader getProcessStdErr();
    }
    
    /**
     * Shutdown hook that cancels the heartbeat and waits for input before exiting.
     */
    private static final class ShutdownHook implements Runnable {
        
        static final ShutdownHook createInstance() {
            return new ShutdownHook();
        }
        
        private boolean closed = false;
        
        // accessed under lock on this; null implies no heartbeat is running
        private Timer heartbeatTimer;

        public final void run() {
            // Cancel heartbeat if it's running.
            Timer currentHeartbeatTimer = consumeHeartbeatTimerForShutdown();
            // The field is null when no heartbeat was ever registered, for example without
            // -heartbeat.
            if (currentHeartbeatTimer != null) {
                System.err.println("StartTeamPage: Cancelling heartbeat thread.");
                currentHeartbeatTimer.cancel();
            }
            
            if (Strings.CI.contains(Util.getOperatingSystem(), "windows")) {
                printInfoForWindows();
            }
            else {
                System.err.println("StartTeamPage: press enter or EOF to exit.");
            }
            
            try {
                // Keeps the JVM alive in shutdown until the user presses Enter or input reaches
                // EOF. Any read error is ignored so the hook can still finish.
                System.in.read();
            }
            catch (Exception e) {}
        }
        
        public final synchronized boolean isClosed() {
            return closed;
        }
        
        public final WrapperHeartbeat.TimerTaskRegistration getHeartbeatTimerRegistration() {
            return this::onHeartbeatSetup;
        }
        
        /**
         * Method to register as the handler for heartbeat timer.
         * 
         * @param heartbeatTimer The newly initialized timer.
         * 
         * @return whether or not we should use the timer
         */
        private final synchronized boolean onHeartbeatSetup(Timer heartbeatTimer) {
            // Once shutdown has begun, a timer registered late is refused. Both this method and
            // consumeHeartbeatTimerForShutdown hold the same lock, so every timer is either handed
            // to the hook for cancelling or rejected here, never lost.
            if (closed) {
                return false;
            }
            
            this.heartbeatTimer = heartbeatTimer;
            return true;
        }

        /**
         * Prints shutdown instructions for Windows.
         */
        private final void printInfoForWindows() {
            System.err.println();
            System.err.println("If you ran with -heartbeat, TeamPage should now shut down. Otherwise,");
            System.err.println("please shut down TeamPage by clicking the \"Shut Down TeamPage\" button");
            System.err.println("on the server settings > General page at ");
            System.err.println(Util.getServerBaseUrlSpec() + "/traction?handler=serversetup");
            System.err.println("Then press Enter to continue.");
            System.err.println();
        }
        
        /**
         * Marks the hook as closed and returns the timer to be cancelled.
         * 
         * @return The heartbeat timer that was setup, or <code>null</code> if none had run yet
         */
        private final synchronized Timer consumeHeartbeatTimerForShutdown() {
            // Setting closed and reading the timer in one synchronized step keeps a timer from
            // being registered after this point.
            closed = true;
            return heartbeatTimer;
        }
    }
    
    /**
     * Modes that can be used for start-up.
     */
    private enum StartupMode {
        NORMAL, REBUILD, MIGRATE_TO_WEBDAV
    }

    /**
     * Modes that can be used for process management.
     */
    private enum ProcessMode {
        WINDOWS_SERVICE(true), DAEMON(true), OTHER(false);
        
        /** True iff the mode indicates we're running as a service. */
        private final boolean service;
        
        ProcessMode(boolean service) {
            this.service = service;
        }
        
        /** Returns true iff the mode indicates we're running as a service. */
        public final boolean isService() {
            return service;
        }
    }

    /**
     * Arguments passed to StartTeamPage directly by the user.
     */
    private static final class SuppliedArguments {
        
        static final SuppliedArguments createInstance(String[] args) {
            boolean rebuild = false;
            boolean migrate2webdav = false;
            boolean winService = false;
            boolean daemon = false;
            boolean heartbeat = false;
            
            // Unrecognised arguments pass through in the order given, repeats included.
            List<String> passThruArgs = new ArrayList<>(); // preserve order
            
            for (String arg : args) {
                switch (arg) {
                case ARG_REBUILD:
                    rebuild = true;
                    break;
                case ARG_MIGRATE2WEBDAV:
                    migrate2webdav = true;
                    break;
                case ARG_WINDOWS_SERVICE:
                    winService = true;
                    break;
                case ARG_DAEMON:
                    daemon = true;
                    break;
                case ARG_HEARTBEAT:
                    heartbeat = true;
                    break;
                default:
                    passThruArgs.add(arg);
                }
            }
            
            StartupMode sMode;
            // -rebuild takes precedence over -migrate2webdav, and -winservice over -daemon. The
            // losing flag is reported and then ignored.
            if (rebuild) {
                sMode = StartupMode.REBUILD;
                if (migrate2webdav) {
                       System.err.println("Ignoring " + ARG_MIGRATE2WEBDAV + " passed with "+ ARG_REBUILD);
                    }
            }
            else if (migrate2webdav) {
                sMode = StartupMode.MIGRATE_TO_WEBDAV;
            }
            else {
                sMode = StartupMode.NORMAL;
            }

            ProcessMode pMode;
            if (winService) {
                pMode = ProcessMode.WINDOWS_SERVICE;
                if (daemon) {
                    System.err.println("Ignoring " + ARG_DAEMON + " passed with "+ ARG_WINDOWS_SERVICE);
                }
            }
            else if (daemon) {
                pMode = ProcessMode.DAEMON;
            }
            else {
                pMode = ProcessMode.OTHER;
            }
            
            return new SuppliedArguments(sMode, pMode, heartbeat, ImmutableList.copyOf(passThruArgs));
        }
        
        /**
         * User-supplied arguments related to startup.
         */
        private final StartupMode sMode;

        /**
         * User-supplied arguments related to process management.
         */
        private final ProcessMode pMode;
        
        /**
         * User-supplied argument requesting relying on the heartbeat.
         */
        private final boolean heartbeat;
        
        /**
         * Arguments other than wrapper-specific configuration arguments that were supplied 
         * by the user.
         */
        private final ImmutableList<String> passThruArgs;
        
        private SuppliedArguments(StartupMode sMode, ProcessMode pMode, boolean heartbeat, 
                ImmutableList<String> passThruArgs) {
            this.sMode = sMode;
            this.pMode = pMode;
            this.heartbeat = heartbeat;
            this.passThruArgs = passThruArgs;
        }
        
        /**
         * Returns The requested startup mode.
         */
        public final StartupMode getStartupMode() {
            return sMode;
        }
        
        /**
         * Returns The requested process mode.
         */
        public final ProcessMode getProcessMode() {
            return pMode;
        }
        
        public boolean useHeartbeat() {
            return heartbeat;
        }
        
        /**
         * Returns Arguments to pass through directly to TeamPage without examination.
         */
        public final ImmutableList<String> getPassThroughArguments() {
            return passThruArgs;
        }
        
        /**
         * Given the exit code from a TeamPage run using these supplied arguments,
         * returns the supplied arguments object to use for a re-run of TeamPage.
         * 
         * <p>
         * May be the same as this object if no changes are needed, or a new one otherwise.
         * 
         * @param exitCode The exit code.
         * 
         * @return The supplied arguments to use.
         */
        public final SuppliedArguments getForNextRun(int exitCode) {
            StartupMode mode;
            switch (exitCode) {
            case 4: // rebuild requested
                mode = StartupMode.REBUILD;
                break;
            case 5: // WebDAV migration requested
                mode = StartupMode.MIGRATE_TO_WEBDAV;
                break;
            default:
                mode = StartupMode.NORMAL;
            }
            
            StartupMode newSMode = mode;
            // The same instance is returned when the mode is unchanged, so a normal exit after a
            // normal run allocates nothing.
            if (newSMode == sMode) {
                return this;
            }
            
            return new SuppliedArguments(newSMode, pMode, heartbeat, passThruArgs);
        }
    }
    
    /**
     * The possible states related to automatic rebuild.
     */
    private enum AutoRebuildStatus {
        NONE, 
        
        /** 
         * The current database is dirty and an automatic rebuild must be set up now. 
         */
        AUTOMATIC_REBUILD_RUN_NOW,
        
        /**
         * An automatic rebuild was already attempted on a previous run.
         */
        AUTOMATIC_REBUILD_RAN_LAST;

        /**
         * Determines the auto-rebuild status: if an automatic rebuild was already
         * attempted, it ran last; otherwise, if the current database is dirty, one
         * must run now.
         * 
         * @param serverProps The preloaded server settings
         * 
         * @return the possible auto-rebuild status
         */
        public static AutoRebuildStatus get(GetProperty serverProps) {
            boolean attemptedAutoRebuild =
                SimpleProperties.loadBoolean(serverProps, "autorebuild", false);

            // An earlier attempt takes precedence over a dirty database. While the "autorebuild"
            // flag is still set, a dirty database yields RAN_LAST, so a second automatic rebuild
            // is not set up.
            if (curdbDirty() && !attemptedAutoRebuild) {
                return AUTOMATIC_REBUILD_RUN_NOW;
            }
            else if (attemptedAutoRebuild) {
                return AUTOMATIC_REBUILD_RAN_LAST;
            }
            
            return NONE;
        }
    }
    
    /**
     * Arguments to use for the next run of the server: the supplied arguments
     * and the derived arguments.
     */
    private static final class Arguments {
        
        static final Arguments createInstanceForInitialRun(SuppliedArguments suppliedArgs) {
            GetProperty serverProps = ServerAdmin.getServerData().getProperties();
            // The auto-rebuild status is read once from the server properties at initial launch.
            // Later runs derive it through getForNextRun.
            return new Arguments(suppliedArgs, AutoRebuildStatus.get(serverProps),
                    createCommandAndArgs(suppliedArgs, serverProps));
        }

        /**
         * Builds the full command line that runs the server with the supplied arguments.
         */
        private static final String[] createCommandAndArgs(SuppliedArguments suppliedArgs, GetProperty serverProps) {
            // Heap sizes are in megabytes, with defaults of 1024 MB maximum and 128 MB initial.
            // They become the -Xmx and -Xms options.
            int heapMaxMB = SimpleProperties.loadInt(serverProps, "vmmaxheapsize", 1024);
            int heapInitMB = SimpleProperties.loadInt(serverProps, "vminitialheapsize", 128);
            
            List<String> commandAndArgs = new ArrayList<>(25);
            commandAndArgs.add(Util.getJavaExecutablePath());
            JavaCommandLineUtil.addClasspath(commandAndArgs, Util.getClasspath());
            commandAndArgs.add(JavaCommandLineUtil.getHeadlessArgument());
            commandAndArgs.add(JavaCommandLineUtil.getUtf8FileEncodingArgument());
            commandAndArgs.add(JavaCommandLineUtil.getXmxArgument(heapMaxMB));
            commandAndArgs.add(JavaCommandLineUtil.getXmsArgument(heapInitMB));
            Util.addRequiredArgumentsForTeamPage(commandAndArgs);
            Util.jvmOptions(serverProps).forEach(commandAndArgs::add);
            
            // Everything after the main class name reaches Traction as program arguments: the mode
            // flag first, then the user arguments in the order the user supplied them.
            commandAndArgs.add(Traction.class.getName());
            StartupMode sMode = suppliedArgs.getStartupMode();
            switch (sMode) {
            case REBUILD:
                commandAndArgs.add(ARG_REBUILD);
                break;
            case MIGRATE_TO_WEBDAV:
                commandAndArgs.add(ARG_MIGRATE2WEBDAV);
                break;
            case NORMAL:
                //--Fall-through for normals
            default:
                break;
            }
            commandAndArgs.addAll(suppliedArgs.getPassThroughArguments());
            return commandAndArgs.toArray(new String[commandAndArgs.size()]);
        }

        /**
         * Arguments directly given by the user.
         */
        private final SuppliedArguments suppliedArgs;
        
        /**
         * Status of the automatic rebuild.
         */
        private final AutoRebuildStatus autoRebuild;
        
        /**
         * Actual command and command-line arguments to execute.
         */
        private final String[] commandAndArgs;
        
        private Arguments(SuppliedArguments suppliedArgs, AutoRebuildStatus autoRebuild, 
                String[] commandAndArgs) {
            this.suppliedArgs = suppliedArgs;
            this.autoRebuild = autoRebuild;
            this.commandAndArgs = commandAndArgs;
        }
        
        /** Returns arguments given explicitly by the user */
        public final SuppliedArguments getSuppliedArgs() {
            return suppliedArgs;
        }

        /**
         * Returns The auto-rebuild status.
         */
        public final AutoRebuildStatus getAutoRebuild() {
            return autoRebuild;
        }

        /**
         * Returns the full command and args to run.
         */
        public final String[] getCommandAndArgs() {
            return commandAndArgs;
        }
        
        /**
         * Given the exit code from a TeamPage run using these arguments,
         * returns a new arguments object to use for a re-run of TeamPage.
         * 
         * @param exitCode The exit code.
         * 
         * @return The arguments to use.
         */
        public final Arguments getForNextRun(int exitCode) {
            AutoRebuildStatus newAutoRebuild;
            // RUN_NOW becomes RAN_LAST so the next run finishes the rebuild and restores settings.
            // Any other status becomes NONE, which prevents repeating the cleanup.
            if (autoRebuild == AutoRebuildStatus.AUTOMATIC_REBUILD_RUN_NOW) {
                newAutoRebuild = AutoRebuildStatus.AUTOMATIC_REBUILD_RAN_LAST;
            }
            else {
                newAutoRebuild = AutoRebuildStatus.NONE;
            }
            
            // The command line is rebuilt from the supplied arguments for the next run, so the
            // requested startup mode flag is passed to the child.
            SuppliedArguments nextSuppliedArgs = suppliedArgs.getForNextRun(exitCode);
            return new Arguments(nextSuppliedArgs, newAutoRebuild,
                    createCommandAndArgs(nextSuppliedArgs, ServerAdmin.getServerData().getProperties()));
        }
    }
    
    private static final class Runner {
        
        private static final Runner createInstance(ShutdownHook shutdownHook) {
            return new Runner(shutdownHook);
        }
        
        private final ShutdownHook shutdownHook;
        
        private Runner(ShutdownHook shutdownHook) {
            this.shutdownHook = shutdownHook;
        }

        /**
         * Launches the command from the given arguments and waits for it to exit.
         * 
         * @return the exit code from the child, or <code>Integer.MIN_VALUE</code> if it
         *      could not be launched.
         */
        public final int run(BufferedReader localStdIn, Arguments args) {
            
            ProcessLaunchResult result = tryToLaunch(args);
            
            if (result.failed()) {
                // Integer.MIN_VALUE marks a launch that never started, as distinct from an exit
                // code returned by the child.
                return Integer.MIN_VALUE;
            }
            
            return WrapperHeartbeat.waitForExit(args.getSuppliedArgs().getProcessMode().isService(),
                    args.getCommandAndArgs(), result.getProcess(), localStdIn,
                    result.getProcessStdIn(), result.getProcessStdOut(), result.getProcessStdErr(),
                    ServerAdmin.getServerData().getProperties(),
                    shutdownHook.getHeartbeatTimerRegistration());
        }
        
        /**
         * Tries to launch the command, first waiting for the lockfile of a previous
         * instance to clear when the heartbeat is used.
         * 
         * @return the launch result
         */
        private final ProcessLaunchResult tryToLaunch(Arguments args) {
            // Property changes for the automatic rebuild are committed before the child starts, so
            // the child reads them on startup.
            applyAutomaticRebuild(args.getAutoRebuild());

            if (args.getSuppliedArgs().useHeartbeat()) {
                boolean allowed = waitForAllowedToStartWithHeartbeat();
                if (!allowed) {
                    Debug.err.println();
                    Debug.err.println("StartTeamPage: Lock file from previous TeamPage instance is still present.");
                    Debug.err.println("Either TeamPage is still running or it did not shut down");
                    Debug.err.println("cleanly. If no java(.exe) process is running, please remove");
                    Debug.err.println("the lockfile and start TeamPage again. Otherwise, try starting");
                    Debug.err.println("again once the running instance exits.");
                    return new FailedProcessLaunchResult(new LaunchFailedException(
                            "Lock file from previous TeamPage instance is still present"));
                } 
                else {
                    Debug.err.println("StartTeamPage: Lockfile clear. Starting TeamPage...");
                }
            } 
            else {
                Debug.err.println("StartTeamPage: Starting TeamPage...");
            }
            
            try {
                // IOException and RuntimeException are turned into a failed result, so the restart
                // loop in main keeps running instead of terminating.
                return launchImpl(args);
            }
            catch (IOException | RuntimeException e) {
                Debug.err.println("StartTeamPage: Failed.");
                e.printStackTrace(Debug.err);
                return new FailedProcessLaunchResult(new LaunchFailedException(e));
            }
        }
        
        private final boolean waitForAllowedToStartWithHeartbeat() {
            // A lock check that throws reports "not locked", which lets startup proceed.
            boolean allowStartup = !curdbLocked();
            int maxSecs = WrapperHeartbeat.getMaximumSecondsToWaitForLockfileClear();
            int secs = maxSecs / 1000;
            
            // Each pass sleeps about one second and counts secs down by one. The loop therefore
            // ends when the lock clears or once secs reaches zero.
            while (!allowStartup && secs > 0) {
                // Print the message and wait for the lockfile to clear, continuing
                // if it does but exiting if it doesn't within the timeout.
                System.err.print("StartTeamPage: Waiting for lockfile to clear " + secs + "...    \r");
                ThreadsUtil.tryToSleep(1000L);
                
                allowStartup = !curdbLocked();
                secs--;
            }
            
            // End the waiting message line.
            Debug.err.println();

            return allowStartup;
        }
        
        /**
         * The implementation of launch.
         * 
         * @param params The launch arguments.
         * 
         * @return The process object and its input and output streams.
         */
        private final SuccessfulProcessLaunchResult launchImpl(Arguments params) throws IOException {
            String[] commandAndArgs = params.getCommandAndArgs();
            Debug.log.println("StartTeamPage: Starting TeamPage with command line:");
            Debug.log.println(StringUtil.join(Arrays.asList(commandAndArgs), ' '));
            
            // Passing an array runs the command without shell word splitting, so paths that
            // contain spaces stay single arguments.
            Process process = Runtime.getRuntime().exec(commandAndArgs);
            
            // Give message that the process started (to Debug.log)
            Debug.log.println("TeamPage started with pid " + process.pid());
            
            // The child's stdin, stdout and stderr are handed to WrapperHeartbeat.waitForExit,
            // which consumes them while the child runs.
            return new SuccessfulProcessLaunchResult(process, 
                    new PrintStream(process.getOutputStream()),
                    new BufferedReader(new InputStreamReader(process.getInputStream())),
                    new BufferedReader(new InputStreamReader(process.getErrorStream())));
        }
        
        /**
         * Makes changes related to automatic rebuild as needed.
         * 
         * @param autoRebuild The status of automatic rebuild mode.
         */
        private final void applyAutomaticRebuild(AutoRebuildStatus autoRebuild) {
            switch (autoRebuild) {
            case AUTOMATIC_REBUILD_RUN_NOW:
                setUpAutomaticRebuild();
                break;
            case AUTOMATIC_REBUILD_RAN_LAST:
                onAutomaticRebuildRanLast();
                break;
            case NONE:
            default:
                break;
            }
        }
        
        /**
         * Set up an automatic rebuild: saves the user's ftbuild setting in
         * autorebuild_ftbuild, turns off the fulltext rebuild, and sets the
         * autorebuild and rebuild flags in the server properties.
         */
        private final void setUpAutomaticRebuild() {
            PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(
                    BootstrapUtil.getSuperUserContext());

            Debug.err.println("StartTeamPage: Dirty flag found in journal. Attempting automatic meta index rebuild.");
            
            boolean ftbuild = SimpleProperties.loadBoolean(serverProps, "ftbuild", true);
            SimpleProperties.loadBoolean(serverProps, "autorebuild_ftbuild", false);
            
            /* flush the user's setting for fulltext so it will persist on completion of autorebuild */
            try {
                // The user's ftbuild value is saved into autorebuild_ftbuild before ftbuild is
                // turned off, so that it can be restored. All four flags are committed together.
                SimpleProperties.saveBoolean(serverProps, "autorebuild_ftbuild", ftbuild);
                SimpleProperties.saveBoolean(serverProps, "ftbuild", false);
                SimpleProperties.saveBoolean(serverProps, "autorebuild", true);
                SimpleProperties.saveBoolean(serverProps, "rebuild", true);
                serverProps.commitChanges(AdminRecord_.createInstance());
            }
            catch (Exception e) {
                // Any exception is printed but not rethrown. The launch still goes ahead even if
                // the flags were not saved.
                e.printStackTrace(Debug.err);
            }
        }
        
        /**
         *  Finishes an automatic rebuild that ran last time: adds the rebuild warning to
         *  the journal properties and restores the user's previous ftbuild setting from
         *  autorebuild_ftbuild, clearing the auto-rebuild flags.
         */
        private final void onAutomaticRebuildRanLast() {
            PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(
                    BootstrapUtil.getSuperUserContext());
            
            SimpleProperties.loadBoolean(serverProps, "ftbuild", true);
            boolean autorebuild_ftbuild = SimpleProperties.loadBoolean(serverProps, "autorebuild_ftbuild", false);

            JournalInfo<?> journalInfo = ServerAdmin.getJournalInfo();
            if (!(journalInfo instanceof TsiDbFileJournalInfo)) {
                System.err.println("Can't finish auto-rebuild from StartTeamPage for non-file system based journal.");
            }
            PropStore dbDotProperties = 
                journalInfo.getJournalDataInterpreter().getPropStoreForReadWrite(
                        BootstrapUtil.getSuperUserContext());
           
            // add the rebuild warning unless one is already present
            boolean fulltextUsed = SimpleProperties.loadBoolean(serverProps, "autorebuild_ftbuild", true);
            String rebuildWarning = SimpleProperties.loadString(dbDotProperties, "rebuild_warning", null);
            // The warning is written only if none is already stored, so an existing
            // rebuild_warning is never overwritten.
            if (fulltextUsed && rebuildWarning == null) {
                SimpleProperties.saveString(dbDotProperties, "rebuild_warning", 
                        getAutomaticRebuildSuccessMessage());
            }
            // The journal properties are committed before the server properties are reset below.
            dbDotProperties.commitChanges(AdminRecord_.createInstance());
            
            // return the admin properties to pre-automatic rebuild state
            SimpleProperties.saveBoolean(serverProps, "ftbuild", autorebuild_ftbuild);
            // Saving null for these keys is how the auto-rebuild flags are cleared. After this,
            // AutoRebuildStatus.get returns NONE unless the database is dirty again.
            SimpleProperties.saveString(serverProps, "autorebuild", null);
            SimpleProperties.saveString(serverProps, "autorebuild_ftbuild", null);
            serverProps.commitChanges(AdminRecord_.createInstance());
        }
    }
    
    /**
     * When true, main stops the JVM with Runtime.halt() instead of System.exit().
     * 
     * <p>
     * <b>Not thread-safe.</b>
     */
    static boolean USE_HALT = false;
    
    public final static void main(String[] args) {
        BufferedReader localStdIn = new BufferedReader(new InputStreamReader(System.in));
        ThreadsUtil.tryToSetCurrentThreadName("StartTeamPage");
        
        // Set up logging and encoding and print start-up messages.
        Util.basicInitForOtherProcess(args, true);
        Util.migrateServerProperties();
        
        SuppliedArguments suppliedArgs = SuppliedArguments.createInstance(args);
        
        ShutdownHook shutdownHook = ShutdownHook.createInstance();
        // The hook is registered before the first launch, so shutting down during the first run
        // still cancels any heartbeat timer.
        Util.addShutdownHook(shutdownHook);
        
        Runner runner = Runner.createInstance(shutdownHook);

        Arguments nextRunArgs = Arguments.createInstanceForInitialRun(suppliedArgs);
        
        int exitCode = runner.run(localStdIn, nextRunArgs);
        // A restart happens only while the shutdown hook has not started and the exit code allows
        // it. A failed launch returns Integer.MIN_VALUE, which is neither -1 nor 2, so the loop
        // tries again after the 3-second pause.
        while (!shutdownHook.isClosed() && shouldContinue(exitCode)) {
            /*
             * Give the old TeamPage 3 seconds to release its system resources before
             * the new one starts up.
             */
            ThreadsUtil.tryToSleep(3000);
            // Discards console input typed while no child was running, so that input is not sent
            // to the next instance.
            Util.drainWhileReady(localStdIn);
            
            // Force server data to reinitialize on every restart.
            Util.forceReinitServerData();
            
            // Exit code 4 selects REBUILD and 5 selects MIGRATE_TO_WEBDAV for the next run. The
            // auto-rebuild status moves from RUN_NOW to RAN_LAST, and then to NONE.
            nextRunArgs = nextRunArgs.getForNextRun(exitCode);
            
            Debug.err.println("StartTeamPage: Restarting server...");
            
            exitCode = runner.run(localStdIn, nextRunArgs);
        }
        
        // Runtime.halt does not run shutdown hooks, so the ShutdownHook prompt and its wait for
        // Enter are skipped. System.exit below does run the hook and blocks until Enter or EOF.
        if (USE_HALT) {
            try {
                Runtime.getRuntime().halt(exitCode);
                // halt() should not return
                return;
            }
            catch (RuntimeException e) {
                System.err.println("StartTeamPage: Can't stop wrapper via halt; using System.exit (" + e + ")");
            }
        }
        
        System.exit(exitCode);
    }
    
    /**
     * <p>Returns true if the wrapper script should continue, false if it shouldn't.</p>
     * 
     * @return Whether the child should be launched again
     */
    private static final boolean shouldContinue(int exitCode) {
        boolean z;
        switch (exitCode) {
            // Only -1 and 2 stop the wrapper. Every other code, including 0 and the 4 or 5 rebuild
            // and migration requests, launches TeamPage again.
            case -1:
            case 2:
                z = false;
                break;
            default:
                z = true;
        }
        return z;
    }
    
    /**
     * <p>Returns true if there's a lock on the current database.</p>
     *
     * @return true if the current database is locked. If an exception occurs,
     *  prints the exception's stack trace and returns <code>false</code>.
     */
    private static boolean curdbLocked()
    {
        try
        {
            // Lock messages are sent to Debug.err with the "StartTeamPage: " prefix.
            return ServerAdmin.getDbList().getCurrentSelected().isLocked(debugErr());
        }
        catch (Exception e)
        {
            e.printStackTrace(Debug.err);
            return false;
        }
    }
    
    /**
     * Returns a newly created <code>PrintWriter</code> which prefixes strings
     * written to it with "StartTeamPage: " and writes them to <code>Debug.err</code>.
     * 
     * @return see above
     * 
     * @see com.bralatix.sdk.util.log.Debug#err
     */
    private static final PrintWriter debugErr() {
        return new PrefixPrintWriter(Debug.err, "StartTeamPage: ");
    }
    
    /**
     * Returns a newly created <code>PrintWriter</code> which prefixes strings
     * written to it with "StartTeamPage: " and writes them to <code>Debug.log</code>.
     * 
     * @return see above
     * 
     * @see com.bralatix.sdk.util.log.Debug#log
     */
    private static final PrintWriter debugLog() {
        return new PrefixPrintWriter(Debug.log, "StartTeamPage: ");
    }

    /**
     * Returns true if the current database is dirty.
     * Prints the exception's stack trace on Debug.err and returns false if an exception occurs.
     */
    private static boolean curdbDirty() {
        try {
            // Returning false on an exception means no automatic rebuild is set up for that run.
            return ServerAdmin.getDbList().getCurrentSelected().isDirty(debugLog());
        }
        catch (Exception e) {
            e.printStackTrace(Debug.err);
            return false;
        }
    }

    //--Helpers:

    /**
     * Returns the warning stored after a successful automatic rebuild.
     */
    private static final String getAutomaticRebuildSuccessMessage() {
        return "IMPORTANT MESSAGE:\n\nTeamPage detected and successfully repaired a problem with your\n"
            + "metadata index files that was likely caused by rebooting the system or\n"
            + "forcibly terminating the TeamPage process before it could finish\n"
            + "writing data to disk.\n\n"
            + "TeamPage repaired the problem by rebuilding the metadata index to\n"
            + "prevent further problems.\n\n"
            + "However, to save time, your full-text index was not rebuilt. We\n"
            + "recommend that you run a normal rebuild at your earliest convenience\n"
            + "to make sure that your fulltext index is up to date. Please refer to\n"
            + "the online help for rebuild instructions.";
    }
}
