/*
 * Issues short-lived keys that let a login carry a registered key in place of a password on the
 * internal WebDAV path. createInstance stores a random UUID key for the context user in one
 * process-wide registry and builds a token of the form user code, colon, prefix, key. Closing the
 * instance removes the key, so try-with-resources bounds how long it works. On the way in,
 * getRequestedUserPasswordToken turns the header's user code into a user name, and check parses
 * the login password back into a key, looks it up and matches its user. All registry state lives
 * in one concurrent map shared across request threads.
 */
package tsi.auth.pluggable;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.security.ServerPort;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

public final class SecureAuthBypass implements AutoCloseable {

	/**
	 * Read only from requests that isInternalWebdavRequest reports as internal WebDAV; its value
	 * is expected as user code, colon, key part.
	 */
	public static final String HEADER_NAME = "X-Traction-Auth-Internal";

	/**
	 * Outcome of check, with flags fixed per constant: only ALLOWED is allowed, NOT_PRESENT alone
	 * is not present, and both denial values are present and flagged as a security problem.
	 */
	public static enum CheckResult {
		NOT_PRESENT(false, false, false),
		ALLOWED(true, true, false),
		DENIED_NON_WEBDAV(false, true, true),
		DENIED_KEY_USER_MISMATCH(false, true, true);

		private final boolean allowed;
		private final boolean present;
		private final boolean securityProblem;

		private CheckResult(boolean allowed, boolean present, boolean securityProblem) {
			this.allowed = allowed;
			this.present = present;
			this.securityProblem = securityProblem;
		}

		public final boolean isAllowed() {
			return allowed;
		}

		public final boolean isPresent() {
			return present;
		}

		public final boolean securityProblem() {
			return securityProblem;
		}
	}

	/**
	 * Holds the live key-to-bypass map and the parsing of password tokens; one shared instance
	 * backs every static entry point of the outer class.
	 */
	private static final class Registry {

		private static final UUID createKey() {
			return UUID.randomUUID();
		}

		/**
		 * Null or zero-length arrays give null without building a String.
		 */
		private static final UUID getKeyFromPasswordToken(char[] pw) {
			if (ArrayUtils.isEmpty(pw)) {
				return null;
			}

			return getKeyFromPasswordTokenImpl(String.valueOf(pw));
		}

		private static final UUID getKeyFromPasswordToken(String passwordToken) {
			if (passwordToken == null) {
				return null;
			} else {
				return getKeyFromPasswordTokenImpl(passwordToken);
			}
		}

		/**
		 * A token yields a key only if it starts with TOKEN_ENCODING_KEY_PREFIX and the rest
		 * parses as a UUID; anything else, including a bare UUID without the prefix, gives null.
		 */
		private static final UUID getKeyFromPasswordTokenImpl(String passwordToken) {
			if (Strings.CS.startsWith(passwordToken, TOKEN_ENCODING_KEY_PREFIX)) {
				return getKeyFromUUIDEncoding(passwordToken.substring(TOKEN_ENCODING_KEY_PREFIX.length()));
			} else {
				return null;
			}
		}

		/**
		 * UUID.fromString rejects malformed text with a runtime exception; that is logged with the
		 * text and turned into null, so check then reports NOT_PRESENT.
		 */
		private static final UUID getKeyFromUUIDEncoding(String uuidEncoding) {
			try {
				return UUID.fromString(uuidEncoding);
			} catch (RuntimeException e) {
				Debug.logWarning(Debug.auth, e, "Invalid secure auth bypass key attempt '" + uuidEncoding + "'");
				return null;
			}
		}

		/**
		 * Compares names case-insensitively after dropping any domain part, so "CORP\alice"
		 * matches "Alice"; a null bypass, as for an unknown or expired key, never matches.
		 */
		private static boolean isSameUser(SecureAuthBypass bypass, String loginName) {
			if (bypass == null || loginName == null) {
				return false;
			}
			String userName = bypass.userName;
			if (stripDomain(userName).equalsIgnoreCase(stripDomain(loginName))) {
				return true;
			}
			return false;
		}

