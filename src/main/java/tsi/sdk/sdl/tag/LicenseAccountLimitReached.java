/*
 * Condition tag that is true when UserAdmin reports that the license allows no more active
 * accounts.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import tsi.admin.UserAdmin;

public final class LicenseAccountLimitReached extends BooleanTag {

	public LicenseAccountLimitReached(Configuration config) {
		super(config);
	}

	public final boolean isTrue(Scope scope) {
		Context context = scope.getContext();
		return test(context);
	}

	/**
	 * Static form of the check, usable from code that has a Context but no Scope.
	 */
	public static final boolean test(Context context) {
        return !UserAdmin.licenseAllowsMoreActiveAccounts();
	}
}
