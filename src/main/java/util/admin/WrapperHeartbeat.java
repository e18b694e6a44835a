package util.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import tsi.admin.ServerAdmin;

/**
 * Waits for a signal from the server process which indicates the server can be
 * interrupted, and maintains a heartbeat with the underlying server process.
 * 
 */
public final class WrapperHeartbeat {
    /**
     * The character used to maintain the {@link WrapperHeartbeat}.
     */
    public static final char HEARTBEAT_CHARACTER = '.';

    /**
     * The default value, if undefined via the property <code>heartbeatinterval</code>,
     * for the number of milliseconds between heartbeats.
     */
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 1000;
    
    /**
     * The default number of milliseconds of heartbeat failure after which the
     * server process shuts down.
     */
    public static final int DEFAULT_HEARTBEAT_SHUTDOWN_THRESHOLD = 10000;
    
    /**
     * The default value, if undefined via the property <code>heartbeatstartupdelay</code>,
     * for the heartbeat startup delay.
     */
    public static final int DEFAULT_HEARTBEAT_STARTUP_DELAY = 120000;
    
    /** 
     * The output that must be written from the babysat process in order for the
     * wrapper to start the heartbeat.
     */
    public static final String HEARTBEAT_START_SIGNAL =
        "Server process is now listenening for a heartbeat.";
    
    /**
     * An interface intended to be implemented for the purpose of registering a {@link
     * TimerTask} with the heartbeat {@code timer} when the heartbeat starts.
     * 
     * Implementers of this interface are invited to add a new {@link TimerTask} to the
     * given {@code timer}.  If the implementation of this interface determines that
     * the server is not running, then it must return false.
     * 
     * To stop a heartbeat, use the {@link Timer}'s cancel method.
     * 
     */
    @FunctionalInterface
    public interface TimerTaskRegistration {
        /**
         * Returns false if the registrations should be torn down, as a signal that the
         * server does not appear to be running or is otherwise not prepared for a
         * heartbeat.
         * 
         * @param timer the timer to which the implementation of this method should
         *   assign additional scheduled {@link TimerTask}s.
         * 
         * @return true if all is well and basic heartbeat preparations are satisfactory.
         *   Return false in order to cancel the heartbeat - the babysitting process
         *   will be torn down in this case.
         */
        public boolean onHeartbeatSetup( Timer timer );
    }

    /**
     * {@link TimerTask} that writes the heartbeat character as a simple means of informing
     * the underlying server process as to the wrapper being still alive.
     * 
     */
    private static class HeartbeatTimerTask extends TimerTask {
        /**
         * The stream to the server process's standard input.
         */
        private final PrintStream out;

        /**
         * @param out the value for the field {@link #out}
         */
        private HeartbeatTimerTask( PrintStream out ) {
            this.out = out;
        }

        /**
         * Writes a character and calls flush on {@link #out}.
         * 
         * {@inheritDoc}
         * 
         */
        @Override
        public final void run() {
            out.print( HEARTBEAT_CHARACTER );
            out.flush();
        }
    }

    /**
     * Watches the given process and indicates when it has completed.
     * 
     * @param isService <code>true</code> if operating as a headless service.
     * @param tractionCmdArgs TeamPage commands passed.
     * @param p the underlying {@link Process} to watch.
     * @param localStdIn the local {@link BufferedReader} for standard in.
     * @param toStdIn the {@link PrintStream} to which to forward input from
     * <code>localStdIn</code>.
     * @param fromStdOut the {@link BufferedReader} for the underlying process's output.
     * @param fromStdErr the {@link BufferedReader} for the underlying process's error.
     * @param serverProps the server configuration properties.
     * @param registration a {@link TimerTaskRegistration} instance.
     * 
     * @return the exit code from the underlying process, or -1 on failure.
     * 
     */
    public static final int waitForExit(
        boolean isService,
        String[] tractionCmdArgs,
        Process p,
        BufferedReader localStdIn,
        PrintStream toStdIn,
        BufferedReader fromStdOut,
        BufferedReader fromStdErr,
        GetProperty serverProps,
        TimerTaskRegistration registration
    ) {
        try {
            // The manager runs on the calling thread, so this call blocks until the server process
            // exits or monitoring fails.
            HeartbeatManager heartbeatManager =
			    HeartbeatManager
			    .createInstance(
			        isService,
			        tractionCmdArgs,
			        p,
			        localStdIn,
			        toStdIn,
			        fromStdOut,
			        fromStdErr,
			        serverProps,
			        registration );

            /* Run the heartbeat manager in this thread. */
            heartbeatManager.run();
            return heartbeatManager.exitCode();
            
        } catch ( Exception e ) {
            e.printStackTrace( System.err );
            // A failure before or during monitoring is reported as -1, the same value
            // HeartbeatManager uses for an error.
            return -1;
        }
    }

