/*
 * Supplies a read/write property store for a target user's account settings and normally requires
 * checkUserAdminX to pass for that user. The one exception is when users are on their own
 * personal-setup password page and their account needs a password change at the next interactive
 * login; then the check is skipped and the access is logged. After changes are applied, the page
 * redirects when the request came from that own-password page with the required URL flag set and a
 * password was submitted.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.Context_;
import tsi.ui.usersetup.UserSetup;

public final class UserPasswordSettings extends UserSettings
{
	public UserPasswordSettings(Context i_context, Configuration i_configuration)
	{
		super(i_context, i_configuration);
	}

	@Override
	public PropStore getPropertyStore() throws AuthenticationException
	{
		// With no target user there is nothing to edit, so null is returned and no permission
		// check runs.
		if (targetUser == null)
		{
			return null;
		}

		if (isRequiredPasswordChangePage())
		{
			Debug.usersetup.println("Allowing ", context.getUser(),
					" to access a read/write property store for their account settings" + " to change their own password.");
		}
		else
		{

			// Not caught here, so a failing check propagates out of getPropertyStore before any
			// store is created.
			context.getSecurityManager().checkUserAdminX(targetUser);
		}

		return targetUser.getUserDataInterpreter().getPropStoreForReadWrite(((Context_) context).getUserContext());
	}

	private final boolean isRequiredPasswordChangePage()
	{
		if (isPasswordChangePageForRequestingUser() && targetUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin())
		{
			return true;
		}

		return false;
	}

	private final boolean isPasswordChangePageForRequestingUser()
	{
		CTractionUrl url = context.getUrl();
		// All three must hold: handler personalsetup, the password page, and the requesting user
		// equal to the target.
		if ("personalsetup".equals(url.getHandler()) && UserSetup.PASSWORD_PAGE.equals(url.getPage()) && context.getUser().equals(targetUser))
		{
			return true;
		}

		return false;
	}

	private final boolean wasRequiredPasswordChangePage(GetProperty values)
	{
		// Unlike isRequiredPasswordChangePage, this test uses the required URL flag and a
		// submitted password value, not the account's stored change-required state.
		if (isPasswordChangePageForRequestingUser() && SimpleProperties.loadBoolean(context.getUrl(), "required", false)
				&& values.getProperty("password") != null)
		{
			return true;
		}

		return false;
	}

	@Override
	public final void notifyApplyChanges(GetProperty i_input)
	{
		super.notifyApplyChanges(i_input);

		if (targetUser == null)
		{
			return;
		}

		if (wasRequiredPasswordChangePage(i_input))
		{
			redirect();
		}
	}
}
