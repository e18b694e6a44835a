/*
 * Gives a sections tag the digest sections of the server's default user preferences;
 * AbstractSectionsTag handles the resulting list.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public final class Server_DefaultUserPreferences_DigestSections extends AbstractSectionsTag
{
	public Server_DefaultUserPreferences_DigestSections(Configuration config)
	{
		super(config);
	}

	@Override
	protected final SectionList getSections(Scope scope)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> {
			// The context is passed both to reach the server and to build the default preferences,
			// and the scope's current journal request selects the digest sections; null is the
			// helper's last argument.
			return scope.getContext().getServer().getDefaultUserPreferences(scope.getContext()).getDigestSections(scope.getCurrentJournalRequest());
		}, null);
	}
}
