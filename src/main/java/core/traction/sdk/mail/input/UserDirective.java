/*
 * Finds '@<...>' directives in mail text and turns each into a user for the post. The bracket
 * content is tried first as an email address and then as a user name. Addresses are resolved
 * through MailboxReader.whoami and names through the engine, and missing, invalid or built-in
 * accounts become the invalid user. The callback accepts only non-null valid users, which filters
 * those out, and saves accepted users with DirectiveData.addUser. One shared instance is handed
 * out by getInstance.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.mail.MailboxReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The user directive turns '@&lt;email address&gt;' and '@&lt;user name&gt;'
 * into users added to the post. Built-in accounts are treated as invalid.
 * An empty '@&lt;&gt;' stands for the current user.
 */
public class UserDirective extends PatternMatcherDirective<User> {
	public static final String USER_DIRECTIVE_PREFIX = "@";
	private static final UserDirective INSTANCE = new UserDirective();

	// The email address has exactly one '@' and no whitespace or '>' on either side of it.

	public static final String EMAIL_ADDRESS_PATTERN_SPEC = "([^\\s@>]+@[^\\s@>]+)";

	// The user name allows anything except line breaks, quotes, parentheses and angle brackets.

	public static final String USER_NAME_PATTERN_SPEC = "([^\n\r\"'()<>]+)";

	/**
	 * Group 1 is the bracketed part, group 2 its content, group 3 the email address and group 4
	 * the user name; the content is optional, so '@<>' matches with groups 2 to 4 null.
	 */
	public static final String EMAIL_ADDRESS_OR_USER_NAME_PATTERN_SPEC = "(<(" + EMAIL_ADDRESS_PATTERN_SPEC + "|" + USER_NAME_PATTERN_SPEC + ")?>)";

	public static final java.util.regex.Pattern EMAIL_ADDRESS_OR_USER_NAME_PATTERN = java.util.regex.Pattern.compile("@" + EMAIL_ADDRESS_OR_USER_NAME_PATTERN_SPEC);

	// --- Callbacks

	protected static class UserAddCallback extends PatternMatcherDirective.PatternMatchCallback<User> {
		public UserAddCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider) {
			super(context, med, ret, mode, searchTextProvider);
		}

		@Override
		public boolean allowsResult(User candidateUser) {
			// Refuses null and invalid users, which covers the invalid user that
			// namedUserOrInvalid returns for missing or built-in accounts.
			return (candidateUser != null) && candidateUser.isValid();
		}

		@Override
		public void onMatch(Directive.Result<User> result, Directive.MatchSource source) {
			registerMatch(result, source);

			Debug.mail.println(" - Matched user directive '", result.getSpec(), "' -> ", result.getValue());
		}

		@Override
		protected void saveValue(User user) {
			// Each accepted user is added to the DirectiveData being built for the message.
			ret.addUser(user);
		}

		@Override
		public void onMatchFailed(Directive.MatchSource source) {
			Debug.mail.println(" - Ignoring disallowed / invalid user directive '", source.getSpec() ,"'");
		}
	}

	public static final Directive.ApplyCallback<User> getUserAddCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider) {
		return new UserAddCallback(context, med, ret, mode, searchTextProvider);
	}

	public static final UserDirective getInstance() {
		return INSTANCE;
	}

	// --- Library access stuff

	private static final User fromEmailAddress(String emailAddressSpec, Context context) {
		// Whatever user whoami finds for the address still goes through the built-in check.
		return namedUserOrInvalid(MailboxReader.whoami(emailAddressSpec));
	}

	private static final User fromUserName(String userNameSpec) {
		return namedUserOrInvalid(Engine.atoms.getUser(userNameSpec));
	}

	/**
	 * Nudges missing, invalid and built-in accounts to being invalid.
	 */
	private static final User namedUserOrInvalid(User user) {
		if (useInvalidInsteadOf(user))
			return Engine.atoms.getInvalidUser();
		else
			return user;
	}

	private static final boolean useInvalidInsteadOf(User user) {
		if ((user == null) || !user.isValid() || user.isBuiltInAccount())
			return true;
		else
			return false;
	}

	// --- Extension points

	@Override
	protected java.util.regex.Pattern getPattern() {
		return EMAIL_ADDRESS_OR_USER_NAME_PATTERN;
	}

	@Override
	protected Directive.Result<User> getResult(Matcher matcher, final Directive.ApplyCallback<User> callback) {
		// The email alternative is tried first, so '@<a@b>' fills group 3. Content such as 'a@b c'
		// fails the email form at the space and is read as the user name 'a@b c'.
		String emailAddressSpec = matcher.group(3);
		String userNameSpec = matcher.group(4);

		// Whitespace-only content, as in '@< >', lands in group 4 but is blank, so it also falls
		// through to the current user. That user is taken from the context directly, without
		// namedUserOrInvalid.
		if (StringUtils.isNotBlank(emailAddressSpec))
			return new Directive.Result<>(emailAddressSpec, fromEmailAddress(emailAddressSpec, callback.getContext()));
		else if (StringUtils.isNotBlank(userNameSpec))
			return new Directive.Result<>(userNameSpec, fromUserName(userNameSpec));
		else
			return new Directive.Result<>("", callback.getContext().getUser());
	}

	// --- Construction

	private UserDirective() {
		// Use singleton
	}
}
