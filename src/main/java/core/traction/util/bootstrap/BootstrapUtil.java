/*
 * Collects static helpers used during bootstrapping: a test-result handler that turns failures
 * into CannotInitializeException, fatal-error logging and exit, a superuser context, exception
 * unwrapping and applying the user-default time zone. handleFatalInitException is the common sink:
 * it notifies ServerAdmin of initialization failures, logs, sets exit code -1 and calls
 * exitTractionAfterKeypress.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;
import tsi.atom.TsiDbUser;

public final class BootstrapUtil {
    /**
     * Passed to the instance lock and journal load; success does nothing and any failure is
     * converted by cannotInitializeException and thrown.
     */
    public static final TestResultHandler NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE = new TestResultHandler() {
        @Override public final void onSuccess() {/* NO-OP */}
        @Override public final void onFailure(Exception cause) {
            throw cannotInitializeException(cause);
        }
    };

    
    
    public static final void handleFatalInitException(Exception e) {
        // Only a CannotInitializeException reaches ServerAdmin's failure hook; every exception is
        // logged and the exit code set to -1.
        if (e instanceof CannotInitializeException) {
            ServerAdmin.onServerOrJournalInitializationFailure((CannotInitializeException) e);
        }
        logInitException(e);
        Engine.shutdown.setExitCode(-1);
        Engine.shutdown.exitTractionAfterKeypress();
    }
    
    public static final void logInitException(Exception e) {
        // Falls back to System.err when the Debug error stream has not been set.
        if (Debug.err == null){ 
            System.err.println("There was a problem preparing to run this TeamPage server:");
            e.printStackTrace(System.err);
            System.err.flush();
        }
        else {
            Debug.logFatal(e, "There was a problem preparing to run this TeamPage server");
            Debug.err.flush();
        }
        // Sleeps about one second after flushing, before the caller goes on to exit.
        ThreadsUtil.tryToSleep(1000L);
    }
    
    public static final void logErrorAndExit(Exception e) {
        if (Debug.err == null) System.err.println(e.getMessage());
        else Debug.err.println(e.getMessage());
        Engine.shutdown.exitTractionAfterKeypress();
    }
    
    
    
    public static final OtherUserContext getSuperUserContext() {
        return OtherUserContext.forUser(TsiDbUser.superuser());
    }
    
    public static final CannotInitializeException cannotInitializeException(Throwable e) {
        if (e instanceof CannotInitializeException) {
            return (CannotInitializeException) e;
        }
        else {
            // throwableOfType searches the cause chain, starting with e itself, for a
            // CannotInitializeException or subclass; for example, a RuntimeException wrapping one
            // yields that inner instance.
            CannotInitializeException found = ExceptionUtils.throwableOfType(e, CannotInitializeException.class);
            // A CannotInitializeException anywhere in the cause chain is returned as is; otherwise e is wrapped.
            if (found != null) {
                return found;
            }
            else {
                return new CannotInitializeException(e);
            }
        }
    }
    
    public static final boolean setUserDefaultTimeZone() {
        // Returns whatever DateUtil.setDefaultTimeZone reports for the time zone in the
        // user-default data.
        return DateUtil.setDefaultTimeZone(UserDataInterpreter.getInstanceForUserDefaults().getTimeZone());
    }
}
