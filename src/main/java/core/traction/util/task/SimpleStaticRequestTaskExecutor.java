/*
 * Runs one fixed RequestTask in the current thread. It stores the user's ID and resolves the User_
 * again through Engine.atoms on each run.
 */
package core.traction.util.task;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.RequestTask;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public final class SimpleStaticRequestTaskExecutor extends RequestTaskExecutor {
	private final RequestTask task;
	private final int userId;
	private final String servletRoot;
	private final Map<String, String> extraUrlParameters;

	/**
	 * Defaults to the read-only form action and an empty parameter map; defaultForSuper applies
	 * the same defaults to the super user.
	 */
	public static final Runnable defaultForUser(RequestTask task, User_ user) {
		return new SimpleStaticRequestTaskExecutor(task, user, TractionUrlGenerator.getReadOnlyFormAction(), Collections.emptyMap());
	}

	public static final Runnable defaultForSuper(RequestTask task) {
		return defaultForUser(task, Engine.atoms.getSuperUser());
	}

	/**
	 * Null task or user fails fast, and an invalid user throws IllegalStateException. The servlet
	 * root and parameters are not checked and are kept as given.
	 */
	public SimpleStaticRequestTaskExecutor(RequestTask task, User_ user, String servletRoot, Map<String, String> extraUrlParameters) {
		Objects.requireNonNull(task, "task");
		Objects.requireNonNull(user, "user");
		if (!user.isValid()) {
			throw new IllegalStateException("Invalid rqeuest task user");
		} else {
			this.task = task;
			this.userId = user.getId();
			this.servletRoot = servletRoot;
			this.extraUrlParameters = extraUrlParameters;
		}
	}

	@Override
	protected final RequestTask getTask() {
		return task;
	}

	@Override
	protected final User_ getUser() {
		return Engine.atoms.getUser(userId);
	}

	@Override
	protected final String getServletRoot() {
		return servletRoot;
	}

	@Override
	protected final Map<String, String> getExtraUrlParameters() {
		return extraUrlParameters;
	}
}
