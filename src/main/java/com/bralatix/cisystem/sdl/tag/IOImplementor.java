/*
 * A conditional tag that moves the scope to the entry that implements the current entry, using the
 * status from IOIPUtil.getImplementorWithStatus. It records in the io.skipped scope variable
 * whether that status was SKIPPED. Only HAS_IP and HAS_TASK lead to a load, and the tag returns
 * true only if that load succeeds.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

public final class IOImplementor extends RelatedEntryTag
{

	private static final String VAR_IO_SKIPPED = "io.skipped";

	public IOImplementor(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		final IOIPUtil.IOImplementorWithStatus ioImplementor = IOIPUtil.getImplementorWithStatus(scope.getCurrentEntry());
		switch (ioImplementor.status)
		{
		case SKIPPED:
			// The flag is set on every path, so later markup can tell a skipped IO (true) apart
			// from one with no implementor (false).
			SimpleProperties.saveBoolean(scope, VAR_IO_SKIPPED, true);
			return false;
		case HAS_IP:
		case HAS_TASK:
			SimpleProperties.saveBoolean(scope, VAR_IO_SKIPPED, false);
			try
			{
				scope.setCurrentEntry(scope.getContext().getJournal().getEntry(ioImplementor.implementingId, getJournalRequest(scope)));
				return true;
			}
			catch (final AuthenticationException | JournalException e)
			{
				Debug.logWarning(e, "Failed to load " + ioImplementor.implementingId + ".");
				return false;
			}
		default:
			SimpleProperties.saveBoolean(scope, VAR_IO_SKIPPED, false);
			return false;
		}
	}

	
}
