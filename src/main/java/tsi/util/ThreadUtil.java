package tsi.util;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.journal.atom.User_;
import core.traction.server.background.BackgroundCyclicThread;
import core.traction.util.task.TaskProcessor;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Utilities for managing/inspecting threads
 * 
 */
public final class ThreadUtil {

  /**
   * Matches a line holding only whitespace and any three characters between two line breaks, such
   * as the "..." that ThreadInfo.toString() adds after a cut stack; both line breaks go with it,
   * so the lines around it are joined.
   */
  private static final Pattern UNNECESSARY_TRACE_TEXT = Pattern.compile("(\\n|\\r\\n|\\n\\r)\\s*...(\\n|\\r\\n|\\n\\r)");

  /**
   * Sleeps the current thread for the given number of milliseconds. An interrupt ends the sleep
   * early and is kept as the thread's interrupt status, so callers need not catch it.
   */
  public static final void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns a list of all non-null active threads. This might return some
   * finished threads, so filter accordingly.
   * 
   * @return non-null list
   */
  public static final synchronized List<GetProperty> getAllActiveThreadData() {

    // activeCount() is only an estimate, so enumerate() can fill fewer slots than the array holds,
    // and it drops any threads beyond the array's length.
    final Thread[] threads = new Thread[Thread.activeCount()];
    // Only the first activeCount slots are filled; slots after them stay null.
    final int activeCount = Thread.enumerate(threads);

    // sort them by id so a thread dump is easier to read
    Arrays.sort(threads, ThreadsUtil.threadIdOrder());

    final ArrayList<GetProperty> ret = new ArrayList<GetProperty>();

    // Slots at or beyond activeCount are never read, so any trailing nulls from the sort or the
    // enumeration are skipped.
    for (int i = 0; i < activeCount; i++) {
      final Thread cur = threads[i];
      // A null check is still made, since the array may hold null slots.
      if (cur != null) {

        final GetPutProperty threadDumpProps = new MapPropertyStore(cur.getName(), new HashMap<>());

        SimpleProperties.saveLong(threadDumpProps, "id", cur.threadId());
        SimpleProperties.saveString(threadDumpProps, "name", cur.getName());

        // quick state dump
        final String stack, stacktrace;
        // A thread that has finished, or not yet started, gives an empty trace, and that case is
        // stored as "N/A".
        final StackTraceElement[] s = cur.getStackTrace();
        if (s.length == 0) {
          stack = stacktrace = "N/A";
        } else {
          final StringBuilder sb = new StringBuilder();
          for (StackTraceElement e : s) {
            sb.append(e.toString()).append("\n");
          }
          // "stack" holds only the top frame, and getStatusDescriptionBasic matches it against
          // native method names.
          stack = s[0].toString();
          stacktrace = sb.toString();
        }
        SimpleProperties.saveString(threadDumpProps, "stack", stack);
        SimpleProperties.saveString(threadDumpProps, "stacktrace", stacktrace);
        SimpleProperties.saveBoolean(threadDumpProps, "alive", cur.isAlive());
        SimpleProperties.saveBoolean(threadDumpProps, "daemon", cur.isDaemon());
        SimpleProperties.saveBoolean(threadDumpProps, "interrupted", cur.isInterrupted());
        SimpleProperties.saveInt(threadDumpProps, "priority", cur.getPriority());

        // Only threads registered with ThreadLocalData_ carry user, request and timing details;
        // all others get just the basic fields, with hasdata set to false.
        final ThreadLocalData_ curdata = ThreadLocalData_.getRegisteredData(cur.threadId());

        if (curdata != null) {

          final User_ cUser = curdata.get_user();
          SimpleProperties.saveString(threadDumpProps, "username", cUser != null ? cUser.getName() : "(unauthenticated)");
          SimpleProperties.saveString(threadDumpProps, "locale", curdata.get_locale().getName());
          SimpleProperties.saveInt(threadDumpProps, "pid", curdata.getThreadNumber());

          final TsiServletRequest req = curdata.get_request();
          if (req != null) {
            SimpleProperties.saveLong(threadDumpProps, "bytesread", req.getBytesRead());

            final TsiServletResponse res = curdata.get_response();
            if (res != null) {
              SimpleProperties.saveLong(threadDumpProps, "byteswritten", res.getBytesWritten());
            }

            String url = req.getFullUri();
            SimpleProperties.saveString(threadDumpProps, "fullurl", Objects.toString(url, "[no URL has been set yet]"));

            // truncate it to not include the root
            final int findProtocol = url == null ? -1 : url.indexOf("://");
            if (findProtocol != -1) {
              int slash = url.indexOf("/", findProtocol + 3);
              if (slash != -1) {
                url = url.substring(slash);
              }
            }
            SimpleProperties.saveString(threadDumpProps, "url", url);
          }

          // this is in seconds so fractional MS
          long elapsed = (System.currentTimeMillis() - curdata.get_master_start_time());
          SimpleProperties.saveDouble(threadDumpProps, "time", elapsed / 1000.0d);
        }

        // This has to come after "alive", "daemon", "stack" and "stacktrace" are saved, because
        // the status is worked out from those properties.
        setStatusDescription(cur, curdata, threadDumpProps);
        SimpleProperties.saveBoolean(threadDumpProps, "hasdata", (curdata != null));

        ret.add(threadDumpProps);
      }
    }

    return ret;
  }

