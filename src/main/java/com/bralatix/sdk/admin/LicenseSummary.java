/*
 * Read-only view of license state exposed through SDL under the license tag, with each getter
 * mapped to a dotted sub-tag. Status, violation, expiry, upcoming expiration, maintenance and
 * plugin checks come with a companion tag for their message or reason, and most of those
 * companions return HTML. User and project limits are reported only as boolean flags.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "license")
@Beta
public interface LicenseSummary {
	@SDL(tag = "status")
	public abstract String getStatus();

	@SDL(tag = "status.displaymessage")
	public abstract String getStatusDisplayMessageHtml();

	@SDL(tag = "violated")
	public abstract boolean isViolated();

	@SDL(tag = "violated.reason")
	public abstract String getViolationReason();

	@SDL(tag = "expired")
	public abstract boolean isExpired();

	@SDL(tag = "expired.messagehtml")
	public abstract String getExpiredMessageHtml();

	@SDL(tag = "upcomingexpiration")
	public abstract boolean hasUpcomingExpiration();

	@SDL(tag = "upcomingexpiration.messagehtml")
	public abstract String getUpcomingExpirationMessageHtml();

	@SDL(tag = "maintenance.expired")
	public abstract boolean isMaintenanceExpired();

	@SDL(tag = "maintenance.expired.messagehtml")
	public abstract String getMaintenanceExpirationMessageHtml();

	/**
	 * These methods omit abstract, which changes nothing because interface methods are abstract
	 * either way.
	 */
	@SDL(tag = "plugins.disallowed")
	public boolean hasPluginsDisallowed();

	@SDL(tag = "plugins.disallowed.messagehtml")
	public String getPluginsDisallowedMessageHtml();

	@SDL(tag = "plugins.unlicensed")
	public boolean hasUnlicensedPlugins();

	@SDL(tag = "plugins.unlicensed.messagehtml")
	public String getUnlicensedPluginsMessageHtml();

	/**
	 * Each limit has three tags: whether a limit applies at all, then separate reached and passed
	 * flags.
	 */
	@SDL(tag = "userlimit")
	public boolean hasLimitedUserAccounts();

	@SDL(tag = "userlimit.reached")
	public boolean userAccountLimitReached();

	@SDL(tag = "userlimit.passed")
	public boolean userAccountLimitPassed();

	@SDL(tag = "projectlimit")
	public boolean hasLimitedProjects();

	@SDL(tag = "projectlimit.reached")
	public boolean projectLimitReached();

	@SDL(tag = "projectlimit.passed")
	public boolean projectLimitPassed();
}
