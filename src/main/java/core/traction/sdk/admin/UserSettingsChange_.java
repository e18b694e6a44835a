/*
 * Collects pending edits to one user's account settings. The static factory pairs the user's prop
 * changes with a defaults store derived from them and hands both to the base class. Each setter
 * first runs the base class's not-submitted-or-cancelled check, then records its value in the
 * special changes of that shared prop store. The permission hook decides whether the acting user
 * needs the Modify Account permission for the pending edits.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.IllegalUserNameException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.PropStore;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.UserPropChanges;

public final class UserSettingsChange_ extends AbstractUserSettingsChange implements UserSettingsChange {

	/**
	 * The constructor is private, so this factory is the only way to build one; the defaults store
	 * is always derived from the same change set passed in.
	 */
	public static final UserSettingsChange_ getInstance(Context_ ctx, UserPropChanges userPropStore) {
		return new UserSettingsChange_(
				ctx, userPropStore, MasterPropStore.getLocatorForUserDefaults(userPropStore));
	}

	private UserSettingsChange_(Context_ ctx, UserPropChanges userPropStore, PropStore propStoreWithDefaults) {
		super(ctx, userPropStore, propStoreWithDefaults);
	}

	// Exposed

	@Override
	public final User getUser() {
		return super.getTargetUser();
	}

	@Override
	public final void setActive(boolean active) throws AuthenticationException {
		// The state check comes before the write, so a change that has been submitted or cancelled
		// is not altered by this setter.
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setActive(active);
	}

	@Override
	public final void setUsername(String newUsername) throws AuthenticationException, IllegalUserNameException {
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setUsername(newUsername);
	}

	@Override
	public final void setPassword(String newPassword) throws AuthenticationException, IllegalPasswordException {
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setPasswordNormal(newPassword);
	}

	@Override
	public final void setRequirePasswordChange(boolean require) throws UnsupportedOperationException {
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setRequirePasswordChange(require);
	}

	@Override
	public final void setDisablePasswordChange(boolean disable) throws UnsupportedOperationException {
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setDisablePasswordChange(disable);
	}


	@Override
	public final void setPrincipal(Principal newPrincipal) throws IllegalPrincipalUserMappingException {
		super.checkNotSubmittedOrCancelledX();
		super.propStore.getSpecialChanges().setPrincipal(newPrincipal);
	}

	// Internal

	@Override
	protected final boolean changesRequireModifyAccountPermission() {
		// The Modify Account permission is not required when all of the following are met:
		//     1) user is changing their own account
		//     and
		//     2) user is making no changes other than a new password

		if (super.ctx.getUser().getId() == super.propStore.getUser().getId() &&
				!super.propStore.hasChangesOtherThanNewPassword()) {
			// Self-service case: for example, a context user with id 7 editing user 7 and changing
			// only the password gets false.
			return false;
		} else {
			// Reached when the ids differ (user 7 editing user 9) or when anything besides the
			// password is pending.
			return true;
		}
	}
}
