package com.bralatix.mail.filter;

import com.bralatix.sdk.Configuration;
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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.mail.Header;

/**
 * The ConfigurableHeaderFilter is a MailFilter with one or more predicates
 * specified in the configuration to be tested against the message header. Example
 * configuration:
 * <PRE>
 *   &lt;filter name='skip-unbounce' classname='ConfigurableHeaderFilter' enabled="yes" type="BeforeIncomingMessage" display-name="skip unbounce"&gt;
 *      &lt;predicate action="IGNORE"&gt;
 *          &lt;matcher header="Subject" pattern="Notice to sender" /&gt;
 *          &lt;matcher header="x-unbounced" pattern="(.*)" /&gt;
 *      &lt;/predicate&gt;
 *   &lt;/filter&gt;
 * </PRE>
 * <P>
 * A matcher must match the specified header value exactly (via the Pattern's matches() method). The first
 * matcher of a predicate that matches causes the predicate's action to be taken. If MatchedFilterAction.IGNORE's
 * action occurs, the message is not added to the stream and no other filters will run.
 */
public final class ConfigurableHeaderFilter extends MailFilter {

	private static final String PROP_NAMESPACE_PREDICATE = "predicate";
	/**
	 * Replaced as a whole on each setConfiguration, so process iterates one consistent collection;
	 * it stays null until the first configuration is applied.
	 */
	private volatile Collection<? extends TestImpl> predicates;

	public enum MatchedFilterAction {
		/**
		 * Take no action when a match occurs and go on to the next predicate.
		 */
		NONE,
		/**
		 * Skip the message if a match occurs.
		 */
		IGNORE,
		/**
		 * Accept the message if a match occurs and don't proceed to try other predicates.
		 */
		ACCEPT
	}

	/**
	 * The predicate opaque result object.
	 */
	private static interface PredicateResult {
		/**
		 * Returns true to stop trying later predicates, false to go on; an IGNORE match throws
		 * instead of returning.
		 */
		public boolean wasAccepted(ConfigurableHeaderFilter filter) throws IgnoreMailMessageException;
	}

	private static final class MatchedHeader {

		private final String headerName;
		private final String headerValue;

		/**
		 * A null header name marks the "no match" value, so isValid() is false and
		 * getEmailHeader() returns null.
		 */
		private static final MatchedHeader getInvalid() {
			return new MatchedHeader(null, null);
		}

		private static final MatchedHeader fromMatchedHeaderValue(String headerName, String headerValue) {
			return new MatchedHeader(headerName, headerValue);
		}

		private MatchedHeader(String headerName, String headerValue) {
			super();
			this.headerName = headerName;
			this.headerValue = headerValue;
		}

		public final boolean isValid() {
			return headerName != null;
		}

		public final Header getEmailHeader() {
			if (isValid()) {
				return new Header(headerName, headerValue);
			} else {
				return null;
			}
		}

	}

	public static final class PredicateHeaderMatcher extends AbstractHeaderMatcher<MatchedHeader> {

		@Override
		protected final MatchedHeader getInvalidMatch() {
			return MatchedHeader.getInvalid();
		}

		@Override
		protected final MatchedHeader tryToFindMatch(Context context, String headerName, String oneVal) {
			Pattern regexPattern = getRegexPattern();
			Debug.mail.println(" - Attempting to match a a header against ", oneVal);
			if (regexPattern.matcher(oneVal).matches()) {
				return MatchedHeader.fromMatchedHeaderValue(headerName, oneVal);
			} else {
				return null;
			}
		}
	}

	/**
	 * A predicate tests the message headers against its matchers and yields a result for its configured action.
	 */
	public final static class TestImpl implements Function<FilterContext, PredicateResult>, ComplexProperty {

		private final static String PROP_NAMESPACE_MATCHER = "matcher";

