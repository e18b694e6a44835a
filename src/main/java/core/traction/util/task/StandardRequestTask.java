/*
 * Queueable task that runs a request task in the current thread with the read-write form action
 * and an initiator=standard-task parameter. The user is resolved from the stored ID only when run
 * is called, and the priority defaults to NORM_PRIORITY.
 */
package core.traction.util.task;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.RequestTask;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Collections;

public class StandardRequestTask implements Taskable {
	private final RequestTask task;
	private final int userId;
	private final int priority;

	public StandardRequestTask(RequestTask task, int userId) {
		this(task, userId, Task.NORM_PRIORITY);
	}

	public StandardRequestTask(RequestTask task, int userId, int priority) {
		this.task = task;
		this.userId = userId;
		this.priority = priority;
	}

	@Override
	public final void run() {
		RequestTaskService.runInCurrentThreadAsUser(task, getUser(), TractionUrlGenerator.getReadWriteFormAction(), Collections.singletonMap("initiator", "standard-task"));
	}

	// Reserved negative IDs refer to built-in users.
	private final User_ getUser() {
		// Each listed ID maps to a fixed accessor, and -102 is rejected with
		// IllegalArgumentException; any other ID is looked up as an ordinary user.
		switch (userId) {
		case -69:
			return Engine.atoms.getOwnerUser();
		case -126:
			return Engine.atoms.getSuperUser();
		case -1:
			return Engine.atoms.getVisitorUser();
		case -102:
			throw new IllegalArgumentException();
		default:
			return Engine.atoms.getUser(userId);
		}
	}

	@Override
	public int getPriority() {
		return priority;
	}
}