  /**
   * Formats a thread dump into a PrintWriter.
   * 
   * @param panic
   */
  public static final void dumpThreads(PrintWriter panic) {
    try {
      panic.println("-------------------- DUMPING ALL THREADS --------------------");

      for (GetProperty thread : getAllActiveThreadData()) {
        // An error on one thread is logged and the dump goes on with the next thread.
        try {
          String id = thread.getProperty("id");
          String name = thread.getProperty("name");
          String stacktrace = thread.getProperty("stacktrace");

          // hack in some indents - lineup with the 'id:name' prefix
          stacktrace = StringUtil.findReplace(stacktrace, "\n", "\n                                   ");

          panic.println(id + ":" + name + "\n                                   " + stacktrace);

        } catch (Exception e) {
          try {
            Debug.logSevere(e, "EXCEPTION DURING THREAD DUMP FOR THREAD");
          } catch (Exception x) {
            x.printStackTrace(); // at least alert someone
          }
        }
      }

      panic.println("-------------------- THREAD DUMP COMPLETE --------------------");

    } catch (Exception xcp) {
      Debug.logSevere(xcp, "EXCEPTION DURING THREAD DUMP");
    }
  }

  /**
   * Extra detailed dumping of threads - writes all detailed thread traces to a writer and
   * also the currently active user data into that same result.
   * 
   * @param panic
   */
  public static final void dumpThreadTraces(PrintWriter panic) {
    ThreadMXBean theadMxBean = ManagementFactory.getThreadMXBean();

    // Requests locked monitors and synchronizers; how deep the trace goes in ThreadInfo.toString()
    // is up to the JVM.
    for (ThreadInfo ti : theadMxBean.dumpAllThreads(true, true)) {
      panic.print(ti.toString());

      StackTraceElement[] ste = ti.getStackTrace();

      // ThreadInfo.toString() prints only the top eight frames, so this prints frame 8 onward,
      // along with any monitor locked at each of those depths.
      if (ste.length > 8) {
        for (int element = 8; element < ste.length; element++) {
          panic.println("\tat " + ste[element]);
          for (MonitorInfo mi : ti.getLockedMonitors()) {
            if (mi.getLockedStackDepth() == element) {
              panic.append("\t-  locked ").append(String.valueOf(mi));
              panic.append('\n');
            }
          }
        }
        panic.println();
      }
    }

    // List the users attached to registered threads
    panic.println("Users:");

    // Enumerates the threads a second time; some threads may have started or ended since the
    // MXBean dump.
    final Thread[] threads = new Thread[Thread.activeCount()];
    final int activeCount = Thread.enumerate(threads);

    for (int i = 0; i < activeCount; i++) {
      Thread t = threads[i];

      if (t != null) {
        final long tId = t.threadId();

        final ThreadLocalData_ tData = ThreadLocalData_.getRegisteredData(tId);

        if (tData != null) {
          User_ cUser = tData.get_user();
          if (cUser != null) {
            panic.println("Thread " + tId + " -> " + cUser.getName());
          }
        }
      }
    }
  }

  /**
   * Returns a String containing useful Java thread traces for all active threads.
   * 
   * @return never null
   */
  public static final String getAllThreadTraces() {

    final String threadTraceText = StringWriteUtil.getPrintedString(ThreadUtil::dumpThreadTraces);

    // Takes out the truncation markers left by ThreadInfo.toString(), since the frames that follow
    // them are printed in full.
    return UNNECESSARY_TRACE_TEXT.matcher(threadTraceText).replaceAll("");
  }

  /**
   * Stores a status description for the thread, with any status details appended.
   */
  private static final void setStatusDescription(Thread cur, ThreadLocalData_ curdata, GetPutProperty threadProps) {
    final String basic = getStatusDescriptionBasic(cur, threadProps);
    final String detail = curdata == null ? null : curdata.get_status_details();
    // A blank or null detail leaves the basic description alone; otherwise it is added in
    // parentheses.
    if (StringUtils.isBlank(detail)) {
      SimpleProperties.saveString(threadProps, "status", basic);
    } else {
      SimpleProperties.saveString(threadProps, "status", basic + " (" + detail + ")");
    }
  }

