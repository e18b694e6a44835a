/*
 * Exposes the server license state and its display messages through the summary interface. Each
 * call fetches the current license info from the server admin layer instead of holding it, so
 * answers follow the live license. Messages that differ for administrators are chosen by asking
 * the stored context's security manager whether the current user is a server admin. Plugin answers
 * come from the configuration manager's plugin factory, and account and project limits come from
 * the remaining allowances reported by the admin classes.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.admin.LicenseSummary;

import java.util.Objects;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.config.ConfigurationManager;

public final class LicenseSummary_ implements LicenseSummary
{
	
	/* instance factory */
	public static final LicenseSummary_ getInstance(Context context)
		{ return new LicenseSummary_(Objects.requireNonNull(context, "Context")); }
	
	/* globals */
	private static final CLicenseInfo license()
		{ return ServerAdmin.getLicenseInfo(); }
	
	/* member */
	private final Context context;
	
	/* init */
	private LicenseSummary_(Context context)
	{
		this.context = context;
	}
	
	@Override public final String getStatus()
		{ return license().licenseStateMnemonic(); }
	
	@Override public final String getStatusDisplayMessageHtml()
	{
		// Administrators get the administrator wording; everyone else gets the general wording for
		// the same license.
		boolean asAdmin = context.getSecurityManager().checkServerAdminQ();
		if (asAdmin) { return CLicenseInfo.getStatusDisplayMessageForAdministrator(license()); }
		else { return CLicenseInfo.getStatusDisplayMessageForOther(license()); }
	}

	@Override public final boolean isViolated() { return ServerAdmin.isRestrictedReadOnly(); }
	@Override public final String getViolationReason()
	{
		// The reason is read only while the server is in restricted read-only mode; otherwise null
		// is returned, matching isViolated being false.
		if (ServerAdmin.isRestrictedReadOnly())
			{ return ServerAdmin.getRestrictedReadOnlyReason(); }
		else { return null; }
	}

	@Override public final boolean isExpired() { return license().isExpired(); }
	@Override public final String getExpiredMessageHtml()
		{ throw new NotQuiteImplementedException(); }

	@Override public final boolean hasUpcomingExpiration() { return license().isExpiringSoon(); }
	@Override public final String getUpcomingExpirationMessageHtml()
		{ return license().getCountdownDisplay(); }

	@Override public final boolean isMaintenanceExpired()
		{ return license().isMaintenanceExpired(); }
	@Override public final String getMaintenanceExpirationMessageHtml()
		{ return license().getMaintenanceExpirationMessageHtml(isServerAdmin()); }

	@Override public boolean hasPluginsDisallowed() { return false; }
	@Override public final String getPluginsDisallowedMessageHtml()
	{
		var factory = ConfigurationManager.getPluginFactory();
		return factory.getLicensePluginsIncompatibleMessageHtml(
			context.getSecurityManager().checkServerAdminQ());
	}

	@Override
	public final boolean hasUnlicensedPlugins()
	{
		var factory = ConfigurationManager.getPluginFactory();
		// Whether plugins count as unlicensed is decided by the factory for the current user's
		// admin status.
		return factory.hasUnlicensedPlugins(isServerAdmin());
	}
	
	@Override public final String getUnlicensedPluginsMessageHtml()
	{
		var factory = ConfigurationManager.getPluginFactory();
		return factory.getLicensePluginsEvalMessageHtml(isServerAdmin());
	}
	
	@Override public final boolean hasLimitedUserAccounts() { return license().hasAccountLimit(); }
	@Override public boolean userAccountLimitReached()
	{
		// The delta is how many more active accounts are still allowed; at 0 the limit is exactly
		// reached, so this returns true at 0 and below.
		int delta = UserAdmin.getAdditionalAllowedActiveAccounts();
		if (delta <= 0) { return true; }
		else { return false; }
	}
	@Override public boolean userAccountLimitPassed()
	{
		// Strictly negative only: with delta 0 the limit is reached but not passed, and with -1
		// both methods return true.
		int delta = UserAdmin.getAdditionalAllowedActiveAccounts();
		if (delta < 0) { return true; }
		else { return false; }
	}

	@Override public final boolean hasLimitedProjects() { return license().hasProjectLimit(); }
	@Override public final boolean projectLimitReached()
	{
		// Same rule as for accounts, using the remaining active-project allowance, so it is true
		// at 0 and below.
		int delta = ServerAdmin.licensedActiveProjectsDelta();
		if (delta <= 0) { return true; }
		else { return false; }
	}
	@Override public final boolean projectLimitPassed()
	{
		// Only a negative allowance means more active projects exist than the license permits.
		int delta = ServerAdmin.licensedActiveProjectsDelta();
		if (delta < 0) { return true; }
		else { return false; }
	}
	
	/**
	 * Evaluated on each call rather than stored with the summary.
	 */
	private final boolean isServerAdmin()
		{ return context.getSecurityManager().checkServerAdminQ(); }
	
}
