package util.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import tsi.admin.ServerAdmin;

/**
 * Watches a launched server process, relays its output and console input, and sends it a steady
 * heartbeat once it asks for one.
 */
public class WrapperHeartbeat {
    public static final char HEARTBEAT_CHARACTER = '.';
    /**
     * Intervals are in milliseconds; this value is both the poll sleep and the heartbeat period.
     */
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 1000;
    public static final int DEFAULT_HEARTBEAT_SHUTDOWN_THRESHOLD = 10000;
    public static final int DEFAULT_HEARTBEAT_STARTUP_DELAY = 120000;
    /**
     * The server prints this line on stdout to request a heartbeat; the line is consumed and not
     * echoed.
     */
    public static final String HEARTBEAT_START_SIGNAL = "Server process is now listenening for a heartbeat.";

    /**
     * Called when the heartbeat timer is created; returning false aborts the heartbeat.
     */
    @FunctionalInterface
    public interface TimerTaskRegistration {
        boolean onHeartbeatSetup(Timer heartbeatTimer);
    }

    private static class HeartbeatTimerTask extends TimerTask {
        private final PrintStream out;

        private HeartbeatTimerTask(PrintStream out) {
            this.out = out;
        }

        @Override
        public final void run() {
            // The flush is needed so that each beat reaches the child right away and is not held
            // in the buffer.
            out.print(HEARTBEAT_CHARACTER);
            out.flush();
        }
    }

    /**
     * This runs synchronously in the current thread and returns the exit status of the Server process.
     *
     * @param isService true if this wrapper is running as a service.
     * @param tractionCmdArgs the Server JVM launch command and arguments for debugging.
     * @param p the Server process being launched.
     * @param serverProps the server properties.
     * @param registration the handler to set up the heartbeat.
     * @return the exit value of the Server process, or -1 on error.
     */
    public static final int waitForExit(boolean isService, String[] tractionCmdArgs, Process p,
            GetProperty serverProps, TimerTaskRegistration registration) {
        try {
            HeartbeatManager heartbeatManager = HeartbeatManager.createInstance(isService, tractionCmdArgs, p, serverProps, registration);

            heartbeatManager.run();

            return heartbeatManager.exitCode();
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            return -1;
        }
    }

    /**
     * This class assumes the server process is still running, and it handles reading any
     * progress and error messages from that and sending user input from stdin to that.
     * Once the server process signals that it is listening, a heartbeat is sent to it
     * at a fixed rate until the process exits.
     *
     * @see WrapperHeartbeat#waitForExit(boolean, String[], Process, GetProperty, TimerTaskRegistration)
     */
    private static final class HeartbeatManager implements Runnable {
        static final HeartbeatManager createInstance(boolean isService, String[] tractionCmdArgs, Process p,
                GetProperty serverProps, TimerTaskRegistration registration) {
            // Both pipes are read with UTF-8, so the child must write UTF-8 for lines to decode
            // correctly.
            BufferedReader fromStdOut = p.inputReader(StandardCharsets.UTF_8);
            BufferedReader fromStdErr = p.errorReader(StandardCharsets.UTF_8);
            PrintStream toStdIn = new PrintStream(p.getOutputStream());
            BufferedReader localStdIn = new BufferedReader(new InputStreamReader(System.in));

            int heartbeatInterval = SimpleProperties.loadInt(serverProps, "heartbeatinterval", DEFAULT_HEARTBEAT_INTERVAL);

            return new HeartbeatManager(isService, tractionCmdArgs, p, heartbeatInterval, registration, fromStdOut,
                    fromStdErr, toStdIn, localStdIn);
        }

        /**
         * This stays -1 until the process exit value is read, and -1 is reported as an error.
         */
        private volatile int exitCode = -1;
        private final boolean isService;
        private final String[] tractionCmdArgs;
        private final Process p;
        private final int heartbeatInterval;
        private final TimerTaskRegistration registration;
        private final BufferedReader fromStdOut;
        private final BufferedReader fromStdErr;
        private final PrintStream toStdIn;
        private final BufferedReader localStdIn;
        private Timer heartbeatTimer;
        private final StringBuilder pendingStdOut = new StringBuilder();

        private HeartbeatManager(boolean isService, String[] tractionCmdArgs, Process p, int heartbeatInterval,
                TimerTaskRegistration registration, BufferedReader fromStdOut, BufferedReader fromStdErr, PrintStream fromStdIn, BufferedReader localStdIn) {
            this.isService = isService;
            this.tractionCmdArgs = tractionCmdArgs;
            this.p = p;
            this.heartbeatInterval = heartbeatInterval;
            this.registration = registration;
            this.fromStdOut = fromStdOut;
            this.fromStdErr = fromStdErr;
            this.toStdIn = fromStdIn;
            this.localStdIn = localStdIn;
        }

