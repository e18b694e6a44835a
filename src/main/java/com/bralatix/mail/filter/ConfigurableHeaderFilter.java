/*
 * Applies configured header rules to each incoming message, and either has the message ignored by
 * throwing or logs that it was accepted. The constructor loads TestImpl rules from the "predicate"
 * configuration namespace. Each rule's loadInstance reads an action and a list of
 * PredicateHeaderMatcher entries under "matcher". process runs the rules in order, and each apply
 * asks its matchers, via getMatched, for a matching header. The first valid MatchedHeader is
 * wrapped in a PredicateResult, and its wasAccepted acts on the rule's action once process calls
 * it.
 */
package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.input.AbstractHeaderMatcher;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.mail.Header;

/**
 * This class is useful for matching some email header (or all) using a Regular
 * Expression.
 *
 */
public final class ConfigurableHeaderFilter extends MailFilter {
	/**
	 * Specifies what to do with an incoming email after it has been
	 * matched.
	 *
	 */
	public enum MatchedFilterAction {
		/**
		 * No action should be taken.
		 */
		NONE,
		/**
		 * The email should be ignored.
		 */
		IGNORE,
		/**
		 * The email should be processed.
		 */
		ACCEPT;
	}

	/**
	 * Holds the name and value of the header a matcher hit; a null name is the no-match marker,
	 * for which isValid is false and getEmailHeader returns null.
	 */
	protected static final class MatchedHeader {
		private static final MatchedHeader getInvalid() {
			return new MatchedHeader(null, null);
		}

		private static final MatchedHeader fromMatchedHeaderValue(final String headerName, final String headerValue) {
			return new MatchedHeader(headerName, headerValue);
		}

		private final String headerName;
		private final String headerValue;

		private MatchedHeader(final String headerName, final String headerValue) {
			this.headerName = headerName;
			this.headerValue = headerValue;
		}

		public final boolean isValid() {
			return headerName != null;
		}

		/**
		 * Builds a new Header on each call, so callers test isValid first or handle a null return.
		 */
		public final Header getEmailHeader() {
			if (isValid()) {
				return new Header(headerName, headerValue);
			}
			return null;
		}
	}

	/**
	 * An {@link AbstractHeaderMatcher} subclass, used to match a specified
	 * header (or all headers) against a regular expression.
	 *
	 */
	public static final class PredicateHeaderMatcher extends AbstractHeaderMatcher<MatchedHeader> {
		/**
		 * Returns a MatchedHeader with a null name, the marker that apply detects through isValid.
		 */
		@Override
		protected final MatchedHeader getInvalidMatch() {
			return MatchedHeader.getInvalid();
		}

		@Override
		protected final MatchedHeader tryToFindMatch(final Context context,
				final String headerName, final String oneVal) {
			final Pattern regexPattern = getRegexPattern();
			Debug.mail.println(" - Attempting to match a a header against ", oneVal);
			// The regex must cover the whole header value because matches() is used rather than
			// find(); for example the pattern "spam" does not match the value "spam alert", while
			// ".*spam.*" does.
			if (regexPattern.matcher(oneVal).matches()) {
				return MatchedHeader.fromMatchedHeaderValue(headerName, oneVal);
			}
			return null;
		}
	}

	/**
	 * The result of applying a {@link TestImpl} to an incoming email.
	 *
	 */
	public interface PredicateResult {
		/**
		 * Implementations in this class return true only for a matched ACCEPT rule, throw for a
		 * matched IGNORE rule, and return false for NONE or when nothing matched.
		 */
		public boolean wasAccepted(final ConfigurableHeaderFilter filter) throws IgnoreMailMessageException;
	}

	/**
	 * One configured rule: an action and its header matchers, both set by loadInstance; the fields
	 * are volatile, so values written during loading are visible to threads that later call apply.
	 */
	public static final class TestImpl implements Function<FilterContext, PredicateResult>, ComplexProperty {
		private static final String PROP_NAMESPACE_MATCHER = "matcher";
		private volatile List<PredicateHeaderMatcher> matchers;
		private volatile MatchedFilterAction action;

		@Override
		public final String toString() {
			final StringBuilder ret = new StringBuilder("SimplePredicate:[");
			if (matchers != null) {
				ret.append("[");
				ret.append(matchers);
				ret.append("] -> ");
				ret.append(action);
			}
			ret.append("]");
			return ret.toString();
		}

