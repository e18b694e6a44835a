/*
 * Runs server shutdowns or restarts through Engine.shutdown, either at once or on a separate
 * "delayed-shutdown" thread that first sleeps five seconds. restartOrShutdown picks a restart exit
 * code only when the server data enables restart, and otherwise uses the normal shutdown code.
 */
package core.traction.util.shutdown;

import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;

import tsi.admin.ServerAdmin;

public final class ShutdownUtil {

  public static final void setupDelayedRestartOrShutdown(boolean restartWithRebuildExitCode) {
    ThreadsUtil.runInSeparateThread(delayedRestartOrShutdown(restartWithRebuildExitCode),
        "delayed-shutdown");
  }

  public static final void setupDelayedShutdown() {
    ThreadsUtil.runInSeparateThread(delayedShutdown(),
        "delayed-shutdown");
  }

  public static final Runnable delayedRestartOrShutdown(boolean rebuild) {
    return new Runnable() {
      @Override
      public void run() {
        ThreadsUtil.tryToSleep(5000);
        restartOrShutdown(rebuild);
      }
    };
  }

  public static final void restartOrShutdown(boolean rebuild) {
    if (ServerAdmin.getServerDataInterpreter().getEnableRestart()) {
      Engine.shutdown.shutdown(restartExitCode(rebuild));
    } else {
      // With restart disabled, the rebuild flag is ignored and exit code 2 is used.
      Engine.shutdown.shutdown(ShutdownManager.EXIT_CODE_SHUTDOWN);
    }
  }

  public static final Runnable delayedShutdown() {
    return new Runnable() {
      @Override
      public void run() {
        ThreadsUtil.tryToSleep(5000);
        Engine.shutdown.shutdown(ShutdownManager.EXIT_CODE_SHUTDOWN);
      }
    };
  }

  /**
   * Maps the rebuild flag to an exit code: true gives EXIT_CODE_RESTART_REBUILD (4), false gives
   * EXIT_CODE_RESTART (3).
   */
  public static final int restartExitCode(boolean rebuild) {
    if (rebuild) {
      return ShutdownManager.EXIT_CODE_RESTART_REBUILD;
    } else {
      return ShutdownManager.EXIT_CODE_RESTART;
    }
  }
}
