/*
 * Runs a piece of database work as a request task through RequestTaskExecutor, acting as the
 * journal's super user against the "/traction/recproc" servlet root with skin=simple. execute
 * records that the task has run, then calls the subclass's doTask. It does not propagate failures;
 * it stores them in a shared volatile field that callers read afterwards through getException.
 * Whether a second execute is rejected depends on the subclass's runOnce.
 */
package tsi;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskExecutor;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.TsiDbAdminFactory;

public abstract class AbstractTsiDbTask extends RequestTaskExecutor implements RequestTask {
	private volatile Exception e;
	/**
	 * Set on the first execute and never reset; hasRun reports it.
	 */
	private final AtomicBoolean ran = new AtomicBoolean(false);
	
	protected AbstractTsiDbTask() {}
	
	//============================================
	// final protected functions
	//============================================

	@Override
	protected final RequestTask getTask() {
		return this;
	}

	@Override
	protected final User_ getUser() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getSuperUser();
	}
	
	@Override
	protected final String getServletRoot() {
		return "/traction/recproc";
	}
	
	@Override
	protected final Map<String,String> getExtraUrlParameters() {
		return Collections.singletonMap("skin", "simple");
	}

	//============================================
	// public final functions
	//============================================
	
	@Override
	public final void execute(Context context) {
		// The flag is set atomically before the runOnce check. When two calls race, exactly one
		// sees false, so a run-once task runs at most once.
		boolean alreadyRan = ran.getAndSet(true);
		if (runOnce() && alreadyRan) {
			throw new IllegalStateException("This task has already been run.");
		}
		// Clears any earlier failure so that a repeated run reports only its own outcome.
		e = null;
		// Turns off request-timeout enforcement on the current thread so that long work is not cut
		// short.
		ThreadLocalData.setEnforceRequestTimeout(false);
		try {
			doTask(context);
		} catch (Exception e) {
			setException(e);
		} catch (Error e) {
			// Errors are wrapped by the overridable getExceptionForError and stored like
			// exceptions instead of being rethrown.
			setError(e);
		} 
	}
	
	@Override
	public void onError(Exception e) {
		setException(e);
	}

	public final boolean hasRun() {
		return ran.get();
	}

	//============================================
	// abstract protected functions
	//============================================
	
	protected abstract void doTask(Context context) throws Exception;

	//============================================
	// final protected functions
	//============================================

	protected final synchronized void setException(Exception e) {
		this.e = e;
	}
	
	protected final Exception getException() {
		return e;
	}

	//============================================
	// protected functions
	//============================================
	
	protected Exception getExceptionForError(Error e) {
		return TractionRuntimeException.fromException(e);
	}

	//============================================
	// abstract protected functions
	//============================================

	protected abstract boolean runOnce();
	
	//============================================
	// private functions
	//============================================

	private final void setError(Error e) {
		setException(getExceptionForError(e));
	}

}
