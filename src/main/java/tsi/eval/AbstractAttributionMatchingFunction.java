/*
 * Filters entries by whether the user attributed to each one matches an author spec.
 * getUserMatcher turns the spec into a UserMatcher. A spec with * or ? becomes a pattern tested
 * against names, and also against email addresses when the cleaned spec contains @. Any other spec
 * resolves to one user by exact name, or else to the users an exact email search finds, or else to
 * a matcher that matches nobody. Subclasses pick the user from an operand in getUser, and
 * entryMatches asks the shared matcher. Equality compares getType and the matcher, not the raw
 * spec text.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterProcessor;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Timer;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.SimpleUserDataQuery;
import core.traction.journal.atom.data.UserDataQuery;
import core.traction.sdk.UserContext;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

import tsi.rs.RsBatchTester;
import tsi.rs.RsColonLabel;
import tsi.sdk.JournalRequest_;

/**
 * Matches entries by the user attributed to them.
 */
public abstract class AbstractAttributionMatchingFunction extends PassFailEntryLevelEvalFunction
{

	/**
	 * Builds an exact-match query on any email address field, with a limit of one, either active
	 * status and no extra properties, bound to the caller's user context; only
	 * getAuthorIdsBySearch uses it.
	 */
	private static final UserDataQuery userDataQuery(String emailAddress, UserContext userContext)
	{
		UserQuery sdkQuery ;
		{
			var emptyGetProps = SimpleProperties.emptyGetProperty() ;
			var exactMatch = TextSearchMatchType.EXACT ;
			var searchRandomEmailAddresses = false ;
			var limitResults = 1 ;
			var activeFilter = ActiveStatusFilter.EITHER ;
			var activeFilterTernary = false ;
			sdkQuery = SimpleUserQuery.createInstance(
				null, emailAddress, exactMatch,
				EnumSet.of(UserQueryMatchField.EMAIL_ADDRESS_ANY), limitResults,
				emptyGetProps, searchRandomEmailAddresses, activeFilter, activeFilterTernary, null
			) ;
		}
		return SimpleUserDataQuery.createInstance(sdkQuery, userContext) ;
	}

	private static final String getCleanAuthorSpec(String authorSpec)
	{
		return Strings.CS.removeStart(
			RsColonLabel.removeCharsIgnoringEscaped(authorSpec, '\"'),
			"@"
		) ;
	}


