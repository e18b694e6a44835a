package tsi.auth;

/**
 * An indicator of the circumstances of a login. 
 * <p>
 * Interactive logins are those in which the user gets an immediate response.
 * <p>
 * Special logins are invitation and One Time Password logins.
 * <p>
 * Indirect logins are those that present an email address rather than a user name.
 * <p>
 * Secure bypass logins are non-interactive.
 */
public enum LoginType {
	
	/**
	 * The constructor flags are, in order, interactive, special and indirect; reordering them
	 * silently changes every constant's meaning.
	 */
	NORMAL(true, false, false),             // an ordinary login with default rules
	NORMAL_WITH_EMAIL_ADDRESS(true, false, true),  //an ordinary login with default rules, but using an email address
	/**
	 * OWNER has the same flags as NORMAL, so code that reads only the flags cannot tell the two
	 * apart.
	 */
	OWNER(true, false, false), 
	INVITATION(true, true, false),
	ONE_TIME_PASSWORD(true, true, false),
	/**
	 * SECURE_BYPASS is the only type with interactive false.
	 */
	SECURE_BYPASS(false, false, false);


	private final boolean interactive;
	private final boolean special;
	private final boolean indirect;

	private LoginType(final boolean interactive, final boolean special, final boolean indirect) {
		this.interactive = interactive;
		this.special = special;
		this.indirect = indirect;
	}

	public final boolean isInteractive() {
		return interactive;
	}
	public final boolean isSpecial() {			
		return special;
	}
	
	public final boolean isIndirect() {
		return indirect;
	}

}
