/*
 * Declares how an instance is locked, unlocked, force-unlocked and checked for a lock, plus a
 * factory for an implementation that holds no lock. The no-op version always reports itself
 * unlocked and answers each request with a message or nothing.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.util.TestResultHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Supplier;

import tsi.admin.security.CServerPort;

public interface LockManager {

	boolean isLocked();

	void lockInstance(TestResultHandler testResultHandler);

	void unlockInstance(TestResultHandler testResultHandler);

	void recordServerPort(CServerPort serverPort);

	void printIgnoreLockWarning();

	void forceUnlockInstance(PrintWriter errWriter) throws IOException;

	/**
	 * The supplier is called on each lock or unlock request, so the writer is looked up then.
	 */
	static LockManager noOpLockManager(Supplier<PrintWriter> errWriter) {
		return new LockManager() {
			@Override
			public final boolean isLocked() {
				return false;
			}

			@Override
			public final void lockInstance(TestResultHandler testResultHandler) {
				errWriter.get().println("Nothing to lock.");
			}

			@Override
			public final void unlockInstance(TestResultHandler testResultHandler) {
				errWriter.get().println("Nothing to unlock.");
			}

			@Override
			public final void recordServerPort(CServerPort serverPort) {
			}

			@Override
			public final void printIgnoreLockWarning() {
			}

			@Override
			public final void forceUnlockInstance(PrintWriter errWriter) {
				errWriter.println("No journal or not a file-based journal.");
			}
		};
	}
}
