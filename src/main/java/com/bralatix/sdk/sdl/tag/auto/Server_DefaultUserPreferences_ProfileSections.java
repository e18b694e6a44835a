/*
 * Gives a sections tag the profile sections of the server's default user preferences;
 * AbstractSectionsTag handles the resulting list.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public final class Server_DefaultUserPreferences_ProfileSections extends AbstractSectionsTag
{
	public Server_DefaultUserPreferences_ProfileSections(Configuration config)
	{
		super(config);
	}

	@Override
	protected final SectionList getSections(Scope scope)
	{
		return getObjectWithDefaultErrorHandling(scope, () -> {
			// The default preferences are built from the scope's context; unlike the digest
			// variant, no journal request is passed, and null is the helper's last argument.
			return scope.getContext().getServer().getDefaultUserPreferences(scope.getContext()).getProfileSections();
		}, null);
	}
}
