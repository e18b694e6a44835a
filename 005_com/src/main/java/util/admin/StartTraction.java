package util.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.PrefixPrintWriter;

import core.traction.journal.admin.JournalInfo;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.sdk.admin.AdminRecord_;

/**
 * This utility class is meant to start Traction in a separate JVM and to
 * restart it when the server exits with a restart code. This is necessary to
 * ensure that the server comes up with the proper JVM parms, for example, the
 * heap size.
 */
public class StartTraction {
    static boolean serverReady = false;
    static Process p = null;
    /**
     * Value of {@value} is printed by the heartbeat thread.
     */
    public static final char HEARTBEAT_CHARACTER = '.';
    /** Interval in milliseconds betweeen heartbeats. ({@value} ms) */
    public static final int DEFAULT_HEARTBEAT_INTERVAL = 1000;

    /**
     * Interval in milliseconds that the server can go without sending a
     * heartbeat before the subprocess exits. ({@value} ms)
     */
    public static final int DEFAULT_HEARTBEAT_SHUTDOWN_THRESHOLD = 10000;
    /**
     * Default time in milliseconds to wait for the lockfile to clear when
     * started with "-heartbeat". ({@value} ms)
     */
    public static final int DEFAULT_HEARTBEAT_STARTUP_DELAY = 120000;

    public static final String HEARTBEAT_START_SIGNAL = "Server process is now listenening for a heartbeat.";

    /**
     * Registers the shutdown hook through Runtime.addShutdownHook.
     */
    private static void setupShutdownHook() {
        // Reflection is used so that VMs without Runtime.addShutdownHook
        // only get a warning instead of failing.

        try {
            // see if running on 1.3 VM
            Class<?> runtimeClass = Runtime.class;
            Method hookMethod = runtimeClass.getMethod("addShutdownHook",
                    Thread.class);

            // if no exception, we're running on 1.3 so, add the hook
            Runtime rt = Runtime.getRuntime();
            // The hook waits for Enter, which keeps the console open after an unexpected end of
            // this launcher.
            hookMethod.invoke(rt, createShutdownHook());
        } catch (NoSuchMethodException nsme) {
            // only 1.3 has public int addShutdownHook(Thread t)
            System.err
                    .println("StartTraction: Running on pre-1.3 VM; no shutdown hook added.");
        } catch (SecurityException se) {
            // if prevented via properties, can't set hook
            System.err
                    .println("StartTraction: WARNING: Shutdown hook not added; permission denied.");
        } catch (InvocationTargetException ite) {
            // if an exception occurs within invoke, report it
            Throwable te = ite.getTargetException();
            System.err
                    .println("StartTraction: WARNING: Shutdown hook addition failed: "
                            + te.getClass().getName() + ": " + te.getMessage());
        } catch (IllegalAccessException iae) {
            // this should never happen unless 1.3 changed to not be public
            System.err
                    .println("StartTraction: WARNING: Runtime.addShutdownHook() not public? VM bug?");
        }
    }

