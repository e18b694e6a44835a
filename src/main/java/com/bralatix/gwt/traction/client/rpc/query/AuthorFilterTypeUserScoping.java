/*
 * Author scoping chosen by a named filter type rather than by a list of users. The three static
 * instances are shared, for example AbstractEntryQueryParameters returns EVERYONE when no authors
 * are requested.
 */
package com.bralatix.gwt.traction.client.rpc.query;

public final class AuthorFilterTypeUserScoping extends UserScoping
{
	/**
	 * These fields are static but not final, so reassigning one changes what every later
	 * getUseAuthorScoping call receives.
	 */
	public static AuthorFilterTypeUserScoping EVERYONE = new AuthorFilterTypeUserScoping("everyone");
	public static AuthorFilterTypeUserScoping FOLLOWING = new AuthorFilterTypeUserScoping("following");
	public static AuthorFilterTypeUserScoping MINE = new AuthorFilterTypeUserScoping("mine");

	/**
	 * The filter name sent to the server: "everyone", "following" or "mine" for the shared
	 * instances; null if the no-argument constructor is used.
	 */
	public String authorFilterTypeName;

	public AuthorFilterTypeUserScoping()
	{
	}

	public AuthorFilterTypeUserScoping(String authorFilterTypeName)
	{
		this.authorFilterTypeName = authorFilterTypeName;
	}
}
