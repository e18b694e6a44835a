/*
 * Provides a view action that sends the user to the page for creating or editing a target user's
 * profile. UserProfileEditData decides eligibility in one place, checking in order for a valid
 * target user, a named account, a valid profile project and permission to edit the profile. The
 * display caches that result per instance to decide visibility and the window URL. The handler
 * recomputes it for each request and rejects disallowed ones with a localized error.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class CreateOrEditProfile extends ViewAction
{
	public CreateOrEditProfile(Configuration config)
	{
		super(config);
	}

	/**
	 * Reasons an edit can be refused; only OK carries allowed = true, and the lowercased name
	 * picks the message key, e.g. NO_PROFILE_PROJECT gives
	 * "action_CreateOrEditProfile_error_message_no_profile_project".
	 */
	protected static enum Status
	{
		NO_TARGET(false),
		BUILT_IN_ACCOUNT(false),
		NO_PROFILE_PROJECT(false),
		NOT_PERMITTED(false),
		OK(true);

		public final boolean allowed;

		private Status(boolean allowed)
		{
			this.allowed = allowed;
		}
	}

	protected static final class UserProfileEditData
	{
		public final User user;
		public final Status status;

		private UserProfileEditData(User user, Status status)
		{
			this.user = user;
			this.status = status;
		}

		public static UserProfileEditData getUserProfileEditData(Context context)
		{
			final User target;
			{
				User t = context.getDefaultJournalRequest().getTargetUser();
				// An invalid user is treated the same as no user, so the later checks can assume a
				// usable target.
				target = t != null && t.isValid() ? t : null;
			}
			if ( target == null )
			{
				return new UserProfileEditData(null, Status.NO_TARGET);
			}
			if ( !target.isNamedAccount() )
			{
				return new UserProfileEditData(target, Status.BUILT_IN_ACCOUNT);
			}
			Project profileProject = target.getProfileProject(context);
			if ( profileProject == null || !profileProject.isValid() )
			{
				return new UserProfileEditData(target, Status.NO_PROFILE_PROJECT);
			}
			// Reached only for a named account with a valid profile project; the permission check
			// alone decides between OK and NOT_PERMITTED.
			return new UserProfileEditData(target, target.getPermissions(context).canCreateOrEditProfile() ? Status.OK : Status.NOT_PERMITTED);
		}

		/**
		 * Returns null for an allowed status; NO_TARGET is the only status built with a null user,
		 * so it is the only message looked up without the display-name argument.
		 */
		public final String errorMessage()
		{
			if ( status.allowed )
			{
				return null;
			}
			if ( user == null )
			{
				return i18n.core("action_CreateOrEditProfile_error_message_" + status.name().toLowerCase());
			}
			else
			{
				return i18n.core("action_CreateOrEditProfile_error_message_" + status.name().toLowerCase(), new String[] { user.getDisplayName() });
			}
		}
	}

	protected class CreateOrEditProfileDisplay extends AbstractViewActionDisplay
	{
		CreateOrEditProfileDisplay(Context context)
		{
			super(context);
		}

		private UserProfileEditData target;

		/**
		 * Computed on first use so repeated visibility and URL queries on one display share a
		 * single lookup.
		 */
		private void fillInTarget()
		{
			if ( target == null )
			{
				target = UserProfileEditData.getUserProfileEditData(context);
			}
		}

		protected boolean canCreateOrEditProfile()
		{
			fillInTarget();
			return target.status.allowed;
		}

		@Override public boolean showForItems()
		{
			return false;
		}

		@Override public boolean showForEntries()
		{
			return false;
		}

		@Override public boolean showForView()
		{
			return canCreateOrEditProfile();
		}

		@Override public int showToolMode()
		{
			// Returns -1 when editing is allowed and 0 otherwise, the same pair CrossReferences
			// and DescribeFile use.
			return canCreateOrEditProfile() ? -1 : 0;
		}

		@Override public String getItemDisplayName()
		{
			return null;
		}

		@Override public String getEntryDisplayName()
		{
			return null;
		}

		@Override
		public String getWindowUrl()
		{
			fillInTarget();
			// No URL is offered when the status is not allowed, matching the hidden view entry.
			if ( !target.status.allowed )
			{
				return null;
			}
			return context.getUrl().getUrlGenerator().createOrEditUserProfile(target.user);
		}
	}

	protected class CreateOrEditProfileHandler extends AbstractViewActionHandler
	{
		CreateOrEditProfileHandler(Context context)
		{
			super(context);
		}

		@Override public void execute() throws IOException
		{
			// Recomputed rather than taken from a display, so a direct request to the handler is
			// checked on its own.
			final UserProfileEditData target = UserProfileEditData.getUserProfileEditData(context);
			if ( !target.status.allowed )
			{
				// The ForbiddenException carries the status-specific localized message.
				throw new ForbiddenException(target.errorMessage());
			}
			context.getResponse().sendRedirect(context.getUrl().getUrlGenerator().createOrEditUserProfile(target.user));
		}
	}

	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
	{
		return false;
	}

	@Override public ViewActionDisplay createActionDisplay(Context context)
	{
		return new CreateOrEditProfileDisplay(context);
	}

	@Override public ViewActionHandler createActionHandler(Context context)
	{
		return new CreateOrEditProfileHandler(context);
	}

}