    /**
     * Creates a ShutdownHook, which terminates the heartbeat thread (if the
     * "-heartbeat" flag was used) and gives instructions on how to shut down
     * the server before waiting for Enter.
     */
    private static Runnable createShutdownHook() {
        return (new Thread() {
            @Override
            public void run() {
                // kill heartbeat thread
                if (heartbeatTimer != null) {
                    System.err
                            .println("StartTraction: Cancelling heartbeat thread.");
                    heartbeatTimer.cancel();
                }
                System.err
                        .println("StartTraction: press enter or EOF to exit.");
                // On non-Windows systems only a wait for Enter is done; the setup page hint is
                // printed just on Windows.
                if (System.getProperty("os.name").toLowerCase().indexOf(
                        "windows") < 0) {
                    try {
                        System.in.read();
                    } catch (Exception e) {
                    }
                } else {
                    GetProperty sp = ServerAdmin
                            .getServerDataInterpreter().getPropertiesNoDefaults();
                    System.err.println("");
                    System.err
                            .println("If you ran with -heartbeat, Traction should now shut down. Otherwise,");

                    System.err
                            .println("to shut down your Traction server, please go to Server Setup at");
                    String port = SimpleProperties.loadString(sp, "port", "?");
                    System.err.println("http://localhost:" + port
                            + "/traction?handler=serversetup");
                    System.err
                            .println("and click the \"shutdown\" button. Then press Enter to continue.");
                    System.err.println("");

                    try {
                        System.in.read();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private static boolean curdbLocked() {
        // Any error counts as "not locked", which lets the heartbeat wait end at once.
        try {
            return ServerAdmin.getDbList()
                    .getCurrentSelected()
                    .isLocked(startTractionDebugErr());
        } catch (Exception e) {
            e.printStackTrace(Debug.err);
            return false;
        }
    }

    /** @see #startTractionDebugLog() */
    private static final PrintWriter startTractionDebugErr() {
        return new PrefixPrintWriter(Debug.err, "StartTraction: ");
    }

    /** Writer on the debug log, prefixed with "StartTraction: ". */
    private static final PrintWriter startTractionDebugLog() {
        return new PrefixPrintWriter(Debug.log, "StartTraction: ");
    }

    private static boolean curdbDirty() {
        // Any error counts as "not dirty", so no automatic rebuild is scheduled when the check
        // fails.
        try {
            return ServerAdmin.getDbList()
                    .getCurrentSelected()
                    .isDirty(startTractionDebugLog());
        } catch (Exception e) {
            e.printStackTrace(Debug.err);
            return false;
        }
    }

    /**
     * Writes one heartbeat character to the child's stdin per run and flushes so it is sent right
     * away.
     */
    public static class HeartbeatTimerTask extends TimerTask {
        private final PrintStream osp;

        HeartbeatTimerTask(final PrintStream osp) {
            this.osp = osp;
        }

        @Override
        public void run() {
            osp.print(HEARTBEAT_CHARACTER);
            osp.flush();
        }
    }

    /**
     * Set only when the child prints the heartbeat signal; both the shutdown hook and the exit
     * handler cancel it if present.
     */
    protected static Timer heartbeatTimer = null;

    public static void main(String args[]) {
        Util.basicInitForOtherProcess(args);
        setupShutdownHook();
        boolean rebuild = false;
        boolean migrate2webdav = false;
        boolean relayStdin = true;

        // restart loop start.
        while (true) {
            int exitValue = -1;
            try {
                // Convert the args to an array of strings that
                // the Java VM can read on the command line

                // Retrieve the server data
                PropStore2 sp = ServerAdmin.getServerDataInterpreter()
                        .getPropStoreForReadWrite(
                                BootstrapUtil.getSuperUserContext());

                Runtime rt = Runtime.getRuntime();
                // Slots 0 to 7 are fixed (java path, -cp, classpath, -Xmx, -Xms, headless, jvm
                // mode, encoding); user jvmoptions are inserted after them and the command-line
                // args after those.
                int num_parms_prepended = 8;

                // parse space-separated "jvmoptions" property from from
                // properties, if any
                String jvmoptions_unparsed = SimpleProperties.loadString(sp,
                        "jvmoptions", "");
                jvmoptions_unparsed = jvmoptions_unparsed.trim();
                // Options are split on single spaces, so two spaces in a row produce an empty
                // argument and quoted values containing spaces cannot be expressed.
                String[] jvmoptions = jvmoptions_unparsed.split(" ");
                // An empty property still splits into one empty element, so the count is only
                // added when something was set; otherwise the array would carry an empty slot.
                if (!jvmoptions_unparsed.equals("")) {
                    num_parms_prepended += jvmoptions.length; // we use 8 +
                    // user-set
                    // parms
                }

                // The layout is fixed-parms, jvmoptions, args, then NUM_PARMS_APPENDED trailing
                // flags. With 2 jvmoptions and 3 args the array length is 8 + 2 + 3 + 3 = 16.
                String[] tractionCmd = new String[args.length
                        + num_parms_prepended + NUM_PARMS_APPENDED];

                tractionCmd[0] = System.getProperty("java.home")
                        + File.separator + "bin" + File.separator + "java";

                tractionCmd[1] = "-cp";
                try {
                    // If the classpath cannot be built, slot 2 stays null and the exec call later
                    // in this iteration fails; the outer catch then reports it and the loop
                    // retries.
                    tractionCmd[2] = Util.getClasspath();
                } catch (Exception e) {
                    System.err
                            .println("StartTraction: Error while configuring classpath:");
                    e.printStackTrace(System.err);
                }

                // The property is read as a count of megabytes and multiplied by 1,000,000, so the
                // default 256 gives "-Xmx256000000" bytes rather than a binary megabyte value.
                long mx = SimpleProperties.loadLong(sp, "vmmaxheapsize", 256) * 1000000;
                tractionCmd[3] = "-Xmx" + mx;

                // Same decimal scaling as the maximum heap: the default 64 gives "-Xms64000000".
                long ms = SimpleProperties.loadLong(sp, "vminitialheapsize", 64) * 1000000; 
                tractionCmd[4] = "-Xms" + ms;

                // Run the VM headless.
                tractionCmd[5] = "-Djava.awt.headless=true";
                
                // Only "-server" (any case) is passed through; any other jvmmode value makes slot
                // 6 repeat the headless option from slot 5, so the child never receives an
                // arbitrary mode string.
                tractionCmd[6] = SimpleProperties.loadString(sp,"jvmmode", "-client");
                if (!tractionCmd[6].equalsIgnoreCase("-server")) {
                    tractionCmd[6] = tractionCmd[5];
                }

                tractionCmd[7] = "-Dfile.encoding=UTF8";

                // User-specified JVM options follow the fixed parms,
                // starting at index 8.
                if (!jvmoptions_unparsed.equals("")) {
                    for (int i = 0; i < jvmoptions.length; i++) {
                        tractionCmd[7 + (i + 1)] = jvmoptions[i];
                    }
                }

                // Flags consumed by this launcher are replaced by "-ignored" instead of being
                // removed, so every arg keeps its index and the array size computed above stays
                // correct.
                for (int i = args.length - 1; i >= 0; i--) {
                    if (args[i].equals("-rebuild")) {
                        rebuild = true;
                        // args is modified in place, so on a restart "-rebuild" is no longer seen
                        // here; the rebuild flag for later starts comes only from the exit code
                        // handling.
                        args[i] = "-ignored";
                    }

                    if (args[i].equals("-migrate2webdav")) {
                        migrate2webdav = true;
                        args[i] = "-ignored";
                    }

                    if (args[i].equals("-winservice")
                            || args[i].equals("-daemon")) {
                        relayStdin = false;
                        args[i] = "-ignored";
                    }

                    // wait for lockfile removal before starting when "-heartbeat" flag is used
                    if (args[i].equals("-heartbeat")) {
                        boolean allowStartup = !curdbLocked();
                        int max = SimpleProperties.loadInt(sp, "heartbeatstartupdelay", DEFAULT_HEARTBEAT_STARTUP_DELAY); // ms
                        // The wait is counted in whole seconds, one check per second, so a delay
                        // below 1000 ms gives no wait at all and the default 120000 gives up to
                        // 120 checks.
                        int secs = max / 1000; // seconds
                        // loop and wait until journal.lck is gone or timeout

                        while (true) {
                            if (allowStartup) {
                                // journal.lck is clear
                                break;
                            }

                            if (secs <= 0) {
                                // out of time
                                break;
                            }

                            System.err
                                    .print("StartTraction: Waiting for lockfile to clear "
                                            + secs + "...    \r");
                            Thread.sleep(1000);
                            allowStartup = !curdbLocked();
                            secs--;
                        }

                        Debug.err.println(""); // ends the whitespace
                        // printed above

                        if (!allowStartup) {
                            Debug.err.println("");
                            Debug.err
                                    .println("StartTraction: Lock file from previous Traction instance is still present.");
                            Debug.err
                                    .println("Either Traction is still running or it did not shut down");
                            Debug.err
                                    .println("cleanly. If no java(.exe) process is running, please remove");
                            Debug.err
                                    .println("the lockfile and start Traction again. Otherwise, try starting");
                            Debug.err
                                    .println("again once the running instance exits.");
                        } else {
                            Debug.err
                                    .println("StartTraction: Lockfile clear. Starting Traction...");
                        }
                    }
                    // Each arg lands after the fixed parms and jvmoptions, e.g. with no jvmoptions
                    // args[0] goes to slot 8.
                    tractionCmd[i + num_parms_prepended] = args[i];
                }

                // A dirty journal schedules an automatic meta index rebuild
                // without the full-text index; on the start after that, the
                // saved full-text setting is restored and the auto-rebuild
                // flags are cleared.
                boolean autorebuild = SimpleProperties
                        .loadBoolean(sp, "autorebuild", false);
                boolean ftbuild = SimpleProperties.loadBoolean(sp, "ftbuild",
                        true);
                boolean autorebuild_ftbuild = SimpleProperties.loadBoolean(sp,
                        "autorebuild_ftbuild", false);
                boolean skipRebuildPrompt = false;

                // The autorebuild guard stops a second dirty start from overwriting
                // autorebuild_ftbuild with the already-forced false ftbuild value, which would
                // lose the user's full-text setting.
                if (curdbDirty() && !autorebuild) {
                    Debug.err
                            .println("StartTraction: Dirty flag found in journal.  Attempting automatic meta index rebuild.");
                    try {
                        // The current full-text setting is saved before ftbuild is forced off, so
                        // the next start after the rebuild can restore it.
                        SimpleProperties.saveBoolean(sp, "autorebuild_ftbuild",
                                ftbuild);
                        SimpleProperties.saveBoolean(sp, "ftbuild", false);
                        SimpleProperties.saveBoolean(sp, "autorebuild", true);
                        SimpleProperties.saveBoolean(sp, "rebuild", true);
                        // we want to skip the rebuild prompt for the
                        // automatic rebuild
                        skipRebuildPrompt = true;
                        // All four properties are committed together only after they are set; if
                        // the commit throws, skipRebuildPrompt is already true but the properties
                        // may not be stored.
                        sp.commitChanges(AdminRecord_.createInstance());
                    } catch (Exception e) {
                        e.printStackTrace(Debug.err);
                    }
                } else if (autorebuild) {
                    // check and handle any pending rebuilds

                    // Properties are reloaded for an up-to-date
                    // list of properties.
                    sp = ServerAdmin.getServerDataInterpreter()
                            .getPropStoreForReadWrite(
                                    BootstrapUtil.getSuperUserContext());
                    JournalInfo<?> jinfo = ServerAdmin.getJournalInfo();
                    // Only a message is printed for a non-file journal; the restore work below
                    // still runs.
                    if (!(jinfo instanceof TsiDbFileJournalInfo)) {
                        System.err
                                .println("Can't finish auto-rebuild from StartTraction for non-file system based journal.");
                    }
                    String success_message = "IMPORTANT MESSAGE:\n"
                            + "\n"
                            + "Traction detected and successfully repaired a problem with your\n"
                            + "metadata index files that was likely caused by rebooting the system or\n"
                            + "forcibly terminating the Traction process before it could finish\n"
                            + "writing data to disk. \n\n"
                            + "Traction repaired the problem by rebuilding the metadata index to\n"
                            + "prevent further problems.  \n\n"
                            + "However, to save time, your full-text index was not rebuilt.  We\n"
                            + "recommend that you run a normal rebuild at your earliest convenience\n"
                            + "in order to make sure that no entries are missing from your full-text\n"
                            + "index.  Please refer to the online help for rebuild instructions.";

                    PropStore dbDotProperties = jinfo
                            .getJournalDataInterpreter()
                            .getPropStoreForReadWrite(
                                    BootstrapUtil.getSuperUserContext());

                    boolean fulltextUsed = SimpleProperties.loadBoolean(sp,
                            "autorebuild_ftbuild", true);
                    String rebuildWarning = SimpleProperties.loadString(
                            dbDotProperties, "rebuild_warning", null);
                    // The warning is only stored when full text was in use and no earlier warning
                    // exists, so a pending warning is never replaced.
                    if (fulltextUsed && rebuildWarning == null) {
                        SimpleProperties.saveString(dbDotProperties,
                                "rebuild_warning", success_message);
                    }
                    dbDotProperties.commitChanges(AdminRecord_.createInstance());
                    // This uses the value read before sp was reloaded; it restores the setting
                    // saved by the dirty-journal branch on the previous start.
                    SimpleProperties.saveBoolean(sp, "ftbuild",
                            autorebuild_ftbuild);
                    // Saving null is used to clear these keys so the next start takes the normal
                    // path again.
                    SimpleProperties.saveString(sp, "autorebuild", null);
                    SimpleProperties
                            .saveString(sp, "autorebuild_ftbuild", null);
                    sp.commitChanges(AdminRecord_.createInstance());
                }

                // Get rebuild/migrate2webdav flags ready
                tractionCmd[args.length + num_parms_prepended] = rebuild ? "-rebuild"
                        : "-ignored";
                tractionCmd[args.length + num_parms_prepended + 1] = migrate2webdav ? "-migrate2webdav"
                        : "-ignored";
                // skip rebuild prompt if every thing is automatic
                tractionCmd[args.length + num_parms_prepended + 2] = skipRebuildPrompt ? "-noExitKeypress"
                        : "-ignored";

                // Go and execute the JVM
                String cmdline = "";
                for (int i = 0; i < tractionCmd.length; i++) {
                    cmdline += tractionCmd[i];
                    cmdline += (i == tractionCmd.length - 1) ? "" : " ";
                }
                Debug.log
                        .println("StartTraction: Starting Traction with command line:");
                Debug.log.println(cmdline);

                // exec JVM
                p = rt.exec(tractionCmd);

                InputStream is = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bisr = new BufferedReader(isr);

                InputStream es = p.getErrorStream();
                InputStreamReader esr = new InputStreamReader(es);
                BufferedReader besr = new BufferedReader(esr);

                OutputStream os = p.getOutputStream();
                PrintStream osp = new PrintStream(os);
                BufferedReader stdin = new BufferedReader(
                        new InputStreamReader(System.in));

                int heartbeatInterval = SimpleProperties.loadInt(sp,"heartbeatinterval", DEFAULT_HEARTBEAT_INTERVAL);
                // detect if the heartbeat signal string is set
                String s;
                try {
                    while (true) {
                        // handle the STDOUT from server
                        if (bisr.ready()) {
                            s = bisr.readLine();
                            if (s != null) {
                                // The child prints this line when it is ready to read heartbeats,
                                // so the timer is only started then; the line itself is not
                                // echoed.
                                if (s.indexOf(HEARTBEAT_START_SIGNAL) > -1) {
                                    Debug.err
                                            .println("StartTraction: Starting heartbeat thread.");
                                    heartbeatTimer = new Timer(
                                            "Heartbeat Timer", true);
                                    HeartbeatTimerTask hb = new HeartbeatTimerTask(
                                            osp);
                                    // The daemon timer writes a character to the child's stdin
                                    // right away and then every interval, so the child can notice
                                    // a dead parent when the characters stop arriving.
                                    heartbeatTimer.scheduleAtFixedRate(hb, 0,
                                            heartbeatInterval);
                                } else {
                                    // print the raw output
                                    System.out.println(s);
                                    System.out.flush();
                                }
                            }
                            // keep reading STDOUT while lines are available
                            continue;
                        }

                        // handle the STDERR from server
                        while (besr.ready()) {
                            s = besr.readLine();
                            if (s != null) {
                                // Progress lines end in a carriage return so that the next one
                                // overwrites them on the console.
                                if (s.indexOf("Progress") > -1) {
                                    System.err.print(s + "\r");
                                } else {
                                    System.err.println(s);
                                }
                                System.err.flush();
                            }
                        }

                        // handle the STDIN from the user
                        if (relayStdin) {
                            try {
                                // ready() avoids blocking on readLine when no input is
                                // waiting, since this loop must keep polling the child's output.
                                while (stdin.ready()) {
                                    s = stdin.readLine();
                                    if (s != null) {
                                        osp.println(s);
                                        osp.flush();
                                    }
                                }
                            } catch (IOException ex) {
                                // stdin errors are ignored
                            }
                        }

                        // Sleep for a while
                        Thread.sleep(heartbeatInterval);

                        // Try getExitValue and see if you get an
                        // IllegalThreadStateException
                        // exception. If you don't, the JVM exited;
                        // Then cleanup and exit out of the loop
                        try {
                            // exitValue throws IllegalThreadStateException while the child is
                            // still running; once it returns, the thrown exception leaves the loop
                            // with exitValue set.
                            exitValue = p.exitValue();
                            // An exited child may still have lines in its pipes: relay them before leaving.
                            if (bisr.ready() || besr.ready()) continue;
                            throw new Exception("StartTraction: Traction Exited, code "
                                    + exitValue);
                        } catch (IllegalThreadStateException done) {
                            // do nothing; JVM isn't done
                        }
                    }
                } catch (Exception done) {
                    if (heartbeatTimer != null) {
                        Debug.err
                                .println("StartTraction: Cancelling heartbeat thread.");
                        heartbeatTimer.cancel();
                    }
                    System.err.print("\nStartTraction: ");
                    switch (exitValue) {
                    // -1 means the loop ended without an exit value from the child, e.g. a read or
                    // exec error.
                    case -1:
                        Debug.err
                                .println("StartTraction: The Traction server signaled an error:");
                        done.printStackTrace(System.err);
                        break;
                    case 1:
                        Debug.err
                                .println("StartTraction: The Java VM returned a code 1.  This usually indicates an error on the\n"
                                        + "command line, e.g. an incorrect argument, or passing an argument not supported\n"
                                        + "byt the present version of the JVM.  You passed the following arguments to the\n"
                                        + "JVM:\n");
                        for (int i = 0; i < tractionCmd.length; i++) {
                            Debug.err.println(i + " --> " + tractionCmd[i]
                                    + " ");
                        }

                        System.out.println("");
                        break;
                    default:
                        Debug.err
                                .println("StartTraction: Traction exit code "
                                        + exitValue);
                    }

                    migrate2webdav = false;
                    // Only codes 3, 4 and 5 cause a restart; every other code, including 0 and -1,
                    // ends this launcher with that same code.
                    if (exitValue >= 3 && exitValue < 6) {
                        // exit codes 3-5 request a restart; 4 also requests
                        // a rebuild, 5 a WebDAV migration
                        if (exitValue==4){rebuild = true;}else{rebuild = false;}
                        if (exitValue==5){migrate2webdav = true;}
                                                                           
                        Debug.err.println("StartTraction: Restarting server...");
                        osp.close();
                        bisr.close();
                        besr.close();
                    } else {
                        // we are terminating TSP instance.
                        try {

                            // halt skips shutdown hooks, so the hook that waits for Enter does not
                            // run on a normal termination; System.exit below is used only if halt
                            // cannot be called.
                            Class runtimeClass = Class
                                    .forName("java.lang.Runtime");
                            Method haltMethod = runtimeClass.getMethod("halt",
                                    new Class[] { Integer.TYPE });
                            haltMethod.invoke(Runtime.getRuntime(),
                                    new Object[] { new Integer(exitValue) });
                        } catch (Exception nsme) {
                            // halt is not available; exit directly
                            System.err
                                    .println("StartTraction: Unexpected situation: can't shutdown via halt, so using Shutdown.");
                            System.exit(exitValue);
                        }
                    }
                } // End try/catch and detect if JVM exited
            } catch (Exception autoex) {
                // Any failure in an iteration is printed and the loop starts over, so a persistent
                // error repeats without end.
                autoex.printStackTrace(System.err);
            }

            // Things that must be reinitialized before the server restarts
            Util.forceReinitServerData();
        }// end while loop
    } // end start

    /**
     * Number of flags ({@value}) appended after the arguments: rebuild,
     * migrate2webdav and noExitKeypress.
     */
    static final int NUM_PARMS_APPENDED = 3;
}
