/*
 * Defines a principal type in a user directory, which builds principals from an object type, id
 * and encoding and answers lookups, replacement searches and email queries. Subclasses supply the
 * directory, the principal factories, lookup and the email implementations. The public email
 * methods first check that the caller may use the address book or administer, then run the
 * subclass implementation inside a timer. That timer only measures external types and reports slow
 * queries through the directory's duration checker. Replacement search runs one lookup per search
 * term and keeps the first unique hit, using the score-based comparator built here for ordering.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.SimpleUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@SDL
public abstract class PrincipalType
 extends ConfiguredElement
 implements Cloneable
{
    public static final String TRACTION_TYPE_NAME = "traction";
    public static final String SYSTEM_TYPE_NAME = "system";

    /**
     * Where principals of a type are managed; isNative, isSystem and isExternal test it, and only
     * EXTERNAL types get meters on their identity queries.
     */
    public enum ManagementScope
    {
        SYSTEM
        ,TRACTION
        ,EXTERNAL
        ;
    }

    /**
     * Each constant carries a one-letter code in its type field, and fromString accepts that
     * letter as well as a full word.
     */
    public enum LookupType
    {
        USER("u")
        ,GROUP("g")
        ,USER_AND_GROUP("b")
        ,USER_PRINCIPAL_MIGRATION("p")
        ,EMAIL("e")
        ;

        /**
         * Returns null if the string is not recognized.
         */
        public static final LookupType fromString(final String s)
        {
            return fromString(s, null);
        }

        /**
         * Matching ignores case, so "User", "u" and "USER" all give USER, while "both" gives
         * USER_AND_GROUP and "principal" gives USER_PRINCIPAL_MIGRATION.
         */
        public static final LookupType fromString(final String s, LookupType dft)
        {
            final LookupType ret;
            // StringUtils.lowerCase returns null for a null input, and the "case null" label below
            // handles that instead of the switch throwing.
            switch ( StringUtils.lowerCase(s) )
            {
                case "u":
                case "user":
                    ret = USER;
                    break;

                case "g":
                case "group":
                    ret = GROUP;
                    break;


                case "p":
                case "principal":
                    ret = USER_PRINCIPAL_MIGRATION;
                    break;

                case "e":
                case "email":
                    ret = EMAIL;
                    break;

                case "b":
                case "both":
                    ret = USER_AND_GROUP;
                    break;

                // Null or any unrecognized text yields the caller's default, which is null in the
                // one-argument overload.
                case null, default:
                    ret = dft;
                    break;
            }
            return ret;
        }

        public final String type;

        private LookupType(final String t)
        {
            this.type = t;
        }

        public final boolean isGroup()
        {
            return this == GROUP;
        }

        public final boolean isForMigration()
        {
            return this == USER_PRINCIPAL_MIGRATION;
        }
    }

    /**
     * Result of a unique principal lookup, as used by the replacement code.
     */
    public static final class UniquePrincipalLookupResult
    {
        public static final UniquePrincipalLookupResult createInstanceForMatch
         (final String search
         ,final Principal principal
         )
        {
            return new UniquePrincipalLookupResult(true, search, principal);
        }
        /**
         * A no-match still records that the search was attempted, which is how it differs from the
         * not-tried result, although both carry a null principal.
         */
        public static final UniquePrincipalLookupResult createInstanceForNoMatch(final String search)
        {
            return new UniquePrincipalLookupResult(true, search, null);
        }
        public static final UniquePrincipalLookupResult createInstanceForNotTried(final String search)
        {
            return new UniquePrincipalLookupResult(false, search, null);
        }

        private final boolean triedToFindMatch;
        private final String search;
        private final Principal principal;
        /**
         * Wraps a found principal, the search that found it, and a boolean
         *  determining whether or not the search was actually attempted.
         * Avoids the problem of using a null to signal both ends of this.
         *
         * @param triedToFindMatch If false, the search was never actually
         *  attempted.
         * @param search A search actually used, or intended to be used,
         *  to find a principal.
         * @param principal The principal found; or null if nothing found.
         */
        public UniquePrincipalLookupResult
         (final boolean triedToFindMatch
         ,final String search
         ,final Principal principal
         )
        {
            super();
            this.triedToFindMatch = triedToFindMatch;
            this.search = search;
            this.principal = principal;
        }

        /**
         * Whether a lookup call was actually made in the first place.
         */
        public final boolean triedToFindMatch() { return this.triedToFindMatch; }

        public final String getSearch() { return this.search; }

        /**
         * A null here implies that the unique principal lookup didn't
         *  find anything.
         */
        public final Principal getPrincipal() { return this.principal; }

        /**
         * @return true if a principal was found.
         */
        public final boolean hasMatch()
        {
            // A match depends only on the principal, so a not-tried result and a no-match result
            // both report false here.
            if ( this.principal == null )
                return false;
            else
                return true;
        }
    }

    /**
     * Orders principals by their best score across several query texts, highest first. Scores are
     * cached per encoding and never evicted, so an instance is meant for one sort over one set of
     * queries.
     */
    public static final class BestScoringLookupResultComparator
     implements Comparator<Principal>
    {
        /**
         * One hit provider is built per query text. Rejecting an empty set guarantees that each
         * principal is scored against at least one query.
         */
        public static final BestScoringLookupResultComparator createInstance
         (final Context context
         ,final Set<String> queryTexts
         )
        {
            Objects.requireNonNull(context, "Context");
            Objects.requireNonNull(queryTexts, "query text strings");
            if ( queryTexts.isEmpty() )
                throw new IllegalArgumentException("No query text strings.");

            final List<Function<? super Principal,ScoredHit>> principalToHit =
                new ArrayList<>(queryTexts.size())
                ;
            // One empty property set is shared by every query and its hit provider.
            final GetProperty syntheticProps = SimpleProperties.emptyGetProperty();
            for ( String queryText : queryTexts)
            {
                final UnifiedSearchQuery query =
                    new SimpleUnifiedSearchQuery
                        (context
                        ,queryText
                        ,ImmutableSet.of()
                        ,-1
                        ,syntheticProps
                        ,null
                        ,null
                        ,null
                        );
                principalToHit.add
                 (ScoredHitProviders
                   .getDefaultPrincipalHitProvider(query, syntheticProps)
                 );
            }
            return new BestScoringLookupResultComparator(context, principalToHit);
        }

        /**
         * Caches each principal's best score by encoding so that a sort, which compares the same
         * principal many times, scores it only once.
         */
        private final Map<String,Integer> enc2bestScore = new HashMap<>();

        private final Context context;
        private final List<Function<? super Principal,ScoredHit>> principalToHit;

        private BestScoringLookupResultComparator
         (final Context context
         ,final List<Function<? super Principal,ScoredHit>> principalToHit
         )
        {
            super();
            this.context = context;
            this.principalToHit = principalToHit;
        }

        /**
         * The arguments are swapped so higher scores sort first. For example, if p1 scores 80 and
         * p2 scores 50, Integer.compare(50, 80) is negative and p1 comes first.
         */
        @Override
        public final int compare(final Principal p1, final Principal p2)
        {
            // Want bigger first, so reverse order
            return Integer.compare(getBestScore(p2), getBestScore(p1));

        }

        private final int getBestScore(final Principal p)
        {
            return enc2bestScore.computeIfAbsent(p.getEncoding(), /*do not use getId*/ k -> computeBestScore(p)).intValue();
        }

        private final int computeBestScore(final Principal p)
        {
            // Takes the maximum score over all query texts. With queries scoring 40 and 70, the
            // best score is 70; the 0 fallback applies only if the provider list were empty.
            return
                principalToHit
                .stream()
                .map(phFn -> phFn.apply(p))
                .mapToInt(ScoredHit::getScore)
                .max()
                .orElse(0)
                ;
        }
    }

    /**
     * A custom sort order from the options wins outright. With no search texts there is nothing to
     * score, so principals are ordered by name. Otherwise the best score decides, and the name
     * breaks ties between equal scores.
     */
    protected static final Comparator<? super Principal> getDefaultLookupResultComparator
     (final Context context
     ,final Set<String> searches
     ,final LookupOptions options
     )
    {
        // Hook for customizing ordering
        final Comparator<? super Principal> custom = options.getCustomSortOrder();
        if ( custom != null )
            return custom;
        if ( searches.isEmpty() )
            return Principal.NAME_ASCENDING_ORDER_COMPARATOR;
        else
            return BestScoringLookupResultComparator.createInstance(context, searches)
                    .thenComparing(Principal.NAME_ASCENDING_ORDER_COMPARATOR);
    }

    /**
     * Prefixes the default text with the user directory when a subclass returns one.
     */
    @Override
    public String toString()
    {
        final UserDirectory userDirectory = getUserDirectory();
        if ( userDirectory == null )
            return defaultToString();
        else
            return userDirectory + ":" + defaultToString();
    }

    /**
     * Equality and hashing depend only on the name, so two instances of different subclasses with
     * the same name are equal and land in the same hash bucket.
     */
    @Override
    public final int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(final Object o)
    {
        if ( o instanceof PrincipalType == false )
            return false;
        else
            return ((PrincipalType)o).getName().equals(getName());
    }

    /**
     * Returns a shallow copy made by Object.clone. Since the class is Cloneable, Object.clone does
     * not throw, so the null return can only come from a subclass clone override that throws.
     */
    @SDL(ignore = true)
    public final PrincipalType copy()
    {
        try
        {
            return (PrincipalType)clone();
        }
        catch (final CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Hook for a subclass to bind itself to its user directory; the base version does nothing.
     */
    @SDL(ignore = true)
    public void init(UserDirectory ud) { /* no-op */ }

    @SDL(ignore = true)
    public abstract UserDirectory getUserDirectory();

    /**
     * Creates a principal of this type for the given object type, id and
     *  encoding.
     */
    @SDL(ignore = true)
    public final Principal createPrincipal
     (final Principal.ObjectType ot
     ,final String id
     ,final String enc
     )
    {
        // Standard object types pick a factory: GROUP and ROLE get their own factory, and every
        // other standard type is built as a user. Non-standard types go to the custom hook, which
        // by default also builds a user.
        if ( ot instanceof Principal.StandardObjectType )
        {
            final Principal ret;
            switch ( (Principal.StandardObjectType)ot )
            {
                case GROUP:
                    ret = createPrincipalForGroup(ot, id, enc);
                    break;
                case ROLE:
                    ret = createPrincipalForRole(ot, id, enc);
                    break;
                default:
                    ret = createPrincipalForUser(ot, id, enc);
                    break;
            }
            return ret;
        }
        else
        {
            return createPrincipalForCustomObjectType(ot, id, enc);
        }
    }

    @SDL(ignore = true)
    public abstract Set<Principal> lookup
     (final Context c
     ,final Project env
     ,final LookupType type
     ,final Set<String> searches
     ,final LookupOptions options
     );

    /**
     * Returns null if the caller may neither access the address book nor
     *  administer.
     */
    @SDL(ignore = true)
    public final Set<EmailCompletion> completeEmailAddresses
     (final Context context, final String search, final int limit, final boolean includeInactive)
    {
        Objects.requireNonNull(context, "Context");
        StringUtil.checkNotBlankX(search, "search text");

        // The caller needs address-book access or admin rights; failing both gives null rather
        // than an exception, so callers must handle a null set.
        if ( context.getSecurityManager().checkAccessAddressBookQ() == false
         && context.getSecurityManager().checkAdminQ(null) == false
         )
        {
            return null;
        }
        else
        {
            // The timer resource closes when the implementation returns or throws, which stops the
            // measurement and, for external types, triggers the slow-query check.
            try
            (final Resource rsc =
                startExtQueryIdentityTimer
                 (getCompleteEmailAddressesMeter()
                 ,() -> search + " (max=" + limit + ", inactive=" + includeInactive + ")")
                )
            {
                return completeEmailAddressesImpl(context, search, limit, includeInactive);
            }
        }
    }

    @SDL(ignore = true)
    public final Principal findByEmailAddress
     (final Context context
     ,final String emailAddress
     )
    {
        Objects.requireNonNull(context, "Context");
        StringUtil.checkNotBlankX(emailAddress, "email address");

        if ( context.getSecurityManager().checkAccessAddressBookQ() == false
         && context.getSecurityManager().checkAdminQ(null) == false
         )
        {
            return null;
        }
        else
        {
            try
            (final Resource rsc =
                startExtQueryIdentityTimer
                 (getFindByEmailAddressMeter(), () -> emailAddress)
                )
            {
                // Delegates to the protected one-argument overload that subclasses implement; the
                // access check and timing happen only in this public wrapper.
                return findByEmailAddress(emailAddress);
            }
        }
    }

    /**
     * Users are searched with the migration lookup type, and the principal of the given user
     * serves as the one to exclude from the results.
     */
    @SDL(ignore = true)
    public UniquePrincipalLookupResult findReplacementForUser
     (final Context context
     ,final User user
     ,final Set<String> searches
     )
    {
        // The principal searched from is the one of the given user.
        return
            findUniqueReplacement
             (context
             ,user.getPrincipal(context)
             ,searches
             ,LookupType.USER_PRINCIPAL_MIGRATION
             );
    }

    /**
     * @see #findReplacementForUser
     */
    @SDL(ignore = true)
    public UniquePrincipalLookupResult findReplacementForGroup
     (final Context context
     ,final Principal groupPrincipal
     ,final Set<String> searches
     )
    {
        // Groups are searched with the GROUP lookup type, and the given group principal is
        // excluded from the results.
        return
            findUniqueReplacement
             (context
             ,groupPrincipal
             ,searches
             ,LookupType.GROUP
             );
    }

    /**
     * Returns the first result with a match over the given searches, or
     *  null if none matched.
     */
    @SDL(ignore = true)
    public UniquePrincipalLookupResult findUniqueReplacement
     (final Context context
     ,final Principal current
     ,final Set<String> searches
     ,final LookupType lookupType
     )
    {
        final LookupOptions options =
            LookupOptions.getDefaultInstance(context);

        // Asking for one more result than needed is enough to show a match is not unique. When the
        // current principal has this type, it may appear among the results, so three results are
        // needed to tell "current plus one other" from "current plus two others".
        if ( equals(current.getType()) )
        {
            // The current principal may be among the results.
            options.setMaxResults(3);
        }
        else
        {
            options.setMaxResults(2);
        }

        // Searches are tried in the set's iteration order. Both a null result and a no-match
        // result fall through to the next search, so the first search yielding a principal wins.
        for ( String search : searches )
        {
            final UniquePrincipalLookupResult result =
                findUniqueReplacementForOneSearchTerm
                 (context, current, search, lookupType, options);
            if ( result != null && result.hasMatch() )
                return result;
        }

        return null;
    }

    @SDL(ignore = true)
    public void resetLookupQueryStatistics()
    {
        /* no-op */
    }

    @SDL(ignore = true)
    @Beta
    public ManagementScope getManagementScope()
    {
        // Subclasses override this to declare native or system management; the base type counts as
        // external.
        return ManagementScope.EXTERNAL;
    }

    @SDL(ignore = true)
    @Beta
    public boolean encodingIsCaseSensitive()
    {
        // Base types treat encodings as case sensitive; a subclass may override this.
        return true;
    }

    @SDL(ignore = true)
    @Beta
    public final boolean isNative()
    {
        return getManagementScope() == ManagementScope.TRACTION;
    }

    @SDL(ignore = true)
    @Beta
    public final boolean isSystem()
    {
        return getManagementScope() == ManagementScope.SYSTEM;
    }

    @SDL(ignore = true)
    @Beta
    public final boolean isExternal()
    {
        return getManagementScope() == ManagementScope.EXTERNAL;
    }


    /**
     * Fallback for object types outside the standard set: logs a warning that includes an
     * exception for its stack trace, then builds a user principal.
     */
    protected Principal createPrincipalForCustomObjectType
     (final Principal.ObjectType ot
     ,final String id
     ,final String enc
     )
    {
        // subclasses may override

        Debug
         .logWarning
          (new IllegalArgumentException("Unsupported ObjectType " + ot)
          ,"Creating a user principal instead"
          );
        return createPrincipalForUser(ot, id, enc);
    }

    /**
     * Subclasses must override
     */
    protected abstract Principal createPrincipalForGroup
     (final Principal.ObjectType ot
     ,final String id
     ,final String enc
     );

    /**
     * Roles are built as groups unless a subclass overrides this.
     */
    protected Principal createPrincipalForRole
     (final Principal.ObjectType ot
     ,final String id
     ,final String enc
     )
    {
        return createPrincipalForGroup(ot, id, enc);
    }

    /**
     * Subclasses must override
     */
    protected abstract Principal createPrincipalForUser
     (final Principal.ObjectType ot
     ,final String id
     ,final String enc
     );

    /**
     * If the current principal is not of this type, returns a match only
     *  when exactly one result was found, otherwise a no-match result.
     *  If it is of this type, returns a match for the single result other
     *  than the current principal, otherwise null.
     */
    protected UniquePrincipalLookupResult findUniqueReplacementForOneSearchTerm
     (final Context context
     ,final Principal current
     ,final String search
     ,final LookupType lookupType
     ,final LookupOptions options
     )
    {
        // Each call looks up a single search term with no project, and the result size is capped
        // by the maxResults set by findUniqueReplacement.
        final Set<Principal> results =
            lookup
             (context
             ,null
             ,lookupType
             ,ImmutableSet.of(search)
             ,options
             );

        // When the current principal has a different type it cannot appear in these results, so
        // exactly one hit is a match and anything else, including zero, is an explicit no-match.
        if ( equals(current.getType()) == false )
        {
            if ( results.size() == 1 )
            {
                return UniquePrincipalLookupResult.createInstanceForMatch
                        (search, results.iterator().next());
            }
            else
            {
                return UniquePrincipalLookupResult.createInstanceForNoMatch(search);
            }
        }

        // Same type: the current principal may be among the results and must be excluded. Zero
        // results fall to the default branch and return null, not a no-match result.
        switch ( results.size() )
        {
        case 1:
            {
                final Principal uniqueResult = results.iterator().next();
                if ( uniqueResult.equals(current) )
                {
                    // The only result is the current principal
                    return null;
                }
                else
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, uniqueResult);
                }
            }
        // Two results are a match only if one of them is the current principal; the other one is
        // then the replacement.
        case 2:
            {
                final Iterator<Principal> iter = results.iterator();
                final Principal first = iter.next();
                final Principal second = iter.next();
                if ( first.equals(current) )
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, second);
                }
                else if ( second.equals(current) )
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, first);
                }
                else
                {
                    // Can't single one or the other out
                    return null;
                }
            }
        // Covers zero results, and three results, which means at least two principals besides the
        // current one.
        default:
            // No unique match
            return null;
        }
    }

    /**
     * Implementation of findByEmailAddress(Context, String).
     */
    @SDL(ignore = true)
    protected abstract Principal findByEmailAddress
     (final String emailAddress
     );

    /**
     * Subclasses must override
     */
    @SDL(ignore = true)
    protected abstract Set<EmailCompletion> completeEmailAddressesImpl
     (final Context context, final String search, int limit, final boolean includeInactive);

    /**
     * Non-external types get no meter, which makes startExtQueryIdentityTimer return a no-op
     * timer.
     */
    private final Meter getCompleteEmailAddressesMeter()
    {
        return isExternal()
                ? Meter.extIdentityCompleteEmailAddresses
                : null
                ;
    }

    private final Meter getFindByEmailAddressMeter()
    {
        return isExternal()
                ? Meter.extIdentityFindByExactEmailAddress
                : null
                ;
    }

    /**
     * With a meter, the timer reports its duration to the slow-query check when the resource
     * closes. The summary stays a Supplier, so building the text is left to the check.
     */
    public final Resource startExtQueryIdentityTimer
     (final Meter meter
     ,final Supplier<String> summary
     )
    {
        return
            meter == null
                ? Timer.NO_OP.start()
                : meter.getTimer().start
                    (duration -> checkExtIdentityQueryDuration(meter, summary, duration)
                    )
                    ;
    }

    /**
     * Builds the summary lazily from lookup arguments, so no string work happens when the meter is
     * null.
     */
    protected final Resource startExtQueryIdentityTimer
     (final Meter meter
     ,final Project env
     ,final LookupType type
     ,final Set<String> searches
     ,final LookupOptions options
     )
    {
        return
            meter == null
                ? Timer.NO_OP.start()
                : startExtQueryIdentityTimer
                    (meter
                    ,() -> extIdentityQueryOperationSummary(env, type, searches, options)
                    )
                    ;
    }

    /**
     * Passes the measured duration to the directory's duration checker. The label is
     * "<this>:<meter name> - <summary>" and stays a Supplier, so it is built only on demand.
     */
    private final void checkExtIdentityQueryDuration
     (final Meter meter
     ,final Supplier<String> summary
     ,final Duration duration
     )
    {
        Debug
         .checkPerformanceIssue
          (Debug.extidentity
          ,null
          ,getUserDirectory().getExtIdentityQueryDurationChecker()
          ,duration
          ,() -> String.valueOf(this) + ":" + meter.getQualifiedName() + " - " + summary.get()
          );
    }

    /**
     * For example, type USER, searches {"ann","bob"} and no project produce "USER,
     * searches=ann,bob via " followed by this type's toString text.
     */
    private final String extIdentityQueryOperationSummary
     (final Project env
     ,final LookupType type
     ,final Set<String> searches
     ,final LookupOptions options
     )
    {
        final StringBuilder ret = new StringBuilder();

        if ( type != null ) ret.append(type);
        ret.append(", searches=");
        // Null entries in searches are skipped rather than written out as "null".
        StringUtil.getNullSkippingJoiner(',').appendTo(ret, searches);
        if ( env != null ) ret.append(", proj=").append(env);
        ret.append(" via ").append(this);

        return ret.toString();
    }
}
