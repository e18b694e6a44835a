/*
 * Turns an author specification string into a UserMatcher and uses it to give pass/fail results
 * for entries, based on the user a subclass extracts from each operand. getUserMatcher first
 * strips quotes and a leading "@". A spec containing "*" or "?" becomes a regex-based matcher. Any
 * other spec is looked up as an exact user, then through an email-address search, and falls back
 * to a matcher that accepts nobody. The constructor stores that matcher with the raw spec, and
 * entryMatches asks the matcher about the user returned by the subclass's getUser. Equality and
 * hashing depend on the matcher, not the spec text, so different specs that resolve to the same
 * users compare equal.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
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

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsBatchTester;
import tsi.rs.RsColonLabel;
import tsi.sdk.JournalRequest_;

public abstract class AbstractAttributionMatchingFunction
    extends PassFailEntryLevelEvalFunction
{
    /**
     * Builds an exact-match search over any email address field that includes both active and
     * inactive users (ActiveStatusFilter.EITHER) and requests no extra properties.
     */
    private static final UserDataQuery userDataQuery(String emailAddress, UserContext userContext) {
        UserQuery sdkQuery = SimpleUserQuery.createInstance(
            null,
            emailAddress,
            TextSearchMatchType.EXACT,
            EnumSet.of(UserQueryMatchField.EMAIL_ADDRESS_ANY),
            1,
            SimpleProperties.emptyGetProperty(), // No fields for now.
            false,
            ActiveStatusFilter.EITHER,
            false,
            null);
        return SimpleUserDataQuery.createInstance(sdkQuery, userContext);
    }

    private static final String getCleanAuthorSpec(String authorSpec)
    {
        return StringUtils.removeStart(
            RsColonLabel.removeCharsIgnoringEscaped(authorSpec, '"'),
            "@");
    }

    /**
     * matches tests one user; getUsers lists the users from a given atom factory that this matcher
     * accepts.
     */
    protected interface UserMatcher {
        public abstract boolean matches(User_ author);
        public abstract <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms);
    }

    /**
     * Accepts users whose name, or optionally one of their email addresses, fully matches a
     * compiled pattern, with email checking gated per author by searchEmailAddresses(User_).
     */
    private static final class PatternUserMatcher implements UserMatcher {

        private final User_ requestingUser;
        private final Pattern pattern;
        private final boolean searchEmailAddresses;
        private final boolean accessAddressBook;

        private PatternUserMatcher(User_ requestingUser, Pattern pattern, boolean searchEmailAddresses, boolean accessAddressBook) {
            this.requestingUser = requestingUser;
            this.pattern = pattern;
            this.searchEmailAddresses = searchEmailAddresses;
            this.accessAddressBook = accessAddressBook;
        }

        /**
         * Compares all four fields. Pattern does not override equals, so two matchers compiled
         * separately from the same regex text are not equal, and their hash codes differ too.
         */
        @Override
        public final boolean equals(Object other) {
            if (other instanceof PatternUserMatcher otherMatcher) {
                if (this.requestingUser.equals(otherMatcher.requestingUser) &&
                    this.pattern.equals(otherMatcher.pattern) &&
                    this.searchEmailAddresses ==otherMatcher.searchEmailAddresses &&
                    this.accessAddressBook == otherMatcher.accessAddressBook) {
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
            return Objects.hash(
                this.requestingUser,
                this.pattern,
                this.searchEmailAddresses,
                this.accessAddressBook);
        }

        @Override
        public final boolean matches(User_ author) {
            // Pattern.matches requires the whole name to match, so "j*" accepts "jane" while plain
            // "an" would not.
            if (this.pattern.matcher(author.getName()).matches()) {
                return true;
            }
            // Email addresses are only checked when searching them is allowed for this author.
            if (searchEmailAddresses(author)) {
                for (String address : author.getUserDataInterpreter().getEmailAddresses().getAll()) {
                    if (this.pattern.matcher(address).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
            // Scans every user the factory returns and keeps those accepted by matches, so the
            // cost grows with the total user count.
            return atoms.getUsers().stream().filter(this::matches).collect(Collectors.toSet());
        }

        /**
         * Requires the spec to have contained "@", and then either address-book access or that the
         * author is the requesting user; with spec "*@*" and no address-book access, only the
         * requester's own addresses are checked.
         */
        private final boolean searchEmailAddresses(User_ author) {
            if (searchEmailAddresses && (accessAddressBook || this.requestingUser.equals(author))) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Accepts a fixed set of user ids. getUsers resolves each id through the factory and drops
     * users that are not valid.
     */
    protected static final class SpecificUsersMatcher implements UserMatcher {

        private final Set<Integer> userIds;

        SpecificUsersMatcher(Set<Integer> userIds) {
            this.userIds = userIds;
        }

        @Override
        public final boolean equals(Object other) {
            if (other instanceof SpecificUsersMatcher otherMatcher) {
                if (this.userIds.equals(otherMatcher.userIds)) {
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
            return Objects.hash(this.userIds);
        }

        @Override
        public final boolean matches(User_ author) {
            // Membership is decided by id alone; no name or address is consulted.
            return this.userIds.contains(author.getId());
        }

        @Override
        public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
            return userIds.stream()
                .map(atoms::getUser)
                .filter(User_::isValid)
                .collect(Collectors.toSet());
        }

    }

    /**
     * Shared matcher for specs that resolve to nobody: it accepts no user and lists an empty
     * immutable set.
     */
    private static final UserMatcher NO_USER_MATCHER = new UserMatcher() {
        @Override
        public final boolean matches(User_ author) {
            return false;
        }
        @Override
        public final <U extends User_> Set<U> getUsers(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
            return ImmutableSet.of();
        }
    };

    /**
     * Kept exactly as passed in, uncleaned; used for the info and spec strings.
     */
    protected final String authorSpec;

    /**
     * Resolved matcher; equals, hashCode, entry matching and author listing all go through it.
     */
    protected final UserMatcher users;

    protected static final UserMatcher getUserMatcher(
        String authorSpec,
        UserContext userContext)
    {
        // The wildcard check and all lookups below see the cleaned spec, not the caller's text.
        authorSpec = getCleanAuthorSpec(authorSpec);
        if (authorSpec.contains("*")
        || authorSpec.contains("?")) {
            String patternStr = authorSpec;
            // The text between wildcards is quoted so that it matches literally. For example,
            // "j?n*" becomes "\Qj\E.{1}\Qn\E.*".
            StringBuilder regex = new StringBuilder();
            int start = 0;
            for (int i = 0; i < patternStr.length(); i++) {
                char c = patternStr.charAt(i);
                if (c == '*' || c == '?') {
                    if (i > start) {
                        regex.append(Pattern.quote(patternStr.substring(start, i)));
                    }
                    // "*" matches any run of characters, including an empty one, and "?" matches
                    // exactly one character.
                    regex.append(c == '*' ? ".*" : ".{1}");
                    start = i + 1;
                }
            }
            // Quotes any literal text after the last wildcard, e.g. the "n" in "j?n".
            if (start < patternStr.length()) {
                regex.append(Pattern.quote(patternStr.substring(start)));
            }
            patternStr = regex.toString();
            // Email addresses are searched only if the cleaned spec contains "@". The address-book
            // permission is read once here, when the matcher is built, not on each match.
            return new PatternUserMatcher(
                userContext.getUser(),
                Pattern.compile(patternStr),
                authorSpec.contains("@"),
                userContext.getSecurityManager().checkAccessAddressBookQ());
        } else {
            // While RsBatchTester.RUNNING is set, non-wildcard specs resolve to nobody without any
            // user lookup or search.
            if (RsBatchTester.RUNNING) {
                return NO_USER_MATCHER;
            }
            // An exact user lookup by the cleaned spec comes first; the email search runs only
            // when it yields an invalid user.
            User_ singleUser = Engine.atoms.getUser(authorSpec);
            if (singleUser.isValid()) {
                return new SpecificUsersMatcher(ImmutableSet.of(singleUser.getId()));
            }
            Set<Integer> authorIds = getAuthorIdsBySearch(authorSpec, userContext);
            // An empty search result maps to the shared no-user matcher rather than an id matcher
            // with an empty set.
            if (authorIds.isEmpty()) {
                return NO_USER_MATCHER;
            }
            return new SpecificUsersMatcher(authorIds);
        }
    }

    private static final Set<Integer> getAuthorIdsBySearch(String authorSpec, UserContext userContext) {
        UserDataQuery query = userDataQuery(authorSpec, userContext);
        // The search runs inside a fast-mode resource that try-with-resources closes even if
        // findUsers throws. Collecting into a set collapses duplicate ids.
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            return Engine.admin.getUserManager().getUserDataService().findUsers(query, Timer.NO_OP)
                .mapToInt(d -> d.getResult().getData().getId())
                .boxed()
                .collect(Collectors.toSet());
        }
    }

    protected AbstractAttributionMatchingFunction(
        EntryEvalContext evalContext,
        String authorSpec,
        UserMatcher users)
    {
        super(evalContext);
        this.authorSpec = authorSpec;
        this.users = users;

    }

    @Override
    public final boolean equals(Object other) {
        // Equality depends on node type and matcher. hashCode always uses NodeType.AUTHOR,
        // whatever the subclass.
        if (other instanceof AbstractAttributionMatchingFunction otherFilter) {
            if ((this.getType() == otherFilter.getType()) &&
                this.users.equals(otherFilter.users)) {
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
        return Objects.hash(EntryEvalFunction.NodeType.AUTHOR, users);
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev)
    {
        // Display text reuses the in-order rendering.
        printInorder(result, prev);
    }

    @Override
    public int getWorstCaseCost(JournalRequest_ jreq) {
        // Fixed low cost.
        return 1;
    }

    public final <U extends User_> Set<U> getAuthors(AtomFactory<?, U, ?, ?, ?, ?> atoms) {
        return this.users.getUsers(atoms);
    }

    /**
     * Resolves authors against the global Engine.atoms factory.
     */
    public final Set<? extends User_> getAuthors() {
        return this.users.getUsers(Engine.atoms);
    }

    public final String toAuthorsString() {
        // Joins the resolved author names with commas, in the set's iteration order; an empty set
        // gives an empty join.
        return StringUtil.join(Iterables.transform(this.getAuthors(Engine.atoms), User_::getName), ',');
    }

    public final String toAuthorSpecString() {
        return this.authorSpec;
    }

    /**
     * A null user from the subclass counts as no match, so the matcher is never asked about null.
     */
    public final boolean entryUserMatches(Operand o) {
        User_ user = getUser(o);
        if (user != null && this.users.matches(user)) {
            return true;
        }
        return false;
    }

    protected abstract User_ getUser(Operand o);

    @Override
    protected final String toInfoString()
    {
        return this.authorSpec;
    }

    @Override
    protected final boolean entryMatches(Operand o) {
        return this.entryUserMatches(o);
    }

}
