package util.admin;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.sdk.admin.AdminRecord_;

/**
 * The interactive way to start Traction.  Starts Traction as a separate
 * process, running java with the appropriate CLASSPATH and environment
 * variables.  Monitors the process of the Traction server (watches
 * that the Traction JVM has not exited) and rebuilds the indices as necessary.
 */
public class StartTraction {

  /**
   * This flag is never set to true in this class.
   */
  static boolean serverReady = false;

  static Process p = null;

  public final static char HEARTBEAT_CHARACTER = '.';

  public final static int DEFAULT_HEARTBEAT_INTERVAL = 1000;  // 1 sec

  public final static int DEFAULT_HEARTBEAT_SHUTDOWN_THRESHOLD = 10000; //10 sec

  public final static int DEFAULT_HEARTBEAT_STARTUP_DELAY = 120000; //120 sec

  public static final String HEARTBEAT_START_SIGNAL = "Server process is now listenening for a heartbeat.";

  static final int NUM_PARMS_APPENDED = 3;

  /**
   * Set a shutdown hook on the JVM so that user actions that
   * terminate the current process (such as pressing ctrl-c)
   * happen gracefully.  This is done by wrapping it in a
   * JVM independent JDK 1.3+ shutdown hook.
   */
  private static void setupShutdownHook() {
    try {
      // Runtime.addShutdownHook(Thread) is 1.3 and later only --
      // must invoke reflectively
      Class<?> runtimeClass = Runtime.class;
      // The method is looked up by reflection. A missing method or a denied permission only gives
      // a warning, and launching continues without the hook.
      Method hookMethod = runtimeClass.getMethod("addShutdownHook", Thread.class);
      Runtime rt = Runtime.getRuntime();

      // now invoke the method
      hookMethod.invoke(rt, createShutdownHook());
    } catch (NoSuchMethodException nsme) {
      // must be earlier than 1.3, do nothing
      System.err.println("StartTraction: Running on pre-1.3 VM; no shutdown hook added.");
    } catch (SecurityException se) {
      // insufficient permission to add shutdown hook
      System.err.println("StartTraction: WARNING: Shutdown hook not added; permission denied.");
    } catch (InvocationTargetException ite) {
      // inspect causes of target exceptions
      Throwable te = ite.getTargetException();
      System.err.println("StartTraction: WARNING: Shutdown hook addition failed: " + te.getClass().getName() + ": " + te.getMessage());
    } catch (IllegalAccessException iae) {
      // can't happen, since Runtime.addShutdownHook() is public;
      // if it does, likely a VM bug
      System.err.println("StartTraction: WARNING: Runtime.addShutdownHook() not public? VM bug?");
    }
  }

