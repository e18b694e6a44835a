package tsi.auth;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.admin.Login;

import core.traction.journal.atom.User_;

import java.util.Objects;

/**
 * This immutable class represents all the information needed to represent a server-related concept of a user:
 * the user (possibly none), the login and the type of login.
 */
public final class LoggedInUser
{
	/**
	 * @param login must not be null
	 * @param type must not be null
	 */
	public static final LoggedInUser forNoUser(Login<?> login, LoginType type)
	{
		// The user is left null on purpose; getUser then returns null and hasValidUser returns
		// false.
		Objects.requireNonNull(login, "Login");
		Objects.requireNonNull(type, "LoginType");

		return new LoggedInUser(null, login, type);
	}

	/**
	 * @param user must not be null
	 * @param login must not be null
	 * @param type must not be null
	 */
	public static final LoggedInUser forUser(User_ user, Login<?> login, LoginType type)
	{
		Objects.requireNonNull(user, "User");
		Objects.requireNonNull(login, "Login");
		Objects.requireNonNull(type, "LoginType");

		return new LoggedInUser(user, login, type);
	}

	/**
	 * @param user must not be null
	 * @param login must not be null
	 */
	public static final LoggedInUser forInvitation(User_ user, Login<?> login)
	{
		// Invitation and one-time-password logins bypass the caller's login type and force a
		// special type.
		return forSpecial(user, login, LoginType.INVITATION);
	}

	/**
	 * @param user must not be null
	 * @param login must not be null
	 */
	public static final LoggedInUser forOneTimePassword(User_ user, Login<?> login)
	{
		return forSpecial(user, login, LoginType.ONE_TIME_PASSWORD);
	}

	private static final LoggedInUser forSpecial(User_ user, Login<?> login, LoginType specialType)
	{
		Objects.requireNonNull(user, "User");
		Objects.requireNonNull(login, "Login");

		// The login is replaced by a simple login for the user, so getLogin may return a different
		// class from the one passed in.
		return new LoggedInUser(user, login.toSimpleAsUser(user), specialType);
	}

	/**
	 * This field may be null or an INVALID object
	 */
	private final User_ user;
	/**
	 * This field will never be null
	 */
	private final Login<?> login;

	/**
	 * This field will never be null
	 */
	private final LoginType type;

	/**
	 * Callers must go through the factories, which enforce the non-null rules; the constructor
	 * itself checks nothing.
	 */
	private LoggedInUser(User_ user, Login<?> login, LoginType type)
	{
		this.user = user;
		this.login = login;
		this.type = type;
	}

	/**
	 * @return The user; may be null or invalid, see {@link #hasValidUser()}
	 */
	public final User_ getUser()
	{
		return user;
	}

	/**
	 * @return The (not null) login. This <b>may</b> be a <i>different class</i> than the <code>Login</code> that was logged in with
	 */
	public final Login<?> getLogin()
	{
		return login;
	}

	/**
	 * @return The (not null) type of event that this represents
	 */
	public final LoginType getType()
	{
		return type;
	}

	public final boolean hasValidUser()
	{
		// Returns false both for no user and for a user object that exists but is invalid.
		if(HasBasicProperties.isInvalidOrNull(user))
		{
			return false;
		}

		return true;
	}

	/**
	 * @return A new instance with the given type
	 * @param newLoginType not null
	 */
	public final LoggedInUser withNewType(LoginType newLoginType)
	{
		Objects.requireNonNull(newLoginType, "new LoginType");
		// User and login are carried over unchanged; only the type differs, so the original
		// instance stays immutable.
		return new LoggedInUser(user, login, newLoginType);
	}
}
