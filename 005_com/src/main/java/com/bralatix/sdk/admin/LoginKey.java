package com.bralatix.sdk.admin;

import java.io.Serializable;

/**
 * login is transient, so a deserialised key starts without one and rebuilds it on the first
 * getLogin. If createLogin returns null, later calls try again.
 */
public abstract class LoginKey<L extends Login<L>> implements Serializable {
	/**
	 * The login is lazily created if possible. See {@link #getLogin()}
	 */
	protected transient volatile L login;

	public final L getLogin() {
		if (login == null) {
			login = createLogin();
		}

		return login;
	}

	protected abstract L createLogin();

	public abstract String getUsername();
}