		/**
		 * Keeps the text after the first backslash, or the whole name if there is none; name must
		 * be non-null.
		 */
		private static String stripDomain(String name) {
			int bslash = name.indexOf('\\');
			return bslash != -1
					? name.substring(bslash + 1)
					: name;
		}

		/**
		 * Concurrent map so creation, lookup and expiry from different request threads need no
		 * extra locking.
		 */
		private final ConcurrentMap<UUID, SecureAuthBypass> key2bypass = new ConcurrentHashMap<UUID, SecureAuthBypass>();

		/**
		 * Only checks that the password has the key shape; key2bypass is not consulted, so an
		 * expired or never-issued key still returns true.
		 */
		public final boolean isKey(char[] pw) {
			UUID key = getKeyFromPasswordToken(pw);
			if (key == null) {
				return false;
			} else {
				return true;
			}
		}

		public final boolean isKey(String pw) {
			UUID key = getKeyFromPasswordToken(pw);
			if (key == null) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * The key is in the map before the instance is returned, so its token already passes check
		 * when the caller receives it.
		 */
		public final SecureAuthBypass createNew(User_ user) {
			UUID key = createKey();
			SecureAuthBypass bypass = createInstance(user, key);
			key2bypass.put(key, bypass);
			return bypass;
		}

		public final SecureAuthBypass remove(UUID key) {
			if (key == null) {
				return null;
			} else {
				return key2bypass.remove(key);
			}
		}

		/**
		 * No login or no parseable key gives NOT_PRESENT; a key with no entry or belonging to
		 * another user gives DENIED_KEY_USER_MISMATCH; otherwise an internal WebDAV request is
		 * ALLOWED and any other is DENIED_NON_WEBDAV. Local and non-local requests reach the same
		 * outcome and differ only in what is logged.
		 */
		public final CheckResult check(Login<?> login, TsiServletRequest req) {
			if (login == null) {
				return CheckResult.NOT_PRESENT;
			}

			UUID key = getKeyFromPasswordToken(login.getPasswordAsString());
			if (key != null) {
				SecureAuthBypass bypass = key2bypass.get(key);
				if (isSameUser(bypass, login.getUsername())) {

					if (req.isLocalRequest()) {
						if (req.isInternalWebdavRequest()) {
							Debug.auth.println("SecureAuthBypass.allowBypass: ok for user=", bypass.userName, " (WebDAV port)");
							return CheckResult.ALLOWED;
						} else {
							Debug.auth.println("req.getPort(): ", req.getPort());
							Debug.auth.println("WEBDAV_PORT: ", ServerPort.getWebdavPortInfo());
							return CheckResult.DENIED_NON_WEBDAV;
						}
					} else {
						Debug.auth.println("SecureAuthBypass.allowBypass() taking countermeasures to avoid lockout.");
						Debug.auth.println("socket.getLocalAddress(): ", req.getLocalAddr());
						Debug.auth.println("socket.getInetAddress(): ", req.getRemoteAddr());

						if (req.isInternalWebdavRequest()) {
							Debug.auth.println("SecureAuthBypass.allowBypass() port matches");
							return CheckResult.ALLOWED;
						} else {
							Debug.logWarning("SecureAuthBypass request made on non-WebDAV port " + req.getPort());
							return CheckResult.DENIED_NON_WEBDAV;
						}
					}
				} else {
					Debug.logWarning("SecureAuthBypass: key,user mismatch user=" + (bypass != null ? bypass.userName : null)
							+ " login="
							+ login.getUsername());
					return CheckResult.DENIED_KEY_USER_MISMATCH;
				}
			} else {
				return CheckResult.NOT_PRESENT;
			}
		}

		/**
		 * Removal is by key only; removing a key already gone leaves the map unchanged.
		 */
		public final void expire(SecureAuthBypass bypass) {
			key2bypass.remove(bypass.getKey());
		}

		public final void expire(Collection<SecureAuthBypass> bypasses) {
			bypasses.forEach(this::expire);
		}
	}

	private static final Registry registry = new Registry();

