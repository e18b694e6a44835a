/*
 * Initializes the database's projects from the request carried by the task's context, and lets
 * callers turn the task's recorded outcome into the matching exception afterwards.
 */
package tsi;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.RequestTask;

import java.io.IOException;

import tsi.sdk.Context_;

public final class TsiDbBootstrapTask extends AbstractTsiDbTask implements RequestTask
{
	public static final TsiDbBootstrapTask createInstance() {
		return new TsiDbBootstrapTask();
	}
	private TsiDbBootstrapTask() {
	}
	@Override
	protected final void doTask(Context context) throws Exception {
		// The context must be a Context_ here, or the cast throws ClassCastException.
		tsiDb.Meta.initProjects(((Context_) context).jreq());
	}
	@Override
	public final String getId() {
		return "tsidb-bootstrap";
	}
	public final void throwException() throws IOException, CannotInitializeException {
		// An unrun task raises CannotInitializeException; otherwise an IOException is rethrown
		// unchanged, any other recorded exception is wrapped, and no exception means a normal
		// return.
		if (!hasRun()) {
			throw new CannotInitializeException("The bootstrap task was not able to run.");
		}
		Exception e = getException();
		if (e == null) {
			return;
		} else if (e instanceof IOException) {
			throw (IOException) e;
		} else {
			throw new CannotInitializeException(e);
		}
	}
	@Override
	protected final boolean runOnce() {
		return true;
	}
}
