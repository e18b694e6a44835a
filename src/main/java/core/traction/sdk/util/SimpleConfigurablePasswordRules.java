package core.traction.sdk.util;

import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <P>Note: There are some oddities where a desired min number of characters is 0 or less (logically speaking, this
 * value should never be &lt; 0). For this implementation, the behavior is to treat 0 as essentially no validation
 * for this rule. As such, the value is analyzed to determine if that rule is in effect.</P>
 */
public final class SimpleConfigurablePasswordRules implements PasswordRules {

	/**
	 * Encapsulates access to parameterized data that controls the behavior of this class.
	 */
	public interface Parameters {

		/**
		 * Get the required minimum length of the password.
		 *
		 * @return Value of greater than 0 indicates minimum length.
		 */
		int getMinimumRequiredLength();

		/**
		 * Get the required minimum number of uppercase alphabetic characters of the password.
		 *
		 * @return Value of greater than 0 indicates minimum number required.
		 */
		int getMinimumRequiredAlphabeticalUppercase();

		/**
		 * Get the required minimum number of lowercase alphabetic characters of the password.
		 *
		 * @return Value of greater than 0 indicates minimum number required.
		 */
		int getMinimumRequiredAlphabeticalLowercase();

		/**
		 * Get the required minimum number of numeric characters, from zero through nine, of the password.
		 *
		 * @return Value of greater than 0 indicates minimum number required.
		 */
		int getMinimumRequiredNumeric();

		/**
		 * Get the required minimum number of characters that are either punctuation or special (not alphanumeric) of the password.
		 *
		 * @return Value of greater than 0 indicates minimum number required.
		 */
		int getMinimumRequiredPunctuationOrSpecial();

		/**
		 * Get the minimum number of milliseconds that must have passed since a password was used before it is
		 * allowed to be used again for the same user.
		 *
		 * @return A value of 0 or less indicates that this rule is not applied.
		 */
		long getMinimumAgeMsBeforeReuse();

		/**
		 * Gets the minimum number of non-repeating passwords that must be cycled before a password can be reused.
		 *
		 * @return Value of greater than 0 indicates minimum of distinct passwords before one can be reused.
		 */
		int getMinimumPasswordsBeforeReuse();
	}

	/**
	 * A condition that a password has to satisfy.
	 */
	private interface Condition {

		/**
		 * Tests if the password satisfies this condition.
		 *
		 * @param password The password to test.
		 * @return true if it satisfies this condition; false otherwise.
		 */
		boolean isSatisfied(String password);

		/**
		 * Gets an error message when the password does not satisfy this condition.
		 *
		 * @param password The password to test.
		 * @return Error message; null if no such problem,
		 */
		String findViolation(String password);

		/**
		 * Gets a description for this rule.
		 *
		 * @return The description.
		 */
		String getDescription();
	}

	/**
	 * Counts characters that pass charMatches and is satisfied once at least minimum of them are
	 * found; subclasses supply only the character test and the i18n resource names.
	 */
	private static abstract class AbstractMinimumCharactersCondition implements Condition {

		private final int minimum;
		private final String i18nResourceDescriptionFormatName;
		private final String i18nResourceErrorFormatName;

		protected AbstractMinimumCharactersCondition(int minimum, String i18nResourceDescriptionFormatName, String i18nResourceErrorFormatName) {
			this.minimum = minimum;
			this.i18nResourceDescriptionFormatName = i18nResourceDescriptionFormatName;
			this.i18nResourceErrorFormatName = i18nResourceErrorFormatName;
		}

		@Override
		public final boolean isSatisfied(String password) {
			return containsMinimumCharacters(password);
		}

		@Override
		public final String findViolation(String password) {
			if (containsMinimumCharacters(password))
				return null;
			else
				return getErrorMessage(minimum);
		}

		/**
		 * Stops at the first point where the count reaches minimum, so the rest of the password is
		 * not scanned. A minimum of 0 or less would return false even for a matching password,
		 * because the check runs only after a match; getConditions never builds one with a minimum
		 * below 1.
		 */
		private final boolean containsMinimumCharacters(String password) {
			int found = 0;
			for (int i = 0, len = password.length(); i < len; i++) {
				if (charMatches(password.charAt(i))) {
					found++;
					if (found >= minimum)
						return true;
				}
			}
			return false;
		}

		/**
		 * Determine if the given character satisfies the condition.
		 *
		 * @param c The character to test.
		 * @return true if so; false otherwise
		 */
		protected abstract boolean charMatches(char c);

