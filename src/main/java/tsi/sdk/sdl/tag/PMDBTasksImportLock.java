/*
 * Runs the tag's children as an import while making other threads hold back their PM database task
 * queries. doImport is synchronized on the class, so imports run one at a time. Each import
 * installs a fresh one-count latch, evaluates the children and counts the latch down in a finally
 * block, so waiters are released even if the body throws. Readers block through waitForImport or
 * waitForImportUninterruptible on whichever latch is current.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;

/**
 * Prevents other threads from doing queries on PM database
 * until this import has completed.
 * Also serializes imports.
 */
public final class PMDBTasksImportLock extends Tag {

	public PMDBTasksImportLock(Configuration config) {
		super(config);
	}

	/**
	 * Starts at count zero, so a wait returns at once before any import has run; volatile so
	 * waiting threads see the latch that a new import installs.
	 */
	private static volatile CountDownLatch importRunning = new CountDownLatch(0);

	private final static synchronized void doImport(PMDBTasksImportLock tag, Scope scope, PrintWriter out) throws IOException {
		notifyImportStart();
		try {
			tag.evalChildren(scope, out);
		} finally {
			notifyImportEnd();
		}
	}

	private final static void notifyImportStart() {
		Debug.log.println("PM DB (tasks) import has started. Other threads doing PM DB (tasks) queries will have to wait until this operation is completed.");
		importRunning = new CountDownLatch(1);
	}

	private final static void notifyImportEnd() {
		importRunning.countDown();
		Debug.log.println("PM DB (tasks) import has ended. Other threads doing PM DB (tasks) queries may now continue.");
	}

	public final static void waitForImport() throws InterruptedException {
		importRunning.await();
	}

	public final static void waitForImportUninterruptible() {
		boolean done = false;
		while(!done) {
			try {
				importRunning.await();
				done = true;
			} catch (InterruptedException e) {
				Debug.logWarning(Debug.sdk, e, "Waiting for PM DB (tasks) import to complete, but was interrupted.");
			}
		}
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		doImport(this, scope, out);
	}
}