    /**
     * Holds all the details of a running server process and maintains a heartbeat.
     * 
     */
    private static final class HeartbeatManager implements Runnable {
        /**
         * Creates an instance of this class.
         * 
         * @param isService <code>true</code> if operating as a headless service.
         * @param tractionCmdArgs TeamPage commands passed.
         * @param p the {@link #process} value
         * @param localStdIn the {@link #localStdIn} value, representing where received
         * commands typically originate
         * @param toStdIn the {@link #toStdIn} value, providing a means to send commands
         * @param fromStdOut the {@link #fromStdOut} value, representing the primary
         * means available to monitor server progress normally
         * @param fromStdErr the {@link #fromStdErr} value, representing the secondary
         * means available to monitor server progress exceptionally
         * @param serverProps the server properties.
         * @param registration the {@link #registration} value.
         * 
         * @return a new instance as described.
         */
        static final HeartbeatManager createInstance(
            boolean isService,
            String[] tractionCmdArgs,
            Process p,
            BufferedReader localStdIn,
            PrintStream toStdIn,
            BufferedReader fromStdOut,
            BufferedReader fromStdErr,
            GetProperty serverProps,
            TimerTaskRegistration registration
        ) {
            int heartbeatInterval =
                SimpleProperties
                .loadInt(
                    serverProps,
                    "heartbeatinterval",
                    DEFAULT_HEARTBEAT_INTERVAL );

            return
            new HeartbeatManager(
                isService,
                tractionCmdArgs,
                p,
                heartbeatInterval,
                registration,
                toStdIn,
                fromStdOut,
                fromStdErr,
                localStdIn
            );
        }

        /**
         * The exit code; -1 until the process has exited.
         */
        private volatile int exitCode = -1;

        /**
         * <code>true</code> if operating as a headless service.
         */
        private final boolean isService;

        /**
         * TeamPage commands passed.
         */
        private final String[] tractionCmdArgs;

        /**
         * The underlying {@link Process} for this instance.
         */
        private final Process process;

        /**
         * The {@link WrapperHeartbeat} interval, as computed from the corresponding
         * bootstrap property.
         */
        private final int heartbeatInterval;

        /**
         * Used to register {@link TimerTask}s on {@link #heartbeatTimer}.
         */
        private final TimerTaskRegistration registration;

        /**
         * The {@link BufferedReader} for the underlying process's output.
         */
        private final BufferedReader fromStdOut;

        /**
         * The {@link BufferedReader} for the underlying process's error.
         */
        private final BufferedReader fromStdErr;

        /**
         * Error output of the underlying process read so far on a line not yet ended, and
         * whether the last character read from it was a carriage return.
         */
        private final StringBuilder pendingStdErr = new StringBuilder();
        private boolean stdErrCr;

        /**
         * The {@link PrintStream} to which to forward input from {@link #localStdIn}.
         */
        private final PrintStream toStdIn;

        /**
         * The local {@link BufferedReader} for standard in.
         */
        private final BufferedReader localStdIn;

        /**
         * The {@link Timer} used to maintain the heartbeat and run registered tasks;
         * lazily initialized.
         */
        private Timer heartbeatTimer;