		/**
		 * A minimum of exactly 1 uses the singular resource, the base name plus "_1", with no
		 * arguments; any other value passes the number as the single format argument.
		 */
		private final String getErrorMessage(int minimum) {
			if (minimum == 1)
				return i18n.core(i18nResourceErrorFormatName + "_1");
			else
				return i18n.core(i18nResourceErrorFormatName, new String[] {String.valueOf(minimum)});
		}

		@Override
		public final String getDescription() {
			if (minimum == 1)
				return i18n.core(i18nResourceDescriptionFormatName + "_1");
			else
				return i18n.core(i18nResourceDescriptionFormatName, new String[] {String.valueOf(minimum)});
		}

		@Override
		public final String toString() {
			return getClass().getSimpleName() + " " + minimum;
		}
	}

	private static final class MinimumUppercaseCharactersCondition extends AbstractMinimumCharactersCondition implements Condition {

		private MinimumUppercaseCharactersCondition(int minimum) {
			super(minimum, "password_rule_description_minimum_uppercase_characters", "illegal_password_rule_violation_message_minimum_uppercase_characters");
		}

		@Override
		protected final boolean charMatches(char c) {
			return Character.isUpperCase(c);
		}
	}

	private static final class MinimumLowercaseCharactersCondition extends AbstractMinimumCharactersCondition implements Condition {

		private MinimumLowercaseCharactersCondition(int minimum) {
			super(minimum, "password_rule_description_minimum_lowercase_characters", "illegal_password_rule_violation_message_minimum_lowercase_characters");
		}

		@Override
		protected final boolean charMatches(char c) {
			return Character.isLowerCase(c);
		}
	}

	private static final class MinimumDigitCharactersCondition extends AbstractMinimumCharactersCondition implements Condition {

		private MinimumDigitCharactersCondition(int minimum) {
			super(minimum, "password_rule_description_minimum_numeric_characters", "illegal_password_rule_violation_message_minimum_numeric_characters");
		}

		@Override
		protected final boolean charMatches(char c) {
			return Character.isDigit(c);
		}
	}

	private static final class MinimumNonAlphanumericCharactersCondition extends AbstractMinimumCharactersCondition implements Condition {

		private MinimumNonAlphanumericCharactersCondition(int minimum) {
			super(minimum, "password_rule_description_minimum_punctuation_characters", "illegal_password_rule_violation_message_minimum_punctuation_characters");
		}

		/**
		 * Anything neither alphabetic nor a digit counts, so spaces and control characters meet
		 * this rule as well as punctuation.
		 */
		@Override
		protected final boolean charMatches(char c) {
			return !Character.isAlphabetic(c) && !Character.isDigit(c);
		}
	}

	private static final class MinimumLengthCondition implements Condition {

		private final int minimumLength;

		private MinimumLengthCondition(int minimumLength) {
			this.minimumLength = minimumLength;
		}

		@Override
		public final boolean isSatisfied(String password) {
			if (password.length() >= minimumLength)
				return true;
			else
				return false;
		}

		/**
		 * The message carries both the required length and the actual length, in that order.
		 */
		@Override
		public final String findViolation(String password) {
			final int actualLength = password.length();
			if (actualLength >= minimumLength)
				return null;
			else
				return i18n.core("illegal_password_rule_violation_message_minimum_length", new String[] {String.valueOf(minimumLength), String.valueOf(actualLength)});
		}

		@Override
		public final String getDescription() {
			return i18n.core("password_rule_description_minimum_length", new String[] {String.valueOf(minimumLength)});
		}

		@Override
		public final String toString() {
			return "MinimumLengthCondition " + minimumLength;
		}
	}

	private static final class NoRepeatedPassword implements Condition {

		/**
		 * Returns null when neither rule is active, meaning no history condition applies. With
		 * minAgeMs 0 the threshold equals now, which makes the time span shown in messages come
		 * out as 0 days. Example: now = 10 days in ms and minAgeMs = 3 days gives a threshold of 7
		 * days in ms.
		 */
		private static final NoRepeatedPassword getInstance(User_ user, Date now, long minAgeMs, int minNonRepeatingPasswords) {
			final NoRepeatedPassword ret;

			if (minAgeMs > 0) {
				final Date startDate = new Date(now.getTime() - minAgeMs);
				if (minNonRepeatingPasswords > 0)
					ret = new NoRepeatedPassword(TestType.BOTH, user, now, startDate, minNonRepeatingPasswords);
				else
					ret = new NoRepeatedPassword(TestType.TIME_SPAN, user, now, startDate, minNonRepeatingPasswords);
			} else {
				if (minNonRepeatingPasswords > 0)
					ret = new NoRepeatedPassword(TestType.LAST_N_PASSWORDS, user, now, now, minNonRepeatingPasswords);
				else
					ret = null;
			}

			return ret;
		}