	/**
	 * Turns the header "userCode:rest" into "userName:rest", keeping the colon; e.g. "s:" plus the
	 * key part becomes the super user's name plus ":" and the key part. Returns null for
	 * non-WebDAV requests, a missing header, no colon, a colon as last character, or a user that
	 * is not valid.
	 */
	public static final String getRequestedUserPasswordToken(TsiServletRequest req) {
		if (!req.isInternalWebdavRequest()) {
			return null;
		}

		String token = req.getHeader(HEADER_NAME);
		if (token == null) {
			return null;
		}

		int colon = token.indexOf(':');
		if (colon == -1 || colon == (token.length() - 1)) {
			return null;
		}

		User_ user = getUser(token.substring(0, colon));
		if (!user.isValid()) {
			return null;
		}
		return user.getName() + token.substring(colon);
	}

	public static final CheckResult check(Login<?> login, TsiServletRequest req) {
		return registry.check(login, req);
	}

	public static final boolean isKey(char[] pw) {
		return registry.isKey(pw);
	}

	public static final boolean isKey(String pw) {
		return registry.isKey(pw);
	}

	/**
	 * Public way to obtain a bypass; it is bound to the context's user and stays registered until
	 * closed.
	 */
	public static final SecureAuthBypass createInstance(Context_ ctx) {
		return registry.createNew(ctx.user());
	}

	private static final SecureAuthBypass createInstance(User_ user, UUID key) {
		return new SecureAuthBypass(user.getId(), user.getName(), key, createTokenEncoding(key, user));
	}

	private static final String TOKEN_ENCODING_KEY_PREFIX = "*>>";
	/**
	 * For user id 42 and key k this yields "42:" + prefix + k; the visitor, owner and super user
	 * get "v", "o" and "s" instead of an id, which getUser maps back.
	 */
	private static final String createTokenEncoding(UUID key, User_ user) {
		StringBuilder sb = new StringBuilder(50);
		sb.append(getUserIdForToken(user));
		sb.append(':');
		sb.append(TOKEN_ENCODING_KEY_PREFIX);
		sb.append(key);
		return sb.toString();
	}

	/**
	 * Inverse of getUserIdForToken; text other than the three letters is parsed by stringToInt,
	 * with Integer.MIN_VALUE supplied as its default.
	 */
	static final User_ getUser(String userTokenPart) {
		switch (userTokenPart) {
			case "s":
				return Engine.atoms.getSuperUser();
			case "o":
				return Engine.atoms.getOwnerUser();
			case "v":
				return Engine.atoms.getVisitorUser();
			default:
				return Engine.atoms.getUser(NativeTypeConversion.stringToInt(userTokenPart, Integer.MIN_VALUE));
		}
	}

	/**
	 * Tested as visitor, then owner, then super, so a user matching several gets the first letter
	 * in that order.
	 */
	static final String getUserIdForToken(User_ user) {
		if (user.isVisitor()) {
			return "v";
		}
		if (user.isOwner()) {
			return "o";
		}
		if (user.isSuper()) {
			return "s";
		}
		return String.valueOf(user.getId());
	}

	private final int userId;
	private final String userName;
	private final UUID key;
	private final String tokenEncoding;

	private SecureAuthBypass(int userId, String userName, UUID key, String tokenEncoding) {
		this.userId = userId;
		this.userName = userName;
		this.key = key;
		this.tokenEncoding = tokenEncoding;
	}

	/**
	 * Identity is key plus user id; userName and tokenEncoding take no part, and hashCode uses the
	 * same two fields.
	 */
	@Override
	public final boolean equals(Object other) {
		if (other instanceof SecureAuthBypass) {
			SecureAuthBypass otherBypass = (SecureAuthBypass) other;
			if (this.key.equals(otherBypass.key) && this.userId == otherBypass.userId) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.key, this.userId);
	}

	@Override
	public final String toString() {
		return this.userName + " (" + this.userId + ") => " + this.key;
	}

	/**
	 * Expires the key, after which check on its token gives DENIED_KEY_USER_MISMATCH because the
	 * lookup finds no entry.
	 */
	@Override
	public final void close() {
		registry.expire(this);
	}

	public final UUID getKey() {
		return this.key;
	}

	/**
	 * Token built at creation; its user code is what getRequestedUserPasswordToken resolves back
	 * to a name, and its key part is what check parses.
	 */
	public final String getTokenEncoding() {
		return this.tokenEncoding;
	}
}