        /**
         * @param isService the value for the field {@link #isService}
         * @param tractionCmdArgs the value for the field
         *   {@link #tractionCmdArgs}
         * @param p the value for the field {@link #process}
         * @param heartbeatInterval the value for the field
         *   {@link #heartbeatInterval}
         * @param registration the value for the field
         *   {@link #registration}.
         * @param toStdIn the value for the field {@link #toStdIn}
         * @param fromStdOut the value for the field {@link #fromStdOut}
         * @param fromStdErr the value for the field {@link #fromStdErr}
         * @param localStdIn the value for the field {@link #localStdIn}
         */
        private HeartbeatManager(
            boolean isService,
            String[] tractionCmdArgs,
            Process p,
            int heartbeatInterval,
            TimerTaskRegistration registration,
            PrintStream toStdIn,
            BufferedReader fromStdOut,
            BufferedReader fromStdErr,
            BufferedReader localStdIn
        ) {
            this.isService = isService;
            this.tractionCmdArgs = tractionCmdArgs;
            this.process = p;
            this.heartbeatInterval = heartbeatInterval;
            this.registration = registration;
            this.fromStdOut = fromStdOut;
            this.fromStdErr = fromStdErr;
            this.toStdIn = toStdIn;
            this.localStdIn = localStdIn;
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public final void run() {
            /* Run while the process hasn't ended. */
            Exception done;
            try {
                runImpl();
                done = null;
                Debug.err.println(
                    Thread.currentThread().getName()
                    + ": TeamPage Exited, code " + exitCode
                );
                
            } catch ( Exception error ) {
                // Any failure while monitoring leaves exitCode at -1, which the report below shows
                // as a server error along with this exception.
                done = error;
            }

            /* Cancel the heartbeat thread if the process has shut down. */
            if ( heartbeatTimer != null ) {
                Debug.err.println(
                    Thread.currentThread().getName()
                    + ": Cancelling heartbeat thread."
                );
                heartbeatTimer.cancel();
            }

            /* Report exit status of the underlying process by code. */
            System.err.print( "\n" + Thread.currentThread().getName() + ": " );
            
            switch ( exitCode ) {
                /* The Java VM returned code 1. */
                case 1:
                    Debug.err.println(
                        Thread.currentThread().getName()
                        + ": The Java VM returned a code 1. "
                        + "This usually indicates an error on the" +
                        "\ncommand line, e.g. an incorrect argument, "
                        + "or passing an argument not supported" +
                        "\nby the present version of the JVM. "
                        + "The following arguments were passed to the JVM\n"
                    );
                    // The JVM arguments are listed only for code 1, to help diagnose a bad command
                    // line.
                    for ( int i = 0; i < tractionCmdArgs.length; i++ )
                        Debug.err.println( i + " --> " + tractionCmdArgs[ i ] + " " );
                    System.out.println();
                    break;
                    
                case -1:
                    if ( done == null )
                        Debug.err.println(
                            Thread.currentThread().getName()
                            + ": The TeamPage server signaled an error.");
                    else {
                        Debug.err.println(
                            Thread.currentThread().getName() +
                            ": The TeamPage server signaled an error:");
                        done.printStackTrace( System.err );
                    }
                    break;
                
                default:
                    Debug.err.println(
                        Thread.currentThread().getName() +
                        ": TeamPage exit code " + exitCode);
                    break;
            }
        }

        /**
         * @return the cached value of the exit code for the underlying server process,
         * or the default (fail) exit code if the run method has not completed its work
         * yet
         * 
         */
        public final int exitCode() {
            return exitCode;
        }

        /**
         * Monitors the underlying server process, inspecting state intermittently and
         * forwarding outputs, until termination is determined.
         * 
         * @throws IOException if there is a problem reading from {@link
         * HeartbeatManager#fromStdOut} or {@link HeartbeatManager#fromStdErr}.
         * 
         */
        private final void runImpl() throws IOException {
            
            /* Run until the process has shut down. */
            boolean complete = false;
            while ( !complete ) {
                handleTeamPageStdOut(); /* Inspect process output. */
                handleTeamPageStdErr(); /* Inspect process error. */
                handleLocalStdIn(); /* Forward process input, if applicable. */
                
                /* Pause for a bit. */
                ThreadsUtil.tryToSleep( heartbeatInterval );

                /* Determine if the process has exited. */
                if ( !process.isAlive() ) {
                    try {
                        exitCode = process.exitValue();
                        complete = true;
                        /* Echo any output written just before the exit. */
                        handleTeamPageStdOut();
                        handleTeamPageStdErr();
                        /* Relay a last error line without a line end. */
                        if ( pendingStdErr.length() > 0 ) System.err.println( pendingStdErr );
                    } catch ( IllegalThreadStateException e ) {
                        /* Still running. */
                    }
                }
            }
        }

        /**
         * Inspects process output and forwards it accordingly.
         * 
         * @throws IOException
         * 
         */
        private final void handleTeamPageStdOut() throws IOException {
            /* Retrieve and echo any output pending on standard out. */
            while ( fromStdOut.ready() ) {
                String s = fromStdOut.readLine();
                if ( s == null) continue;
                
                // The start-signal line is consumed and not echoed. Because startHeartbeat returns
                // early once the timer exists, repeated signals do not start a second timer.
                if ( s.contains( HEARTBEAT_START_SIGNAL) ) {
                    if ( !startHeartbeat() ) {
                        throw
                        new RuntimeException(
                            Thread.currentThread().getName() +
                            " wrapper is already exiting."
                        );
                    }
                } else {
                    System.out.println( s );
                    System.out.flush();
                }
            }
        }

        /**
         * Starts a heartbeat thread using the bootstrap property
         * <code>heartbeatinterval</code> as the wait period between
         * "beats" of the heartbeat.
         * 
         * @return <code>true</code> if a new heartbeat thread is started or if a
         * heartbeat thread was already running, <code>false</code> if
         * {@link TimerTaskRegistration#onHeartbeatSetup(Timer)} returned
         * <code>false</code>.
         * 
         */
        private final boolean startHeartbeat() {
            if ( heartbeatTimer != null ) return true;

            Debug.err.println(
                Thread.currentThread().getName() +
                ": Starting heartbeat thread.");
            
            // A daemon timer cannot keep the wrapper JVM alive after the main thread finishes.
            heartbeatTimer = new Timer( "Heartbeat Timer", true );

            /* Let the registration add its tasks, or veto the heartbeat. */
            if ( !registration.onHeartbeatSetup( heartbeatTimer ) ) {
                heartbeatTimer.cancel();
                return false;
            }

            /* Then schedule the heartbeat task. */
            HeartbeatTimerTask hb =
                new HeartbeatTimerTask( toStdIn );
            // The first beat fires at once, then one every heartbeatInterval ms, for example every
            // 1000 ms by default. Fixed-rate scheduling catches up after delays rather than
            // drifting.
            heartbeatTimer.scheduleAtFixedRate(
                hb,
                0,
                heartbeatInterval );

            return true;
        }

        /**
         * Inspects process error output and forwards it accordingly.
         * 
         * @throws IOException
         * 
         */
        private final void handleTeamPageStdErr() throws IOException {
            /* Retrieve and echo any error pending on standard err. */
            while ( fromStdErr.ready() ) {
                /* Read a character at a time: readLine would block on a prompt without a line end. */
                int c = fromStdErr.read();
                boolean crLf = stdErrCr && c == '\n';
                stdErrCr = ( c == '\r' );
                if ( crLf ) continue; /* The line already ended at the CR. */
                if ( c != '\n' && c != '\r' ) {
                    if ( c >= 0 ) pendingStdErr.append( (char) c );
                    continue;
                }
                String s = pendingStdErr.toString();
                pendingStdErr.setLength( 0 );
                
                /* Keep progress lines on a single console line. */
                if ( s.contains( "Progress" ) )
                    System.err.print(s + "\r");
                else
                    System.err.println(s);
                System.err.flush();
            }
        }

        /**
         * Inspects console commands and forwards them accordingly, unless running as a
         * service.
         * 
         */
        private final void handleLocalStdIn() {
            // Console input is never forwarded when running as a service.
            if ( isService ) return;

            /* Check the local Standard In for commands to pass in. */
            try {
                /* Forward any commands that are ready. */
                while ( localStdIn.ready() ) {
                    String s = localStdIn.readLine();
                    if ( s == null ) continue;
                    
                    // Each forwarded line is flushed at once so the server sees the command
                    // without waiting for a buffer to fill.
                    toStdIn.println( s );
                    toStdIn.flush();
                }
            } catch ( IOException e ) {
                /* Ignored. */
            }
        }
    }

    public static final int getMaximumSecondsToWaitForLockfileClear() {
        // The value comes from the "heartbeatstartupdelay" property and defaults to 120000.
        return
        SimpleProperties
        .loadInt(
            ServerAdmin.getServerData().getProperties(),
            "heartbeatstartupdelay",
            DEFAULT_HEARTBEAT_STARTUP_DELAY );
    }
}
