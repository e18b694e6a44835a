/*
 * Gathers the static helpers that server startup uses to turn failures into a fatal stop. Errors
 * are normalized into CannotInitializeException by cannotInitializeException, which the shared
 * handler throws on failure. handleFatalInitException then reports such an exception to
 * ServerAdmin, logs it through logInitException, sets exit code -1 and hands control to
 * Engine.shutdown.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.util.TestResultHandler;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;
import tsi.atom.TsiDbUser;
import tsi.sdk.UserContext_;
import tsi.util.ThreadUtil;

public final class BootstrapUtil {

	/**
	 * Handler whose failure path throws instead of returning, so a check such as
	 * ArgumentInterpreter.checkValidX stops startup with a CannotInitializeException, while
	 * success goes on silently.
	 */
	public static final TestResultHandler NO_OP_ON_SUCCESS_CANNOT_INITIALIZE_EXCEPTION_ON_FAILURE = new TestResultHandler() {
		/**
		 *
		 * {@inheritDoc}
		 *
		 */
		@Override
		public final void onSuccess() {
			// do nothing
		}

		/**
		 *
		 * {@inheritDoc}
		 *
		 */
		@Override
		public final void onFailure(final Exception e) {
			throw cannotInitializeException(e);
		}};

	/**
	 * Only a CannotInitializeException carries a message and rebuild hint to hand to ServerAdmin,
	 * but every exception is logged. The exit code is set before exitTractionAfterKeypress is
	 * called, so it is already in place.
	 */
	public static final void handleFatalInitException(final Exception e) {
		if (e instanceof CannotInitializeException) {
			final CannotInitializeException c = (CannotInitializeException)e;
			ServerAdmin.cannotInitialize(c.getMessage(), c.getSuggestRebuild());
		}
        logInitException(e);
        Engine.shutdown.setExitCode(-1);
        Engine.shutdown.exitTractionAfterKeypress();
	}

	public static final void logInitException(final Exception e) {
		// When Debug.err is null, output goes to System.err with the full stack trace instead of
		// through Debug.
		if(Debug.err == null) {
			System.err.println("There was a problem preparing to run this TeamPage server:");
			e.printStackTrace(System.err);
			System.err.flush();
		} else {
			Debug.logFatal(e, "There was a problem preparing to run this TeamPage server");
			Debug.err.flush();
		}
		ThreadUtil.sleep(1000L); /* brief pause after logging */
	}

	public static final void logErrorAndExit(final Exception e) {
		if(Debug.err == null)
			System.err.println(e.getMessage());
		else
			Debug.err.println(e.getMessage());
		Engine.shutdown.exitTractionAfterKeypress();
	}

	public static final UserContext_ getSuperUserContext() {
		return UserContext_.forUser(TsiDbUser.superuser());
	}

	/**
	 * Returns a CannotInitializeException found in the cause chain as is, so its message and
	 * rebuild hint are kept. Any other exception is wrapped as it is.
	 */
	public static final CannotInitializeException cannotInitializeException(final Throwable e) {
		final CannotInitializeException found = ExceptionUtils.throwableOfType(e, CannotInitializeException.class);
		if (found != null)
			return found;
		return new CannotInitializeException(e);
	}
}
