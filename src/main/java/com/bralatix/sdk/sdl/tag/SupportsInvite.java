/*
 * Decides whether inviting is offered: the user's permissions must include INVITE, and then either
 * the default project settings, when the request covers all projects, or at least one requested
 * project's settings must set invitations_allowed to true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class SupportsInvite extends BooleanTag
{
	public SupportsInvite(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope)
		throws IOException
	{
		return isInviteSupported(scope.getContext(), scope.getCurrentJournalRequest());
	}

	public static final boolean isInviteSupported(Context context, CJournalRequest jreq)
	{
		Permissions perms = context.getSecurityManager().getPermissions();
		boolean allowedToInvite = perms.hasPermission(Permission.INVITE);
		if (allowedToInvite)
		{
			// All-projects requests are judged by the server's default project settings, not
			// project by project.
			if (jreq.includesAllProjects())
			{
				if (isInviteEnabledByDefault(context))
				{
					return true;
				}
			}
			else
			{
				Project[] projs = jreq.getProjects().toArray(new Project[0]);
				// Stops at the first project that enables invitations; an empty project set yields
				// false.
				for (int i=0;i<projs.length;i++)
				{
					if (isInviteEnabled(context, projs[i]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public static final boolean isInviteEnabled(Context context, Project project)
	{
		// The value false is passed to the conversion as its fallback for this property.
		return NativeTypeConversion.string2boolean(project.getSettings().getProperty("invitations_allowed"), false);
	}

	public static final boolean isInviteEnabledByDefault(Context context)
	{
		return NativeTypeConversion.string2boolean(context.getServer().getDefaultProjectSettings().getProperty("invitations_allowed"), false);
	}
}