	/**
	 * Answers per user whether it matches and lists all matching users from an atom factory; the
	 * implementations with state define equals and hashCode so that functions built from equal
	 * specs compare equal.
	 */
	protected static interface UserMatcher
	{
		public boolean matches(User_ u) ;
		public <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms) ;
	}

	/**
	 * Wildcard matcher: the name is always tested, email addresses only when enabled and allowed
	 * for the author in question.
	 */
	private static final class PatternUserMatcher
	implements UserMatcher
	{

		private PatternUserMatcher(
			User_ requestingUser, Pattern pattern, boolean searchEmailAddresses,
			boolean accessAddressBook
		) {
			this.requestingUser = requestingUser ;
			this.pattern = pattern ;
			this.searchEmailAddresses = searchEmailAddresses ;
			this.accessAddressBook = accessAddressBook ;
		}

		@Override
		public final boolean equals(Object other)
		{
			if ( other instanceof PatternUserMatcher otherMatcher ) {
				if (
					requestingUser.equals(otherMatcher.requestingUser) &&
					pattern.equals(otherMatcher.pattern) &&
					searchEmailAddresses == otherMatcher.searchEmailAddresses &&
					accessAddressBook == otherMatcher.accessAddressBook
				) return true ;
				else return false ;
			}
			else return false ;
		}
		@Override
		public final int hashCode() {
			return Objects.hash(requestingUser, pattern, searchEmailAddresses, accessAddressBook) ;
		}

		@Override
		public final boolean matches(User_ author)
		{
			// matches() requires the whole name to fit the pattern, not just a substring.
			if ( pattern.matcher(author.getName()).matches() ) return true ;
			if ( searchEmailAddresses(author) )
			{
				for ( String address : author.getUserDataInterpreter().getEmailAddresses().getAll() )
				{
					if ( pattern.matcher(address).matches() ) return true ;
				}
			}
			return false ;
		}

		@Override
		public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms)
		{
			// Tests every user in the factory, so the cost grows with the number of users.
			return atoms.getUsers().stream().filter(this::matches).collect(Collectors.toSet()) ;
		}

		private final boolean searchEmailAddresses(User_ author)
		{
			return (
				// without address book access, only the requesting user's own addresses are searched
				(searchEmailAddresses) &&
				(accessAddressBook || requestingUser.equals(author))
			) ;
		}

		private final User_ requestingUser ;
		private final Pattern pattern ;
		private final boolean searchEmailAddresses ;
		private final boolean accessAddressBook ;
	}

	/**
	 * Matches by user id; ids come from a name lookup, an email search or a numeric filter value.
	 */
	protected static final class SpecificUsersMatcher
	implements UserMatcher
	{

		SpecificUsersMatcher(Set<Integer> userIds) { this.userIds = userIds ; }

		@Override
		public final boolean equals(Object other)
		{
			if ( other instanceof SpecificUsersMatcher otherMatcher ) {
				if ( userIds.equals(otherMatcher.userIds) ) return true ;
				else return false ;
			}
			else return false ;
		}
		@Override
		public final int hashCode() { return Objects.hash(userIds) ; }

		@Override
		public final boolean matches(User_ author) { return userIds.contains(author.getId()) ; }

		@Override
		public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms)
		{
			// Ids that resolve to invalid users are dropped, so the result can be smaller than
			// userIds.
			return userIds.stream().map(atoms::getUser).filter(User_::isValid).collect(Collectors.toSet()) ;
		}

		private final Set<Integer> userIds ;
	}

	/**
	 * Shared instance for specs that resolve to nobody; it keeps identity equality, which is
	 * enough because there is one instance.
	 */
	private static final UserMatcher NO_USER_MATCHER = new UserMatcher()
	{
		@Override
		public final boolean matches(User_ author) { return false ; }

		@Override
		public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
			return ImmutableSet.of() ;
		}
	};

	protected final static UserMatcher getUserMatcher(
		String authorSpec, UserContext userContext
	) {
		authorSpec = getCleanAuthorSpec(authorSpec) ;
		if ( authorSpec.contains("*") || authorSpec.contains("?") ) {
			return new PatternUserMatcher(
				userContext.getUser(), Pattern.compile(SearchFilterProcessor.blob2patternSpec(authorSpec)),
				authorSpec.contains("@"),
				userContext.getSecurityManager().checkAccessAddressBookQ()
			) ;
		}
		else
		if ( RsBatchTester.RUNNING ) {
			// While RsBatchTester.RUNNING is set, non-wildcard specs match nobody without any
			// lookup.
			return NO_USER_MATCHER ;
		}
		else
		{
			// exact name first, then fall back to an email address search
			User_ singleUser = Engine.atoms.getUser(authorSpec) ;
			if ( singleUser.isValid() ) {
				return new SpecificUsersMatcher(ImmutableSet.of(singleUser.getId())) ;
			}
			else {
				// An empty search result gives NO_USER_MATCHER rather than a matcher with an empty
				// id set.
				Set<Integer> authorIds = getAuthorIdsBySearch(authorSpec, userContext) ;
				if ( authorIds.isEmpty() ) {
					return NO_USER_MATCHER ;
				}
				else {
					return new SpecificUsersMatcher(authorIds) ;
				}
			}
		}
	}
	private static final Set<Integer> getAuthorIdsBySearch(String authorSpec, UserContext userContext)
	{
		UserDataQuery query = userDataQuery(authorSpec, userContext) ;
		// Fast mode lasts only for the search and is closed by try-with-resources even if
		// findUsers throws.
		try ( Resource fastMode = ThreadLocalData.startFastMode() ) {
			// Each result is reduced to its user id; duplicate ids collapse in the set.
			return Engine.admin.getUserManager()
				.getUserDataService()
				.findUsers(query, Timer.NO_OP)
				.mapToInt(d -> d.getResult().getData().getId())
				.boxed()
				.collect(Collectors.toSet())
			;
		}
	}

	/**
	 * The caller builds the matcher, normally through getUserMatcher; authorSpec is kept only for
	 * display and info text.
	 */
	protected AbstractAttributionMatchingFunction(
		EntryEvalContext evalContext, String authorSpec, UserMatcher users
	) {
		super(evalContext) ;
		this.authorSpec = authorSpec ;
		this.users = users ;
	}

	public final boolean equals(Object other)
	{
		if ( other instanceof AbstractAttributionMatchingFunction otherFunction)
		{
			if ( getType() == otherFunction.getType() && users.equals(otherFunction.users) ) return true ;
			else return false ;
		}
		else return false ;
	}
	/**
	 * The hash uses the AUTHOR constant instead of getType, so objects that are equal still share
	 * a hash through the matcher.
	 */
	public final int hashCode() { return Objects.hash(NodeType.AUTHOR, users) ; }

	/**
	 * Display text is the subclass's inorder form.
	 */
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev)
	{
		printInorder(result, prev) ;
	}

	/**
	 * Each entry test is counted as one unit of cost, whatever the request.
	 */
	@Override
	public int getWorstCaseCost(JournalRequest_ jreq) { return 1 ; }

	public final <U extends User_> Set<U> getAuthors(AtomFactory<?, U, ?, ?, ?, ?> atoms)
	{
		return users.getUsers(atoms) ;
	}
	public final Set<? extends User_> getAuthors()
	{
		return users.getUsers(Engine.atoms) ;
	}

	/**
	 * Comma-joined names of the matched users, in the set's iteration order.
	 */
	public final String toAuthorsString()
	{
		return StringUtil.join(Iterables.transform(getAuthors(Engine.atoms), User_::getName), ',') ;
	}

	public final String toAuthorSpecString() { return authorSpec; }

	public final boolean entryUserMatches(Operand o)
	{
		User_ user = getUser(o) ;
		// A null user from getUser counts as no match.
		if ( (user != null) && users.matches(user) ) return true ;
		else return false ;
	}

	@Override
	protected final String toInfoString() { return authorSpec; }

	@Override
	protected final boolean entryMatches(Operand o)
	{
		return entryUserMatches(o) ;
	}

	/**
	 * Subclasses decide which user an operand is attributed to; null is allowed and means no
	 * match.
	 */
	protected abstract User_ getUser(Operand o) ;

	protected final String authorSpec ;
	protected final UserMatcher users ;
}
