/*
 * Allows liveblog queries only for the target user of the main journal request. That user must be
 * non-null, valid and not a built-in account; in any other case a warning is logged and false is
 * returned.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Handles Liveblog queries for the target user of the main journal request.
 */
public final class UserLiveBlogResults extends LiveBlogResults
{

	public UserLiveBlogResults(final Configuration config)
	{
		super(config);
	}

	@Override
	protected final boolean checkAvailableQ(final Scope scope)
	{
		boolean checked = false;

		final User user = scope.getContext().getTractionView().getMainJournalRequest().getTargetUser();
		// The null check comes first so the isValid and isBuiltInAccount calls below never see
		// null.
		if (user == null)
		{
			logMissingObjectWarning(scope, User.class);
		}
		else if (!user.isValid())
		{
			logWarning(scope, new MessageException(), "Invalid user; can't set up liveblog/status updates");
		}
		else if (user.isBuiltInAccount())
		{
			logWarning(scope, new ConfigurationException(), user + " can't have liveblog/status updates");
		}
		else
		{
			checked = true;
		}

		return checked;
	}

}