		private enum TestType {
			LAST_N_PASSWORDS, TIME_SPAN, BOTH
		}

		private final TestType testType;
		private final User_ user;
		private final Date now;
		private final Date dateThreshold;
		private final int minNonRepeatingPasswords;

		private NoRepeatedPassword(TestType testType, User_ user, Date now, Date dateThreshold, int minNonRepeatingPasswords) {
			this.testType = testType;
			this.user = user;
			this.now = now;
			this.dateThreshold = dateThreshold;
			this.minNonRepeatingPasswords = minNonRepeatingPasswords;
		}

		@Override
		public final boolean isSatisfied(String password) {
			return !hadSamePassword(password);
		}

		@Override
		public final String findViolation(String password) {
			if (hadSamePassword(password)) {
				return getErrorMessage();
			} else {
				return null;
			}
		}

		private final String getErrorMessage() {
			final String message;

			switch (testType) {
				case LAST_N_PASSWORDS:
					message = i18n.core("illegal_password_rule_violation_message_history_last_n", new String[] {String.valueOf(minNonRepeatingPasswords)});
					break;

				case TIME_SPAN:
					message = i18n.core("illegal_password_rule_violation_message_history_timespan", new String[] {getMinAgeFormattedDays()});
					break;

				case BOTH:
					message = i18n.core("illegal_password_rule_violation_message_history_both", new String[] {getMinAgeFormattedDays(), String.valueOf(minNonRepeatingPasswords)});
					break;

				default:
					throw new MatchException(null, null);
			}

			return message;
		}

