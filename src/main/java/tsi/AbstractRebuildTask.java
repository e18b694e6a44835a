package tsi;

import com.bralatix.sdk.Context;

import core.traction.journal.admin.RebuildIndicesException;

import java.io.IOException;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public abstract class AbstractRebuildTask extends AbstractTsiDbTask {
	protected AbstractRebuildTask() {}

	@Override
	protected final void doTask(Context context) throws Exception {
		// Assumes the runtime always passes a Context_; any other Context fails with a
		// ClassCastException.
		runRebuild(((Context_) context).jreq());
	}

	protected abstract void runRebuild(JournalRequest_ jreq) throws IOException, RebuildIndicesException;

	/**
	 * Errors from the rebuild surface as RebuildIndicesException, so throwException can rethrow
	 * them without wrapping.
	 */
	@Override
	protected final Exception getExceptionForError(Error e) {
		return new RebuildIndicesException(e);
	}

	/**
	 * Convenience method that checks if an exception occurred and throws it if
	 * so. Throws a {@link RebuildIndicesException} if {@link #hasRun()} is
	 * {@code false}; does nothing if {@link #getException()} returns
	 * {@code null}.
	 * 
	 * @throws IOException
	 *             if the task failed with an IOException
	 * @throws RebuildIndicesException
	 *             if the task failed or did not run
	 */
	public final void throwException() throws IOException, RebuildIndicesException {
		// A task that never ran reports as a failure rather than silently succeeding.
		if (!hasRun()) {
			throw new RebuildIndicesException("The rebuild task was not able to run. Please check the log file for more details.");
		}
		
		Exception e = getException();
		if (e == null) {
			return;
		} else if (e instanceof IOException) {
			throw (IOException)e;
		} else if (e instanceof RebuildIndicesException) {
			throw (RebuildIndicesException)e;
		} else {
			// Any other checked or runtime exception is wrapped so callers only need to handle the
			// two declared types.
			throw RebuildIndicesException.fromException(e);
		}
	}
	
	/**
	 * Each rebuild instance may execute only once; a second execute throws.
	 */
	@Override protected boolean runOnce() { return true; }
}
