package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.concurrent.locks.Lock;
import java.util.function.Function;

/**
 * Ensures that a lock corresponding to the Project of a {@link Proxy} is held for the
 * duration of the code enclosed by this tag.
 */
public final class ProxiesProjectLock extends LockTag
{
	public ProxiesProjectLock(Configuration config)
	{
		super(config);
	}

	private enum Mode
	{
		/**
		 * The enum hands Proxy's static lock getters to getLock, so each constant resolves its
		 * lock per Project at call time rather than holding one.
		 */
		READ(Proxy::getReadLock),
		WRITE(Proxy::getWriteLock);

		private final Function<Project, Lock> lock;

		Mode(Function<Project, Lock> lock)
		{
			this.lock = lock;
		}

		/**
		 * Retrieves the Lock for the mode type and the provided Project.
		 */
		public final Lock getLock(Project project)
		{
			return lock.apply(project);
		}
	}

	private static final String ATTR_MODE = "mode";

	/**
	 * Gets the Lock of the retrieved {@link Project} based on the
	 * current {@link Scope} and the
	 * {@link ProxiesProjectLock.Mode} as evaluated from the {@code mode} attribute.
	 * Returns {@code null} if a valid Project was not found.
	 */
	@Override
	protected final Lock getLock(Scope scope)
	{
		final Project project = getProject(scope);
		// An invalid Project yields no lock, the same as a missing one; the caller decides what a
		// null lock means for the enclosed code.
		if(project != null && project.isValid())
		{
			return getMode(scope).getLock(project);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Retrieves the {@link ProxiesProjectLock.Mode} based on the {@code mode} attribute
	 * as evaluated in the provided {@link Scope}. If that attribute is missing or a
	 * value that does not match one of the available modes, {@link Mode#READ} will be
	 * used.
	 */
	private final Mode getMode(Scope scope)
	{
		// Any unknown or absent mode falls back to READ, so a typo never silently takes the write
		// lock.
		return ObjectsUtil.enumFromString(Mode.class,
		                                  getAttributeValue(ATTR_MODE, scope),
		                                  Mode.READ);
	}

	/**
	 * Retrieves the {@link Project} by looking for the Project attributes and if not
	 * present, the currently scoped Project.
	 */
	private final Project getProject(Scope scope)
	{
		// Explicit Project attributes win; the scoped Project is consulted only when the
		// attributes yield null.
		return ObjectsUtil.defaultIfNull(ProjectTag.getProjectFromAttributes(this, scope),
		                                 scope::getCurrentProject);
	}
}