  private static final String getStatusDescriptionBasic(Thread cur, GetPutProperty threadProps) {
    final String threadName = Objects.toString(cur.getName(),"");
    // The main thread is matched by name ahead of every other test.
    if ("main".equals(threadName))
      return i18n.core("threadmanager_status_description_main");

    // A dead thread is reported before any stack matching is done; an empty stack would only give
    // "N/A".
    if (!SimpleProperties.loadBoolean(threadProps, "alive"))
      return i18n.core("threadmanager_status_dead");

    // The module prefix that newer runtimes put before the class name is dropped before matching.
    final String stack = frameWithoutModule(SimpleProperties.loadString(threadProps, "stack", ""));
    // This has no default value; every caller path gets here with "stacktrace" already saved, even
    // if only as "N/A".
    final String stackTrace = SimpleProperties.loadString(threadProps, "stacktrace");

    //
    // Begin order-sensitive set of specific tests for identifying thread activity
    //
    if (threadName.startsWith("taskqueue-")) {
      // Checks the full trace rather than the top frame, because runTask can be anywhere below the
      // task's own frames.
      if (stackTrace.contains(TaskProcessor.class.getName() + ".runTask")) {
        return "This task processor is executing a task.";
      }
      return "This task processor is waiting for its next task.";
    }

    if (threadName.startsWith("Timer-")) {
      if (stack.startsWith("java.lang.Object.wait")) {
        return "This task scheduler thread is waiting for work.";
      }
      
      return "This task scheduler thread is running.";
    }
    
    // Named thread pool used for scheduled tasks
    if (threadName.startsWith("Scheduler-")) {
      if (stack.endsWith("Unsafe.park(Native Method)")) {
        return "This scheduler thread is waiting for work.";
      } 
      
      return "This scheduler thread is running.";
    }

    // Jetty HTTP thread pool
    if (threadName.contains("acceptor-")) {
      // Server Socket listeners will have this stack:
      if (threadName.contains("ServerConnector@") && (stack.startsWith("sun.nio.ch.ServerSocketChannelImpl.accept")
          || stack.startsWith("sun.nio.ch.Net.accept"))) {
        return i18n.core("threadmanager_status_service_listening");
      }

      // When running in local mode, Local Listeners will have this stack:
      if (threadName.contains("LocalConnector@") && stack.endsWith("Unsafe.park(Native Method)")) {

        return i18n.core("threadmanager_status_service_listening");
      }

      return "This thread is handling an incoming connection.";
    }

    // Both the Linux epoll and the BSD/macOS kqueue idle frames count as waiting.
    if (threadName.contains("selector-ServerConnectorManager")) {
      if (stack.startsWith("sun.nio.ch.EPoll")
          || stack.startsWith("sun.nio.ch.KQueue")) {
        return "This connection I/O selector thread is waiting for work.";
      }
      return "This connection I/O selector thread is working.";
    }

    //
    // Marked by Daemon threads.
    //
    if (SimpleProperties.loadBoolean(threadProps, "daemon")) {
      // Sleeping, waiting, or idling in a timer or background cycle counts as waiting
      if (stack.startsWith("java.lang.Thread.sleep")
          || stack.startsWith("java.lang.Object.wait")
          || stack.startsWith("java.util.TimerThread.mainLoop") //
          || stack.startsWith(BackgroundCyclicThread.class.getName()) //
      ) {
        return i18n.core("threadmanager_status_daemon_waiting");
      }

      return i18n.core("threadmanager_status_daemon_executing");
    }
    
    //
    // A thread blocked on a socket read is usually a kept-alive connection.
    //
    if ("java.net.SocketInputStream.socketRead0(Native Method)".equals(stack)
        || (stack.startsWith("sun.nio.ch.Net.poll") && stackTrace.contains("sun.nio.ch.NioSocketImpl.read"))) {
      // If the stack trace contains 'org.apache.derby.client', it means
      // the thread is executing, not keepalive.
      if (Strings.CS.containsAny(stackTrace, 
          "org.apache.derby.client", 
          "org.apache.commons.httpclient")) {
        return i18n.core("threadmanager_status_executing");
      } else {
        return i18n.core("threadmanager_status_keepalive");
      }
    } else if (stack.startsWith("java.lang.Thread.getStackTrace(Thread.java:")) {
      return i18n.core("threadmanager_status_threadmanager_thread");
    }

    else if (stack.startsWith("java.lang.Thread.sleep")) {
      return i18n.core("threadmanager_status_sleeping");

    } else if (stack.startsWith("java.lang.Object.wait") //
        || stack.endsWith("Unsafe.park(Native Method)")) {
      return i18n.core("threadmanager_status_waiting");
    }

    // Anything else is assumed to be executing
    return i18n.core("threadmanager_status_executing");
  }

  /**
   * Returns the frame text without any loader or module prefix ahead of the class name.
   */
  private static final String frameWithoutModule(String frame) {
    final int paren = frame.indexOf('(');
    if (paren < 0) {
      return frame;
    }
    final int slash = frame.lastIndexOf('/', paren);
    return slash < 0 ? frame : frame.substring(slash + 1);
  }
}
