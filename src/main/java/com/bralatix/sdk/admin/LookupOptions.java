package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;

import java.util.Comparator;

/**
 * Additional values that affect a Principal lookup.
 */
public class LookupOptions {
	/**
	 * Differs from the no-argument constructor in that it finds inactive users. Email lookup is
	 * enabled only when the context's security manager passes the address-book access check.
	 * Server groups stay excluded, no account is required, and results are unlimited. context must
	 * not be null.
	 */
	public static final LookupOptions getDefaultInstance(final Context context) {
		return new LookupOptions(true, false, context.getSecurityManager().checkAccessAddressBookQ(),
				false, Integer.MAX_VALUE);
	}

	/**
	 * true if inactive users should be found. Defaults to false.
	 */
	private boolean findInactiveUsers = false;

	/**
	 * true if Server Groups are searched in addition to other object types if they wouldn't be by default, including fetching members if Server Groups are found.
	 * Defaults to false.
	 */
	private boolean includeServerGroups = false;

	/**
	 * true if email address lookup is okay. If true, this lookup may result in expensive iteration of the entire User table. Defaults to false.
	 */
	private boolean emailAddressLookupOkay = false;

	/**
	 * true if users must be allowed teampage access. Defaults to false.
	 */
	private boolean usersRequireTeampageAccount = false;

	/**
	 * The maximum number of results.
	 */
	private int maxResults = Integer.MAX_VALUE;

	/**
	 * Optional ordering for results.
	 */
	private Comparator<? super Principal> customSortOrder;

	/**
	 * All flags false, no result limit and no custom sort order.
	 */
	public LookupOptions() {
	}

	public LookupOptions(final boolean findInactiveUsers,
			final boolean includeServerGroups,
			final boolean emailAddressLookupOkay,
			final boolean usersRequireTeampageAccount,
			final int maxResults) {
		this.findInactiveUsers = findInactiveUsers;
		this.includeServerGroups = includeServerGroups;
		this.emailAddressLookupOkay = emailAddressLookupOkay;
		this.usersRequireTeampageAccount = usersRequireTeampageAccount;
		this.maxResults = maxResults;
	}

	public boolean getFindInactiveUsers() {
		return this.findInactiveUsers;
	}

	public void setFindInactiveUsers(final boolean val) {
		this.findInactiveUsers = val;
	}

	public boolean getIncludeServerGroups() {
		return this.includeServerGroups;
	}

	public void setIncludeServerGroups(final boolean val) {
		this.includeServerGroups = val;
	}

	public boolean getEmailAddressLookupOkay() {
		return this.emailAddressLookupOkay;
	}

	public void setEmailAddressLookupOkay(final boolean val) {
		this.emailAddressLookupOkay = val;
	}

	public boolean getUsersRequireTeampageAccount() {
		return this.usersRequireTeampageAccount;
	}

	public void setUsersRequireTeampageAccount(final boolean val) {
		this.usersRequireTeampageAccount = val;
	}

	public int getMaxResults() {
		return this.maxResults;
	}

	/**
	 * No range check is made, so zero or negative values are stored as given. Integer.MAX_VALUE is
	 * the no-limit default.
	 */
	public void setMaxResults(final int val) {
		this.maxResults = val;
	}

	public Comparator<? super Principal> getCustomSortOrder() {
		return this.customSortOrder;
	}

	/**
	 * null means no custom ordering.
	 */
	public void setCustomSortOrder(final Comparator<? super Principal> sortOrder) {
		this.customSortOrder = sortOrder;
	}

	@Override
	public String toString() {
		// With default fields this prints "LookupOptions:{findInactiveUsers=false
		// includeServerGroups=false emailAddressLookupOkay=false usersRequireTeampageAccount=false
		// maxResults=2147483647 sortOrder=null}".
		return new StringBuilder()
				.append("LookupOptions:{")
				.append("findInactiveUsers=")
				.append(this.findInactiveUsers)
				.append(" ")
				.append("includeServerGroups=")
				.append(this.includeServerGroups)
				.append(" ")
				.append("emailAddressLookupOkay=")
				.append(this.emailAddressLookupOkay)
				.append(" ")
				.append("usersRequireTeampageAccount=")
				.append(this.usersRequireTeampageAccount)
				.append(" ")
				.append("maxResults=")
				.append(this.maxResults)
				.append(" ")
				.append("sortOrder=")
				.append(this.customSortOrder)
				.append("}")
				.toString();
	}
}