		/**
		 * The history is fetched again on each call, so isSatisfied and findViolation each query
		 * it separately. The first stored hash that matches ends the search.
		 */
		private final boolean hadSamePassword(String password) {
			final Iterator<PasswordField> history = user.getUserDataInterpreter().getPasswordHistory(dateThreshold, minNonRepeatingPasswords);
			while (history.hasNext()) {
				final PasswordField pw = history.next();
				if (PasswordUtil.testPassword(pw.hash, pw.version, password)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final String toString() {
			return "NoRepeatedPassword for " + user;
		}

		@Override
		public final String getDescription() {
			final String message;

			switch (testType) {
				case LAST_N_PASSWORDS:
					message = i18n.core("password_rule_description_history_last_n", new String[] {String.valueOf(minNonRepeatingPasswords)});
					break;

				case TIME_SPAN:
					message = i18n.core("password_rule_description_history_timespan", new String[] {getMinAgeFormattedDays()});
					break;

				case BOTH:
					message = i18n.core("password_rule_description_history_both", new String[] {getMinAgeFormattedDays(), String.valueOf(minNonRepeatingPasswords)});
					break;

				default:
					throw new MatchException(null, null);
			}

			return message;
		}

		/**
		 * Recovers minAgeMs as the gap between now and the threshold, so it is 0 for
		 * LAST_N_PASSWORDS.
		 */
		private final long getMinAge() {
			return now.getTime() - dateThreshold.getTime();
		}

		private final String getMinAgeFormattedDays() {
			return getFormattedDaysFromMs(getMinAge());
		}
	}

	/**
	 * Copies the condition list on construction and collects every violation rather than stopping
	 * at the first, so all problems can be reported together.
	 */
	private static final class PasswordValidator {

		private final List<Condition> conditions;

		private PasswordValidator(List<Condition> conditions) {
			this.conditions = new ArrayList<>(conditions);
		}

		public List<String> getErrorMessages(String password) {
			final List<String> errorMessages = new ArrayList<>();
			for (Condition c : this.conditions) {
				final String errorMessage = c.findViolation(password);
				if (errorMessage != null) {
					errorMessages.add(errorMessage);
				}
			}

			return errorMessages;
		}
	}

	/**
	 * These palettes leave out I, O, l and 0, and the digit palette also leaves out 0.
	 */
	private static final String PALETTE_UPPERCASE = "ABCDEFGHJKLMNPQRSTUVWXYZ";

	private static final String PALETTE_LOWERCASE = "abcdefghijkmnopqrstuvwxyz";

	private static final String PALETTE_DIGITS = "123456789";

	private static final String PALETTE_SPECIAL = "-=/!@#$%^&*[]";

	// Uppercase, lowercase and digits appear twice so they are weighted above special characters.
	private static final String PALETTE_ALL = PALETTE_UPPERCASE + PALETTE_UPPERCASE + PALETTE_LOWERCASE + PALETTE_LOWERCASE + PALETTE_DIGITS + PALETTE_DIGITS + PALETTE_SPECIAL;

	/**
	 * Used for the remainder when no special characters are required, so a generated password then
	 * contains none.
	 */
	private static final String PALETTE_ALL_NO_SPECIAL = PALETTE_UPPERCASE + PALETTE_LOWERCASE + PALETTE_DIGITS;

	private static final class PasswordRecipe {

		private final int minUpper;
		private final int minLower;
		private final int minNumeric;
		private final int minSpecial;

		private final int remainder;

		private PasswordRecipe(int length, int minUpper, int minLower, int minNumeric, int minSpecial, int remainder) {
			this.minUpper = minUpper;
			this.minLower = minLower;
			this.minNumeric = minNumeric;
			this.minSpecial = minSpecial;

			this.remainder = remainder;
		}

		/**
		 * The required characters are added class by class and then shuffled, so each minimum is
		 * met no matter where the characters end up. If remainder is 0 or less nothing extra is
		 * added, and the length is then the sum of the minimums, which can exceed the requested
		 * length.
		 */
		public final String generate() {
			final StringBuilder passwordBuilder = new StringBuilder();

			if (minUpper > 0) {
				StringUtil.fillRandom(PALETTE_UPPERCASE, passwordBuilder, minUpper);
			}

			if (minLower > 0) {
				StringUtil.fillRandom(PALETTE_LOWERCASE, passwordBuilder, minLower);
			}

			if (minNumeric > 0) {
				StringUtil.fillRandom(PALETTE_DIGITS, passwordBuilder, minNumeric);
			}

			if (minSpecial > 0) {
				StringUtil.fillRandom(PALETTE_SPECIAL, passwordBuilder, minSpecial);
			}

			if (remainder > 0) {
				if (minSpecial > 0) {
					StringUtil.fillRandom(PALETTE_ALL, passwordBuilder, remainder);
				} else {
					StringUtil.fillRandom(PALETTE_ALL_NO_SPECIAL, passwordBuilder, remainder);
				}
			}

			// Randomize the order of the characters and return.
			return StringUtil.randomize(passwordBuilder.toString());
		}
	}

	public static final SimpleConfigurablePasswordRules createInstance(Parameters parameters) {
		return new SimpleConfigurablePasswordRules(parameters);
	}

	/**
	 * Integer division drops partial days; for example 36 hours (129600000 ms) gives 1 day. The
	 * result is narrowed to int.
	 */
	public static final String getFormattedDaysFromMs(long ageInMs) {
		return getFormattedDays((int) (ageInMs / (1000 * 60 * 60 * 24)));
	}

	public static final String getFormattedDays(int days) {
		if (days == 1)
			return "1 " + i18n.core("slice_day");
		else
			return days + " " + i18n.core("days");
	}

	private final Parameters params;
	/**
	 * Fixed when the object is built, not read again on each check; history thresholds are
	 * measured from this value unless setNow replaces it.
	 */
	private Date now;

	private SimpleConfigurablePasswordRules(Parameters params) {

		this.params = params;
		this.now = new Date();
	}

	public final void setNow(Date now) {
		this.now = now;
	}

	@Override
	public final boolean checkQ(String password) {
		// Returns false at the first failing condition, without building any messages.
		for (Condition c : getConditions()) {
			if (!c.isSatisfied(password))
				return false;
		}

		return true;
	}

	@Override
	public final void checkX(String password) throws IllegalPasswordException {
		final List<String> errorMessages = getPasswordValidator().getErrorMessages(password);
		if (!errorMessages.isEmpty())
			throw new IllegalPasswordException(i18n.core("error_message_illegal_password"), errorMessages);
	}

	@Override
	public final String generateRandomPassword(int requestedLength) {

		// The length is never below 8, even if the configured minimum or the requested length is
		// smaller.
		final int useLength = Math.max(requestedLength, getEffectiveMinimumLength());

		return getPasswordRecipe(useLength).generate();
	}

	@Override
	public final boolean checkQ(User_ user, String password) {

		for (Condition c : getConditions(user)) {
			if (!c.isSatisfied(password))
				return false;
		}

		return true;
	}

	@Override
	public final void checkX(User_ user, String password) throws IllegalPasswordException {
		final List<String> errorMessages = getPasswordValidator(user).getErrorMessages(password);
		if (!errorMessages.isEmpty())
			throw new IllegalPasswordException(i18n.core("error_message_illegal_password"), errorMessages);
	}

	@Override
	public final String generateRandomPassword(User_ user, int requestedLength) {

		// Keeps generating until the result matches no password in the user's history. Each
		// attempt queries the history again, and there is no limit on the number of attempts.
		String pw = generateRandomPassword(requestedLength);
		final Condition condition = getNoRepeatedPasswordCondition(user);

		while (condition != null && !condition.isSatisfied(pw)) {
			pw = generateRandomPassword(requestedLength);
		}

		return pw;
	}

	@Override
	public final List<String> getDescriptions(User_ user) {
		final List<String> ret = new ArrayList<>();
		final List<Condition> conditions;

		// A null or invalid user gets only the composition rules, with no history rule.
		if ((user != null) && user.isValid())
			conditions = getConditions(user);
		else
			conditions = getConditions();

		for (Condition c : conditions) {
			ret.add(c.getDescription());
		}

		return ret;
	}

	private final PasswordValidator getPasswordValidator() {
		return new PasswordValidator(getConditions());
	}

	private final PasswordValidator getPasswordValidator(User_ user) {
		return new PasswordValidator(getConditions(user));
	}

	/**
	 * Each negative parameter is raised to 0, and 0 adds no condition. The list is built fresh on
	 * every call, so changes to the parameters take effect right away. The order of the list sets
	 * the order of the messages.
	 */
	private final List<Condition> getConditions() {
		final List<Condition> conditions = new ArrayList<>();

		final int minUpper = Math.max(this.params.getMinimumRequiredAlphabeticalUppercase(), 0);
		final int minLower = Math.max(this.params.getMinimumRequiredAlphabeticalLowercase(), 0);
		final int minNumeric = Math.max(this.params.getMinimumRequiredNumeric(), 0);
		final int minSpecial = Math.max(this.params.getMinimumRequiredPunctuationOrSpecial(), 0);
		final int minLength = Math.max(this.params.getMinimumRequiredLength(), 0);

		if (minUpper > 0)
			conditions.add(new MinimumUppercaseCharactersCondition(minUpper));
		if (minLower > 0)
			conditions.add(new MinimumLowercaseCharactersCondition(minLower));
		if (minNumeric > 0)
			conditions.add(new MinimumDigitCharactersCondition(minNumeric));
		if (minSpecial > 0)
			conditions.add(new MinimumNonAlphanumericCharactersCondition(minSpecial));
		if (minLength > 0)
			conditions.add(new MinimumLengthCondition(minLength));

		return conditions;
	}

	private final List<Condition> getConditions(User_ user) {
		final List<Condition> conditions = getConditions();
		final Condition condition = getNoRepeatedPasswordCondition(user);
		if (condition != null)
			conditions.add(condition);

		return conditions;
	}

	private final Condition getNoRepeatedPasswordCondition(User_ user) {

		final long minAgeMs = Math.max(this.params.getMinimumAgeMsBeforeReuse(), 0);
		final int minNonRepeatingPasswords = Math.max(this.params.getMinimumPasswordsBeforeReuse(), 0);

		return NoRepeatedPassword.getInstance(user, this.now, minAgeMs, minNonRepeatingPasswords);
	}

	private final PasswordRecipe getPasswordRecipe(int useLength) {
		final int minUpper = Math.max(this.params.getMinimumRequiredAlphabeticalUppercase(), 0);
		final int minLower = Math.max(this.params.getMinimumRequiredAlphabeticalLowercase(), 0);
		final int minNumeric = Math.max(this.params.getMinimumRequiredNumeric(), 0);
		final int minSpecial = Math.max(this.params.getMinimumRequiredPunctuationOrSpecial(), 0);

		// Can be negative when the sum of the minimums is larger than useLength. PasswordRecipe
		// then adds no extra characters.
		final int remainder = useLength - (minUpper + minLower + minNumeric + minSpecial);

		return new PasswordRecipe(useLength, minUpper, minLower, minNumeric, minSpecial, remainder);
	}

	private final int getEffectiveMinimumLength() {
		return Math.max(this.params.getMinimumRequiredLength(), 8);
	}
}
