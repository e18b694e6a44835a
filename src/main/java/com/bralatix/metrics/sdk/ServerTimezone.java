/*
 * A conditional tag that switches the thread-local time zone to the JVM default zone while its
 * body runs. The previous zone is kept in a closeable resource, and closing that resource sets it
 * back. If setting the zone throws, an OPEN load failure is returned instead of the exception. If
 * the zone was already the server zone, a no-op result is returned and nothing needs restoring.
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import java.util.TimeZone;

public final class ServerTimezone extends ConditionalWithResourcesTag
{
	/**
	 * Holds the zone that was active before the switch, and close puts it back on the current
	 * thread.
	 */
	private static final class RestoreTimeZone implements AutoCloseable
	{
		private final TimeZone oldZone;

		private RestoreTimeZone(final TimeZone oldZone)
		{
			this.oldZone = oldZone;
		}
		@Override
		public final void close()
		{
			ThreadLocalData.setTimeZone(oldZone);
		}
	}

	public ServerTimezone(final Configuration config)
	{
		super(config);
	}


	public final Resource.LoadAttemptResult tryToLoadResource(
		final Scope scope)
	{
		final TimeZone serverZone = TimeZone.getDefault();
		final TimeZone restoreZone;
		try
		{
			// setTimeZone returns the zone it replaced, and that is the zone to restore later.
			restoreZone = ThreadLocalData.setTimeZone(serverZone);
		}
		catch (RuntimeException e)
		{
			return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN, TractionRuntimeException.fromException(e));
		}

		// If both zones are equal there is nothing to undo, so no restoring resource is created.
		if (restoreZone.equals(serverZone))
		{
			Debug.sdltag.println(
				"Current time zone was already the same as the server time zone ",
				serverZone.getDisplayName());
			return ResourceUtil.createNoOpSuccessfulResult();
		}

		Debug.sdltag.println("Changed time zone: ",
			restoreZone.getDisplayName(), " -> ", serverZone.getDisplayName());
		return ResourceUtil.createSuccessfulResult(new RestoreTimeZone(restoreZone));
	}
}