        @Override
        public final void run() {
            Exception done;
            try {
                runImpl();
                done = null;

                // exitCode has already been set here, because runImpl returns only after reading
                // the exit value.
                Debug.err.println("StartTeamPage: TeamPage Exited, code " + exitCode);
            }
            catch (Exception error) {
                done = error;
            }

            // Cancelling the timer stops the heartbeat; the thread is a daemon in any case, so it
            // would not keep the JVM alive.
            if (heartbeatTimer != null) {
                Debug.err.println("StartTeamPage: Cancelling heartbeat thread.");
                heartbeatTimer.cancel();
            }

            System.err.print("\nStartTeamPage: ");
            switch (exitCode) {
            case -1: // an error, or the process exit code was never read
                if (done == null) {
                    Debug.err.println(
                            "StartTeamPage: The TeamPage server signaled an error.");
                } else {
                    Debug.err.println(
                            "StartTeamPage: The TeamPage server signaled an error:");
                    done.printStackTrace(System.err);
                }
                break;
            case 1:
                Debug.err.println("StartTeamPage: The Java VM returned a code 1. This usually indicates an error on the\n"
                        + "command line, e.g. an incorrect argument, or passing an argument not supported\n"
                        + "by the present version of the JVM. The following arguments were passed to the JVM\n");
                for (int i = 0; i < tractionCmdArgs.length; i++) {
                    Debug.err.println(i + " --> " + tractionCmdArgs[i] + " ");
                }
                System.out.println();
                break;
            default:
                Debug.err.println("StartTeamPage: TeamPage exit code " + exitCode);
                break;
            }
        }

        public final int exitCode() {
            return exitCode;
        }

        /**
         * Polls once per heartbeat interval, so relayed output and the exit are noticed up to one
         * interval late.
         */
        private final void runImpl() throws IOException {
            boolean complete = false;
            while (!complete) {
                //copy things along...
                handleTeamPageStdOut();
                handleTeamPageStdErr();
                handleLocalStdIn();

                // Output is drained before the liveness check on each pass, and once more after
                // the exit, so the final output is relayed before the loop ends.
                ThreadsUtil.tryToSleep(heartbeatInterval);

                if (!p.isAlive()) {
                    try {
                        exitCode = p.exitValue();
                        complete = true;
                        handleTeamPageStdOut();
                        handleTeamPageStdErr();
                    }
                    catch (IllegalThreadStateException e) {
                        // never mind
                    }
                }
            }
            // A last line without a line end is still relayed.
            if (pendingStdOut.length() > 0) {
                System.out.println(pendingStdOut);
                System.out.flush();
            }
        }

        private final void handleTeamPageStdOut() throws IOException {
            // TODO ensure that null is only returned when the stream is closed, then break out of loop and return rather than loop endlessly
            while (this.fromStdOut.ready()) {
                int c = this.fromStdOut.read();
                if (c != '\n') {
                    if (c >= 0 && c != '\r') {
                        pendingStdOut.append((char) c);
                    }
                    continue;
                }
                String s = pendingStdOut.toString();
                pendingStdOut.setLength(0);
                if (s.contains(HEARTBEAT_START_SIGNAL)) {
                    // A false result means registration refused the timer, which is treated as the
                    // wrapper shutting down.
                    if (!startHeartbeat()) {
                        throw new RuntimeException("StartTeamPage wrapper is already exiting.");
                    }
                } else {
                    System.out.println(s);
                    System.out.flush();
                }
            }
        }

        private final boolean startHeartbeat() {
            // Repeated start signals have no effect once the timer exists.
            if (heartbeatTimer != null) {
                return true;
            }

            Debug.err.println("StartTeamPage: Starting heartbeat thread.");

            // The heartbeat is written to the child's stdin on this daemon timer thread,
            // concurrently with console forwarding on the same stream.
            heartbeatTimer = new Timer("Heartbeat Timer", true);

            // register any other timer tasks
            if (!registration.onHeartbeatSetup(heartbeatTimer)) {
                heartbeatTimer.cancel();
                return false;
            }

            HeartbeatTimerTask hb = new HeartbeatTimerTask(toStdIn);

            // fixed-rate scheduling keeps the heartbeat steady for a long-running server
            heartbeatTimer.scheduleAtFixedRate(hb, 0, heartbeatInterval);
            return true;
        }

        private final void handleTeamPageStdErr() throws IOException {
            // TODO ensure that null is only returned when the stream is closed, then break out of loop and return rather than loop endlessly
            while (this.fromStdErr.ready()) {
                String s = this.fromStdErr.readLine();
                if (s == null) {
                    continue;
                }

                if (s.contains("Progress")) {
                    // Progress lines end with a carriage return, so each one overwrites the
                    // previous line in the console.
                    System.err.print(s + "\r");
                } else {
                    System.err.println(s);
                }
                System.err.flush();
            }
        }

        private final void handleLocalStdIn() {
            // TODO ensure that null is only returned when the stream is closed, then break out of loop and return rather than loop endlessly

            // no local console input is forwarded when running as a service
            if (this.isService) {
                return;
            }

            try {
                // ready() lets this relay only input already typed, so the poll loop is not
                // blocked waiting on the console.
                while (this.localStdIn.ready()) {
                    String s = this.localStdIn.readLine();
                    if (s == null) {
                        continue;
                    }
                    toStdIn.println(s);
                    toStdIn.flush();
                }
            }
            catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * The value is read from "heartbeatstartupdelay" and falls back to 120000 when that key is
     * absent.
     */
    public static final int getMaximumSecondsToWaitForLockfileClear() {
        return SimpleProperties.loadInt(ServerAdmin.getServerData().getProperties(),
                "heartbeatstartupdelay", DEFAULT_HEARTBEAT_STARTUP_DELAY);
    }
}
