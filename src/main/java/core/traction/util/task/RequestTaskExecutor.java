/*
 * Runs a request task in the calling thread as a given user. Subclasses supply the task, user,
 * servlet root and extra URL parameters, and each is fetched every time run is called.
 */
package core.traction.util.task;

import com.bralatix.sdk.util.RequestTask;

import core.traction.journal.atom.User_;

import java.util.Map;

public abstract class RequestTaskExecutor implements Runnable {
	protected RequestTaskExecutor() {}

	@Override
	public final void run() {
		RequestTaskService.runInCurrentThreadAsUser(getTask(), getUser(), getServletRoot(), getExtraUrlParameters());
	}

	protected abstract RequestTask getTask();
	protected abstract User_ getUser();
	protected abstract String getServletRoot();
	protected abstract Map<String, String> getExtraUrlParameters();
}