		@Override
		public final boolean equals(final Object other) {
			if (other instanceof TestImpl) {
				final TestImpl otherPredicate = (TestImpl) other;
				// Equality and hashCode both depend on the matcher list and the action, so two
				// rules with the same action compare equal only if their matcher lists are equal.
				if (Objects.equals(matchers, otherPredicate.matchers)
						&& Objects.equals(action, otherPredicate.action)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(matchers, action);
		}

		@Override
		public final boolean loadInstance(final GetProperty namespace) {
			// A missing or empty "action" makes loadInstance return false. Otherwise the text is
			// mapped to MatchedFilterAction: "IGNORE" gives IGNORE, while an unrecognised word
			// gives null and is also rejected.
			final String actionStr = SimpleProperties.loadString(namespace, "action", "");
			if ("".equals(actionStr)) {
				return false;
			} else {
				action = ObjectsUtil.enumFromString(MatchedFilterAction.class, actionStr, null);
				if (action == null) {
					Debug.log.println("Unrecognized action '" + actionStr + "'.");
					return false;
				}

				// A rule with a valid action but no loadable matchers under "matcher" also returns
				// false, so a rule reports success only when it has at least one matcher.
				matchers = new ArrayList<PredicateHeaderMatcher>();
				ComplexPropertyList.loadList(null, namespace.getNamespace(PROP_NAMESPACE_MATCHER),
						PredicateHeaderMatcher.class, matchers);
				return !matchers.isEmpty();
			}
		}

		@Override
		public final void saveInstance(final GetPutProperty namespace) {
		}

		@Override
		public final PredicateResult apply(final FilterContext context) {
			// Matchers are tried in list order and the first valid match decides; when none match,
			// the fallback result neither accepts nor throws.
			for (PredicateHeaderMatcher matcher : matchers) {
				final MatchedHeader matched = matcher.getMatched(context.getContext(), context.getHeaders());
				if (matched.isValid()) {
					return getPredicateResult(matched.getEmailHeader());
				}
			}
			return new PredicateResult() {
				@Override
				public final boolean wasAccepted(final ConfigurableHeaderFilter filter)
						throws IgnoreMailMessageException {
					return false;
				}
			};
		}

		/**
		 * Captures the matched header so that the ignore message and the accept log can name it;
		 * the action is read when wasAccepted runs, not when the result is built.
		 */
		private final PredicateResult getPredicateResult(final Header header) {
			return new PredicateResult() {
				@Override
				public final boolean wasAccepted(final ConfigurableHeaderFilter filter)
						throws IgnoreMailMessageException {
					boolean ret = false;
					// For example, with action IGNORE and a match on the header "X-Spam: yes", the
					// exception text names the filter and "X-Spam: yes"; NONE falls through to
					// default and returns false, so process moves on to the next rule.
					switch (action) {
					case IGNORE:
						throw new IgnoreMailMessageException(
								"The header filter " + filter.getDisplayName() + " (" + filter.getName()
										+ ") flagged this message to be ignored because of the header name-value pair "
										+ header.getName() + ": " + header.getValue());
					case ACCEPT:
						Debug.mail.println("The header filter ", filter.getDisplayName(), " (", filter.getName(),
								") flagged this message to be accepted because of the header name-value pair ",
								header.getName(), ": ", header.getValue());
						ret = true;
						break;
					default:
						break;
					}
					return ret;
				}
			};
		}
	}

	private static final String PROP_NAMESPACE_PREDICATE = "predicate";
	private final Collection<TestImpl> predicates;

	/**
	 * An empty rule list makes the constructor fail with ConfigurationException, so a built filter
	 * always has at least one rule.
	 */
	private static final Collection<TestImpl> getHeaderPredicates(final Configuration config) {
		final List<TestImpl> list = new ArrayList<TestImpl>();
		ComplexPropertyList.loadList(null, config.getNamespace(PROP_NAMESPACE_PREDICATE), TestImpl.class, list);
		if (list.isEmpty()) {
			throw new ConfigurationException("There were no valid header predicates specified.");
		}
		return list;
	}

	/**
	 * Creates a new ConfigurableHeaderFilter with the given configuration.
	 *
	 * @param config
	 *            the configuration
	 */
	public ConfigurableHeaderFilter(Configuration config) {
		super(config);

		predicates = getHeaderPredicates(config);
	}

	/**
	 * Processes the incoming mail message.
	 *
	 * @param context
	 *            the filter context
	 * @param entry
	 *            the incoming message
	 * @throws SubmitException
	 */
	@Override
	public final void process(final FilterContext context, final IncomingMessage entry) throws SubmitException {
		// Rules run in configuration order. An ACCEPT match stops the loop, and an IGNORE match
		// propagates IgnoreMailMessageException out of process. When nothing matches, this filter
		// changes nothing.
		for (final TestImpl pred : predicates) {
			final PredicateResult result = pred.apply(context);
			Debug.mail.println("[", getName(), "] ", result);
			if (result.wasAccepted(this)) {
				break;
			}
		}
	}

	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder(super.toString());
		// The null check covers toString being called before the constructor has assigned
		// predicates.
		if (predicates != null) {
			ret.append(CollectionsUtil.safeToString(predicates));
		}
		return ret.toString();
	}
}