  /**
   * Creates a shutdown hook that cancels the heartbeat timer and
   * waits for the user to press Enter before the process exits.
   * On Windows it first explains how to shut down the server.
   */
  private static Runnable createShutdownHook() {
    // The hook cancels the heartbeat so the child can notice the lost heartbeat and shut down. It
    // then waits for Enter, which keeps the console open.
    return new Thread() {

      @Override
      public void run() {

        if (heartbeatTimer != null) {
          System.err.println("StartTraction: Cancelling heartbeat thread.");
          heartbeatTimer.cancel();
        }

        System.err.println("StartTraction: press enter or EOF to exit.");
        // Outside Windows it just waits for Enter. On Windows it first prints how to stop the
        // server, using the configured port or "?" if none is set.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0) {
          try {
            System.in.read();
          } catch (Exception e) {
          }
        } else {
          GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
          System.err.println("");
          System.err.println("If you ran with -heartbeat, Traction should now shut down. Otherwise,");
          System.err.println("to shut down your Traction server, please go to Server Setup at");
          String port = SimpleProperties.loadString(sp, "port", "?");
          System.err.println("http://localhost:" + port + "/traction?handler=serversetup");
          System.err.println("and click the \"shutdown\" button. Then press Enter to continue.");
          System.err.println("");
          try {
            System.in.read();
          } catch (Exception e) {
          }
        }
      }
    };
  }

  private static boolean curdbLocked() {
    try {
      return ServerAdmin.getDbList().getCurrentSelected().isLocked(startTractionDebugErr());
    } catch (Exception e) {
      // An unreadable journal counts as unlocked, so a read error never delays startup.
      e.printStackTrace(Debug.err);
      // return locked = false if unable to read journal (something wrong)
      return false;
    }
  }

  private static final PrintWriter startTractionDebugErr() {
    return new PrefixPrintWriter(Debug.err, "StartTraction: ");
  }

  private static final PrintWriter startTractionDebugLog() {
    return new PrefixPrintWriter(Debug.log, "StartTraction: ");
  }

  private static boolean curdbDirty() {
    try {
      return ServerAdmin.getDbList().getCurrentSelected().isDirty(startTractionDebugLog());
    } catch (Exception e) {
      // An unreadable journal counts as clean, so no automatic rebuild is started.
      e.printStackTrace(Debug.err);
      return false;
    }
  }

  /**
   * Writes the heartbeat character to the child process's input
   * and flushes it each time the timer fires.
   */
  public static class HeartbeatTimerTask extends TimerTask {

    HeartbeatTimerTask (PrintStream osp) {
      this.osp = osp;
    }

    private final PrintStream osp;

    public void run() {
      osp.print(HEARTBEAT_CHARACTER);
      osp.flush();
    }
  }

  protected static Timer heartbeatTimer = null;

  public static void main(String args[]) {
    ThreadsUtil.tryToSetCurrentThreadName("StartTraction");
    Util.basicInitForOtherProcess(args, true);
    Util.migrateServerProperties();
    setupShutdownHook();
    int exitValue = -1;
    boolean rebuild = false, migrate2webdav = false;
    boolean relayStdin = true;
    // Each pass starts one child process. Restart exit codes bring control back here, and the
    // server data is reloaded before the next pass.
    for (;;) {
      exitValue = -1;
      try {

        PropStore sp = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        Runtime rt = Runtime.getRuntime();

        int num_parms_prepended = 8;

        // Get jvm options, store in jvmoptions and ready to use in jvmoptions[]
        String jvmoptions_unparsed = Util.getJvmOptionsValue(SimpleProperties.loadTrimmedOrEmpty(sp,"jvmoptions"));
        String[] jvmoptions = jvmoptions_unparsed.split(" ");
        // Splitting an empty string yields one empty element, so the options are only added when
        // the property is non-empty.
        if (!jvmoptions_unparsed.isEmpty()) {
          num_parms_prepended += jvmoptions.length;
        }

        List<String> tractionCmd = new ArrayList<>();
        tractionCmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        tractionCmd.add("-cp");

        // A classpath failure is reported, but the command is still built and run without the
        // classpath value.
        try {
          tractionCmd.add(Util.getClasspath());
        } catch (Exception e) {
          System.err.println("StartTraction: Error while configuring classpath:");
          e.printStackTrace(System.err);
        }

        // Get current maximum heap size setting in bytes, e.g. typically 1024000000L
        long mx = SimpleProperties.loadLong(sp, "vmmaxheapsize", 1024L) * 1000000L;
        tractionCmd.add("-Xmx" + mx);

        // Get current initial heap size setting in bytes, e.g. typically 128000000L
        long ms = SimpleProperties.loadLong(sp, "vminitialheapsize", 128L) * 1000000L;
        tractionCmd.add("-Xms" + ms);

        // Adds properties required by TeamPage.
        Util.addRequiredArgumentsForTeamPage(tractionCmd);

        // Add items from the "JVM Options" property
        if(!jvmoptions_unparsed.isEmpty()) { Collections.addAll(tractionCmd, jvmoptions); }

        int sz = args.length;

        for (int i = 0; i < sz; i++) {
          // Check for StartTraction-specific CLI arguments
          if (args[i].equals("-rebuild")) {
            // Give them to StartTraction if they are there
            rebuild = true;
            // Launcher-only flags are swapped for -ignored in place, because every argument is
            // still passed on to the child. The mutation persists into later restarts.
            args[i] = "-ignored";
          }
          if (args[i].equals("-migrate2webdav")) {
            migrate2webdav = true;
            args[i] = "-ignored";
          }
          if (args[i].equals("-winservice") || args[i].equals("-daemon")) {
            relayStdin = false;
            args[i] = "-ignored";
          }

          // If we have the "-heartbeat" CLI arg, processing depends on value of curdbLocked(), which gets whether or not a lockfile is present
          if (args[i].equals("-heartbeat")) {
            // Wait for the lock file to disappear, if it's there
            boolean allowStartup = !curdbLocked();
            // The delay is in milliseconds. The default of 120000 allows up to 120 one-second
            // checks of the lock file.
            int max = SimpleProperties.loadInt(sp, "heartbeatstartupdelay", DEFAULT_HEARTBEAT_STARTUP_DELAY);

            // max is in ms; wait one second per iteration
            int secs = (max / 1000);

            while (!allowStartup && secs > 0) {
              System.err.print("StartTraction: Waiting for lockfile to clear " + secs + "...    \r");
              Thread.sleep(1000);
              allowStartup = !curdbLocked();
              secs--;
            }

            Debug.err.println("");
            // Startup is not blocked. The child is still launched with -heartbeat even if the lock
            // file remains.
            if (!allowStartup) {
              Debug.err.println("");
              Debug.err.println("StartTraction: Lock file from previous Traction instance is still present.");
              Debug.err.println("Either Traction is still running or it did not shut down");
              Debug.err.println("cleanly. If no java(.exe) process is running, please remove");
              Debug.err.println("the lockfile and start Traction again. Otherwise, try starting");
              Debug.err.println("again once the running instance exits.");
            } else {
              Debug.err.println("StartTraction: Lockfile clear. Starting Traction...");
            }
          } // end of potential processing for -heartbeat CLI arg

          // add the command line args one after the other
          tractionCmd.add(args[i]);
        } // end of for (int i = 0; i < sz; i++) iteration over args[]

        // Check if a rebuild is needed
        boolean autorebuild = SimpleProperties.loadBoolean(sp, "autorebuild", false);
        boolean ftbuild = SimpleProperties.loadBoolean(sp, "ftbuild", true);
        boolean autorebuild_ftbuild = SimpleProperties.loadBoolean(sp, "autorebuild_ftbuild", false);

        boolean skipRebuildPrompt = false;
        // check is dirty, if autorebuild not set
        if(curdbDirty() && !autorebuild) {
          Debug.err.println("StartTraction: Dirty flag found in journal.  Attempting automatic meta index rebuild.");
          try {
            // Preserve the state of ftbuild that would otherwise be lost when we force it false
            SimpleProperties.saveBoolean(sp, "autorebuild_ftbuild", ftbuild);
            SimpleProperties.saveBoolean(sp, "ftbuild", false);
            SimpleProperties.saveBoolean(sp, "autorebuild", true);
            SimpleProperties.saveBoolean(sp, "rebuild", true);
            // The child gets -noExitKeypress, so an unattended automatic rebuild does not wait for
            // a key.
            skipRebuildPrompt = true;
            sp.commitChanges(AdminRecord_.createInstance());
          } catch (Exception e) {
            e.printStackTrace(Debug.err);
          }
        } else if (autorebuild) {
          // The store is fetched again so this branch reads what the previous pass committed.
          sp = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
          JournalInfo<?> jinfo = ServerAdmin.getJournalInfo();
          if (!(jinfo instanceof TsiDbFileJournalInfo)) {
            System.err.println("Can't finish auto-rebuild from StartTraction for non-file system based journal.");
          }

          // and here is where we set the property
          String success_message = "IMPORTANT MESSAGE:\n\n"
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
          PropStore dbDotProperties = jinfo.getJournalDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
          // The warning is only written when full text was in use before the forced rebuild. An
          // existing warning is never overwritten.
          boolean fulltextUsed = SimpleProperties.loadBoolean(sp, "autorebuild_ftbuild", true);
          String rebuildWarning = SimpleProperties.loadString(dbDotProperties, "rebuild_warning", null);
          if (fulltextUsed && rebuildWarning == null) {
            SimpleProperties.saveString(dbDotProperties, "rebuild_warning", success_message);
          }
          dbDotProperties.commitChanges(AdminRecord_.createInstance());

          // This restores the saved ftbuild value. Setting the two helper properties to null
          // clears the pending auto-rebuild state.
          SimpleProperties.saveBoolean(sp, "ftbuild", autorebuild_ftbuild);
          SimpleProperties.saveString(sp, "autorebuild", null);
          SimpleProperties.saveString(sp, "autorebuild_ftbuild", null);
          sp.commitChanges(AdminRecord_.createInstance());
        }

        // always add -rebuild and -migrate2webdav, but use "-ignored" if not needed
        tractionCmd.add(rebuild ? "-rebuild" : "-ignored");
        tractionCmd.add(migrate2webdav ? "-migrate2webdav" : "-ignored");

        // always add this, but use "-ignored" if not needed
        tractionCmd.add(skipRebuildPrompt ? "-noExitKeypress" : "-ignored");

        // log what we're about to do
        String cmdline = StringUtil.join(tractionCmd, ' ');
        Debug.log.println("StartTraction: Starting Traction with command line:");
        Debug.log.println(cmdline);

        p = rt.exec(tractionCmd.toArray(new String[tractionCmd.size()]));

        InputStream is = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bisr = new BufferedReader(isr);

        InputStream es = p.getErrorStream();
        InputStreamReader esr = new InputStreamReader(es);
        BufferedReader besr = new BufferedReader(esr);

        OutputStream os = p.getOutputStream();
        PrintStream osp = new PrintStream(os);

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

        int heartbeatInterval = SimpleProperties.loadInt(sp, "heartbeatinterval", DEFAULT_HEARTBEAT_INTERVAL);
        try {
          for (;;) {
            // loop forever waiting for either i/o, data on stdin,
            // or the process to die
            String s;
            // Standard output is drained one line per pass, with an immediate continue. Stderr,
            // stdin and the exit check only run once no stdout line is ready, so a busy child
            // delays them.
            if (bisr.ready()) {
              s = bisr.readLine();
              if (s != null) {
                // The child prints this line when it starts listening. Heartbeats must not be sent
                // before it, or the dots would reach its input before it reads them. The line is
                // consumed and not echoed.
                if (s.indexOf(HEARTBEAT_START_SIGNAL) > -1) {
                  // inform the user we're about to start sending heartbeats
                  Debug.err.println("StartTraction: Starting heartbeat thread.");
                  // This is a daemon timer, so it never keeps the launcher JVM alive. Ticks start
                  // at once and repeat every heartbeatInterval ms, which is 1000 by default.
                  heartbeatTimer = new Timer("Heartbeat Timer", true);
                  HeartbeatTimerTask hb = new HeartbeatTimerTask(osp);
                  heartbeatTimer.scheduleAtFixedRate(hb, 0, heartbeatInterval);
                  // continue reading the process output
                  continue;
                }
                System.out.println(s);
                System.out.flush();
              }
              continue;
            } // end of if (bisr.ready())

            while (besr.ready()) {
              s = besr.readLine();
              if (s != null) {
                // Progress lines end with a carriage return, so each one overwrites the last on
                // the console.
                if (s.indexOf("Progress") > -1) {
                  System.err.print(s + "\r");
                } else {
                  System.err.println(s);
                }
                System.err.flush();
              }
            }

            // With -winservice or -daemon there is no console to relay, so reading System.in is
            // skipped.
            if (relayStdin)
            try {
              while (stdin.ready()) {
                s = stdin.readLine();
                if (s != null) {
                  osp.println(s);
                  osp.flush();
                }
              }
            } catch (IOException e) {
              // don't print out here; just stop relaying for this pass
            }
            // The same interval sets both the heartbeat period and this polling delay.
            Thread.sleep(heartbeatInterval);
            try {
              exitValue = p.exitValue();
              // An exited child may still have lines in its pipes: relay them before leaving.
              if (bisr.ready() || besr.ready()) continue;
              // A running process makes exitValue throw IllegalThreadStateException, which is
              // caught below so the loop goes on. Once the child has exited, this exception leaves
              // the loop and reaches the restart or halt handling with a real exit code.
              throw new Exception("StartTraction: Traction Exited, code " + exitValue);
            } catch (IllegalThreadStateException e) {
              // process is still running
            }
          }
        }

        catch (Exception done) {
          if (heartbeatTimer != null) {
            Debug.err.println("StartTraction: Cancelling heartbeat thread.");
            heartbeatTimer.cancel();
          }
          System.err.print("\nStartTraction: ");
          switch (exitValue) {
            // The value -1 is left over from the initial setting, so the loop ended through an
            // internal exception rather than a child exit code.
            case -1:
            // This path is taken whenever an exception is thrown internally
            Debug.err.println("StartTraction: The Traction server signaled an error:");
            done.printStackTrace(System.err);
            break;

            case 1:
            // The reason for this path is typically an incorrect argument being
            // passed into the JVM processing.
            Debug.err.println("StartTraction: The Java VM returned a code 1.  This usually indicates an error on the\ncommand line, e.g. an incorrect argument, or passing an argument not supported\nby the present version of the JVM.  You passed the following arguments to the\nJVM:\n");
            // Each JVM argument is listed with its position to help find the one that was
            // rejected.
            sz = tractionCmd.size();
            for (int i = 0; i < sz; i++) {
              Debug.err.println(i + " --> " + tractionCmd.get(i) + " ");
            }
            System.out.println();
            break;

            default:
            Debug.err.println("StartTraction: Traction exit code " + exitValue);
            break;
          }
          // The migration flag lasts for one start only; it is set again below only when the exit
          // code is 5.
          migrate2webdav = false;

          // Exit codes 3, 4 and 5 mean the child asked to be restarted; 4 also forces a rebuild
          // and 5 a webdav migration on the next start. Any other code ends this launcher with the
          // same code.
          if (exitValue >= 3 && exitValue < 6) {
            // somebody asked for shutdown and restart
            if (exitValue == 4)
              rebuild = true; // force rebuild flag
            else
              rebuild = false;
            if (exitValue == 5)
              migrate2webdav = true;
            Debug.err.println("StartTraction: Restarting server...");
            osp.close();
            bisr.close();
            besr.close();
          } else {
            // halt with the child's exit code, without running the shutdown hook
            try {
              Class<?> runtimeClass = Runtime.class;
              // Runtime.halt skips shutdown hooks, so the hook that waits for Enter does not run
              // when the child has already exited for good. System.exit is the fallback, and that
              // one does run the hook.
              Method haltMethod = runtimeClass.getMethod("halt", int.class);
              haltMethod.invoke(Runtime.getRuntime(), exitValue);
            } catch (Exception nsme) {
              System.err.println("StartTraction: Unexpected situation: can't shutdown via halt, so using Shutdown.");
              System.exit(exitValue);
            }
          }
        } // end of catch (Exception done)
      }
      catch (Exception e) {
        e.printStackTrace(System.err);
      }
      // reload server data before the next start
      Util.forceReinitServerData();
    }
  }
}