		/**
		 * Written only by loadInstance; apply reads it as loaded and keeps the configured order,
		 * so the first matching matcher wins.
		 */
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
		public final boolean equals(Object other) {
			if (other instanceof TestImpl) {
				TestImpl otherPredicate = (TestImpl) other;
				if (Objects.equals(matchers, otherPredicate.matchers) && Objects.equals(action, otherPredicate.action)) {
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
			return Objects.hash(matchers, action);
		}

		@Override
		public final boolean loadInstance(GetProperty namespace) {
			// A missing or empty action makes the predicate invalid, so it is not loaded at all.
			String actionStr = SimpleProperties.loadString(namespace, "action", "");
			if ("".equals(actionStr)) {
				return false;
			} else {
				// A name that is not one of NONE, IGNORE or ACCEPT yields null and rejects the
				// predicate.
				action = ObjectsUtil.enumFromString(MatchedFilterAction.class, actionStr, null);
				if (action == null) {
					Debug.log.println("Unrecognized action '" + actionStr + "'.");
					return false;
				} else {
					matchers = new ArrayList<>();
					ComplexPropertyList.loadList(null, namespace.getNamespace(PROP_NAMESPACE_MATCHER), PredicateHeaderMatcher.class, matchers);
					// A predicate with no matchers is rejected; apply can therefore assume a
					// non-empty list.
					return !matchers.isEmpty();
				}
			}
		}

		@Override
		public final void saveInstance(GetPutProperty namespace) {
			// Not implemented.
		}

		@Override
		public final PredicateResult apply(FilterContext context) {
			for (PredicateHeaderMatcher matcher : matchers) {
				MatchedHeader matched = matcher.getMatched(context.getContext(), context.getHeaders());
				// getMatched returns the invalid marker rather than null when nothing matched, so
				// isValid() is the test here.
				if (matched.isValid()) {
					return getPredicateResult(matched.getEmailHeader());
				}
			}
			// No matcher matched, so the predicate neither accepts nor ignores and the next
			// predicate is tried.
			return new PredicateResult() {

				@Override
				public final boolean wasAccepted(ConfigurableHeaderFilter filter) throws IgnoreMailMessageException {
					return false;
				}

			};
		}

		private final PredicateResult getPredicateResult(final Header header) {
			return new PredicateResult() {
				@Override
				public final boolean wasAccepted(ConfigurableHeaderFilter filter) throws IgnoreMailMessageException {
					// NONE falls to the default branch: the match is noted but processing goes on
					// to the next predicate.
					switch (action) {
					case IGNORE:
						// Throwing stops the remaining predicates and this filter's caller from
						// handling the message further.
						throw new IgnoreMailMessageException("The header filter " + filter.getDisplayName() + " (" + filter.getName() + 
								") flagged this message to be ignored because of the header name-value pair " + header.getName() + ": " + header.getValue());
					case ACCEPT:
						Debug.mail.println("The header filter ", filter.getDisplayName(), " (", filter.getName(), 
								") flagged this message to be accepted because of the header name-value pair ", header.getName(), ": ", header.getValue());
						return true;
					default:
						return false;
					}
				}
			};
		}

	}

	/**
	 * Safe method that returns an empty set of header predicates if there are none specified.
	 * @param config the collection config
	 * @return a non-null set of predicates, possibly empty.
	 */
	private final static Collection<? extends TestImpl> getHeaderPredicates(Configuration config) {
		List<TestImpl> list = new ArrayList<TestImpl>();
		ComplexPropertyList.loadList(null, config.getNamespace(PROP_NAMESPACE_PREDICATE), TestImpl.class, list);
		return list;
	}

	@Override
	public final void process(FilterContext context, IncomingMessage entry) throws SubmitException {
		// Predicates run in configuration order; the first ACCEPT ends the loop and the first
		// IGNORE ends it by exception.
		for (TestImpl pred : predicates) {
			PredicateResult result = pred.apply(context);
			Debug.mail.println("[", getName(), "] ", result);
			if (result.wasAccepted(this)) {
				return;
			}
		}
	}

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		// Returning true signals a configuration error; an empty list means every predicate was
		// missing or invalid.
		if (getHeaderPredicates(config).isEmpty()) {
			errorStream.println("There were no valid header predicates specified.");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		predicates = getHeaderPredicates(config);
	}

	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder(super.toString());
		if (predicates != null) {
			ret.append(CollectionsUtil.safeToString(predicates));
		}
		return ret.toString();
	}

}
