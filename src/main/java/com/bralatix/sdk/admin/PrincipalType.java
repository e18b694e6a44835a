/*
 * Defines the abstract base for a kind of principal held by a user directory. Subclasses supply
 * principal creation, lookup and email search, while this class adds access checks, timing and the
 * replacement search used when migrating users and groups. createPrincipal sends each object type
 * to one of the protected factory methods. The email methods check the caller's address book or
 * admin rights, then time the subclass call with a meter that exists only for externally managed
 * types. findUniqueReplacement runs lookup for each search term and picks out one principal other
 * than the current one, and the nested comparators order lookup results by custom order, best
 * search score or name.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.text.MessageFormat;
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
public abstract class PrincipalType extends ConfiguredElement
{

    /**
     * How a type is maintained; getManagementScope reports it, and isSystem, isNative and
     * isExternal each test for one of these values.
     */
    public enum ManagementScope
    {
        SYSTEM,
        
        TRACTION,
        
        EXTERNAL
    }

    
    public static final String TRACTION_TYPE_NAME = "traction";
    public static final String SYSTEM_TYPE_NAME = "system";

    public static final String NEW_PROJECT_PLACEHOLDER_GROUP_TYPE_NAME = "placeholder";
    

    
    /**
     * Kind of lookup to run. Each constant carries a one-letter code in type, and fromString
     * accepts either that code or a longer word, ignoring case.
     */
    public enum LookupType
    {
        USER("u"),
        GROUP("g"),
        USER_AND_GROUP("b"),
        USER_PRINCIPAL_MIGRATION("p"),
        EMAIL("e")
        ;
        
        /**
         * Same parsing with null as the fallback, so unknown or null input gives null.
         */
        public static final LookupType fromString(final String type)
        {
            return fromString(type, null);
        }
        
        /**
         * Lowercases first, so "User" and "U" both give USER. StringUtils.lowerCase passes null
         * through, and the case null branch catches it along with any unknown word, so "x" or null
         * yields defaultType. The long word for USER_PRINCIPAL_MIGRATION is "principal" and for
         * USER_AND_GROUP it is "both".
         */
        public static final LookupType fromString(final String type, final LookupType defaultType)
        {
            return
                switch (StringUtils.lowerCase(type))
                {
                    case "u",
                         "user" -> USER;
                         
                    case "g",
                         "group" -> GROUP;
                         
                    case "p",
                         "principal" -> USER_PRINCIPAL_MIGRATION;
                         
                    case "e",
                         "email" -> EMAIL;
                         
                    case "b",
                         "both" -> USER_AND_GROUP;
                         
                    case null,
                         default -> defaultType;
                }
            ;
        }
        
        
        private LookupType(final String type)
        {
            this.type = type;
        }
        
        /**
         * Only GROUP counts; USER_AND_GROUP returns false.
         */
        public final boolean isGroup()
        {
            return this == GROUP;
        }
        
        public final boolean isForMigration()
        {
            return this == USER_PRINCIPAL_MIGRATION;
        }


        public final String type;
    }


    
    public interface Registry
    {
        void connectTo(final UserDirectory directory);
        
        PrincipalType getOrLoad(final String typeName);
        
        PrincipalType getNoLoad(final String typeName);
        
        Set<PrincipalType> getKnownTypes();
        
        void set(final String typeName, final PrincipalType type);
    }

    
    
    /**
     * Outcome of a replacement search for one search text. triedToFindMatch separates a search
     * that ran and found nothing (createInstanceForNoMatch) from one that never ran
     * (createInstanceForNotTried). Both have a null principal, so hasMatch alone cannot tell them
     * apart.
     */
    public static final class UniquePrincipalLookupResult
    {
        public static final UniquePrincipalLookupResult createInstanceForMatch
        (
            final String search,
            final Principal principal
        )
        {
            return new UniquePrincipalLookupResult(true, search, principal);
        }
        
        public static final UniquePrincipalLookupResult createInstanceForNoMatch(final String search)
        {
            return new UniquePrincipalLookupResult(true, search, null);
        }
        
        public static final UniquePrincipalLookupResult createInstanceForNotTried(final String search)
        {
            return new UniquePrincipalLookupResult(false, search, null);
        }
        
        
        public UniquePrincipalLookupResult
        (
            final boolean triedToFindMatch,
            final String search,
            final Principal principal
        )
        {
            this.triedToFindMatch = triedToFindMatch;
            this.search = search;
            this.principal = principal;
        }
        
        
        public final boolean triedToFindMatch()
        {
            return triedToFindMatch;
        }
        
        public final String getSearch()
        {
            return search;
        }
        
        public final Principal getPrincipal()
        {
            return principal;
        }
        
        public final boolean hasMatch()
        {
            return principal != null;
        }
        
        
        private final boolean triedToFindMatch;
        private final String search;
        private final Principal principal;
    }

    
    
    /**
     * Orders principals by how well they score against a set of query texts, highest first.
     * createInstance builds one hit provider per text, and a principal's score is its maximum over
     * all providers, so a principal that matches any one text well ranks high.
     */
    public static final class BestScoringLookupResultComparator
        implements Comparator<Principal>
    {
        public static final BestScoringLookupResultComparator createInstance
        (
            final Context context,
            final Set<String> queryTexts
        )
        {
            Objects.requireNonNull(context, "Context");
            Objects.requireNonNull(queryTexts, "query text strings");
            
            // An empty set would leave no providers, and every principal would then score 0.
            if (queryTexts.isEmpty())
            {
                throw new IllegalArgumentException("No query text strings.");
            }
            
            final List<Function<? super Principal, ScoredHit>> principal2hit =
                new ArrayList<>(queryTexts.size());
            
            // One empty property set is shared by every query and provider built below.
            final GetProperty syntheticProps = SimpleProperties.emptyGetProperty();
            
            for (final String queryText : queryTexts)
            {
                final UnifiedSearchQuery query = new SimpleUnifiedSearchQuery
                (
                    context,
                    queryText,
                    SequencedSetUtil.emptySequencedSet(),
                    -1,
                    syntheticProps,
                    
                    null,
                    null,
                    null
                );
            
                principal2hit.add(ScoredHitProviders.getDefaultPrincipalHitProvider(query, syntheticProps));
            }
            
            return new BestScoringLookupResultComparator(context, principal2hit);
        }
        
        
        private BestScoringLookupResultComparator
        (
            final Context context,
            final List<Function<? super Principal, ScoredHit>> principal2hit
        )
        {
            this.context = context;
            this.principal2hit = principal2hit;
        }
        
    
        /**
         * Ties return 0, and getDefaultLookupResultComparator breaks them by name.
         */
        @Override
        public final int compare(final Principal p1, final Principal p2)
        {
            // Want the best score first, i.e. reverse.
            //
            return Integer.compare(getBestScore(p2), getBestScore(p1));
        }
        
        
        /**
         * Scores are cached by principal encoding for the comparator's lifetime, so a sort scores
         * each distinct principal once however many comparisons it makes. Two principals with the
         * same encoding share one cached score.
         */
        private final int getBestScore(final Principal principal)
        {
            return
                enc2bestScore
                .computeIfAbsent(principal.getEncoding(), k -> computeBestScore(principal))
                .intValue();
        }
        
        /**
         * Applies every provider and keeps the highest score; for example, scores 40 and 75
         * against two texts give 75. The 0 fallback applies only to an empty provider list, which
         * createInstance rules out.
         */
        private final int computeBestScore(final Principal principal)
        {
            return principal2hit
                   .stream()
   
                   .map
                   (
                       toHit -> toHit.apply(principal)
                   )
   
                   .mapToInt
                   (
                       ScoredHit::getScore
                   )
   
                   .max()
   
                   .orElse(0);
        }
      
        
        
        private final Map<String, Integer> enc2bestScore = new HashMap<>();
        
        private final Context context;
        private final List<Function<? super Principal, ScoredHit>> principal2hit;
    }


    /**
     * The custom order from options wins outright. With no search texts, results go by name;
     * otherwise they go by best score first, with name as the tie-breaker. options must be
     * non-null because it is read first.
     */
    protected static final Comparator<? super Principal> getDefaultLookupResultComparator
    (
        final Context context,
        final Set<String> searches,
        final LookupOptions options
    )
    {
        final Comparator<? super Principal> custom = options.getCustomSortOrder();

        if (custom != null)
        {
            return custom;
        }
        else
        {
            if (searches.isEmpty())
            {
                return Principal.NAME_ASCENDING_ORDER_COMPARATOR;
            }
            else
            {
                return BestScoringLookupResultComparator
                       .createInstance
                       (
                           context,
                           searches
                       )
                
                       .thenComparing
                       (
                           Principal.NAME_ASCENDING_ORDER_COMPARATOR
                       )
                ;
            }
        }
    }

    
    public PrincipalType(Configuration config)
    {
        super(config);
    }

    /**
     * Prefixes the owning directory and a colon when a directory is present, and otherwise uses
     * the default form alone.
     */
    @Override
    public String toString()
    {
        UserDirectory directory = getUserDirectory();
        
        if (directory == null)
        {
            return defaultToString();
        }
        else
        {
            return directory + ":" + defaultToString();
        }
    }

    /**
     * Equality and hashing use only getName(), so two instances with the same name from different
     * directories are equal. findUniqueReplacement relies on this to tell same-type migrations
     * from cross-type ones.
     */
    @Override
    public final int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object other)
    {
        return other instanceof PrincipalType
               && ((PrincipalType)other).getName().equals(getName());
    }
    

    
    @SDL(ignore=true)
    public abstract UserDirectory getUserDirectory();
    
    
    
    /**
     * Sends standard GROUP and ROLE to their factories and every other standard object type to the
     * user factory. Object types outside StandardObjectType go to
     * createPrincipalForCustomObjectType, which by default warns and also makes a user.
     */
    @SDL(ignore=true)
    public final Principal createPrincipal
    (
        final Principal.ObjectType objectType,
        final String id,
        final String encoding
    )
    {
        if (objectType instanceof Principal.StandardObjectType standard)
        {
            return
                switch (standard)
                {
                    case GROUP -> createPrincipalForGroup(objectType, id, encoding);
                    case ROLE  -> createPrincipalForRole(objectType, id, encoding);
                    default    -> createPrincipalForUser(objectType, id, encoding);
                }
            ;
        }
        
        return createPrincipalForCustomObjectType(objectType, id, encoding);
    }

    
    
    /**
     * findUniqueReplacementForOneSearchTerm calls this with a null project and one search at a
     * time, then reads the size of the returned set to decide on a match.
     */
    @SDL(ignore=true)
    public abstract Set<Principal> lookup
    (
        Context context,
        Project project,
        LookupType type,
        Set<String> searches,
        LookupOptions options
    );
    
    
    
    /**
     * Returns null, not an empty set, when the caller has neither address book access nor admin
     * rights. completeEmailAddressesImpl runs inside the try so the timer resource is closed after
     * it. The summary is passed as a Supplier, so its string is built only if something asks for
     * it.
     */
    @SDL(ignore=true)
    public final Set<EmailCompletion> completeEmailAddresses
    (
        final Context context,
        final String search,
        final int maxResults,
        final boolean includeInactive
    )
    {
        Objects.requireNonNull(context, "Context");
        StringUtil.checkNotBlankX(search, "search text");
        
        if (context.getSecurityManager().checkAccessAddressBookQ() || context.getSecurityManager().checkAdminQ(null))
        {
            try (final Resource ignored = startExtQueryIdentityTimer
                (
                    getCompleteEmailAddressesMeter(),
                    () -> search + " (max=" + maxResults + ", inactive=" + includeInactive + ")"
                ))
            {
                return completeEmailAddressesImpl(context, search, maxResults, includeInactive);
            }
        }
        
        return null;
    }
    
    
    
    /**
     * Same access check and timing as completeEmailAddresses, then calls the protected
     * single-argument overload; returns null when access is denied.
     */
    @SDL(ignore=true)
    public final Principal findByEmailAddress(final Context context, final String emailAddress)
    {
        Objects.requireNonNull(context, "Context");
        StringUtil.checkNotBlankX(emailAddress, "email address");
        
        if (context.getSecurityManager().checkAccessAddressBookQ() || context.getSecurityManager().checkAdminQ(null))
        {
            try (final Resource ignored = startExtQueryIdentityTimer
                (
                    getFindByEmailAddressMeter(),
                    () -> emailAddress
                ))
            {
                return findByEmailAddress(emailAddress);
            }
        }
        
        return null;
    }
    
    
    
    /**
     * Uses USER_PRINCIPAL_MIGRATION lookups, and the results are compared against the user's
     * current principal.
     */
    @SDL(ignore=true)
    public UniquePrincipalLookupResult findReplacementForUser
    (
        final Context context,
        final User user,
        final Set<String> searches
    )
    {
        // Searches against the principal of the given user.
        return findUniqueReplacement
        (
            context,
            user.getPrincipal(context),
            searches,
            LookupType.USER_PRINCIPAL_MIGRATION
        );
    }
    
    
    
    /**
     * Group counterpart: uses GROUP lookups and compares the results against the given group
     * principal.
     */
    @SDL(ignore=true)
    public UniquePrincipalLookupResult findReplacementForGroup
    (
        final Context context,
        final Principal groupPrincipal,
        final Set<String> searches
    )
    {
        return findUniqueReplacement
        (
            context,
            groupPrincipal,
            searches,
            LookupType.GROUP
        );
    }

    
    
    /**
     * Tries each search term in the set's iteration order and returns the first result with a
     * match. The per-term method returns null both when it finds only the current principal and
     * when the match is ambiguous, and such terms are simply skipped. When no term succeeds this
     * returns null, not a no-match result.
     */
    @SDL(ignore=true)
    public UniquePrincipalLookupResult findUniqueReplacement
    (
        final Context context,
        final Principal current,
        final Set<String> searches,
        final LookupType lookupType
    )
    {
        // A fresh options instance; the result cap set below applies to every search term in the
        // loop.
        final LookupOptions options = LookupOptions.getDefaultInstance(context);
        
        // If this is a migration within the same PrincipalType, the current
        // Principal may itself be among the results, so allow room for one more.
        //
        if (this.equals(current.getType()))
        {
            // With a cap of 3, a same-type search can return the current principal plus one
            // candidate (two results, a match), while reaching three signals ambiguity. A
            // cross-type search needs exactly one result, so a cap of 2 is enough to detect more
            // than one.
            options.setMaxResults(3);
        }
        else
        {
            options.setMaxResults(2);
        }
        
        
        // Look for a unique match for each in turn.
        //
        for (final String search : searches)
        {
            final UniquePrincipalLookupResult result = findUniqueReplacementForOneSearchTerm
            (
                context,
                current,
                search,
                lookupType,
                options
            );
            
            if (result != null && result.hasMatch())
            {
                return result;
            }
        }
        
        
        // No replacement found.
        //
        return null;
    }
    

    
    /**
     * Does nothing here; subclasses that keep lookup statistics can override it.
     */
    @SDL(ignore=true)
    public void resetLookupQueryStatistics() { }

    
    
    /**
     * <p>
     *  Is this Principal type maintained by the system, by Traction,
     *  or by an external system?
     * </p>
     * 
     * @return The management scope of this PrincipalType.
     */
    @Beta    
    @SDL(ignore=true)
    public ManagementScope getManagementScope()
    {
        // Default for subclasses that do not override it. It makes isExternal true, which enables
        // the email meters and the externally managed password message.
        return ManagementScope.EXTERNAL;
    }
    
    
    
    /**
     * <p>
     *  Should principal IDs of this type have their case preserved?
     * </p>
     *  
     * @return false if Principal IDs of this type may be normalized
     *         to a common case, e.g. converted to lower case.
     */
    @Beta
    @SDL(ignore=true)
    public boolean encodingIsCaseSensitive()
    {
        return true;
    }
    
    
    
    /**
     * <p>
     *  Is this a Traction-maintained Principal type or defined in an external system?
     * </p>
     * 
     * @return true if this is a Traction-maintained Principal type.
     */    
    @Beta
    @SDL(ignore=true)
    public final boolean isNative()
    {
        return getManagementScope() == ManagementScope.TRACTION;
    }
    
    
    
    /**
     * <p>
     *  Is this a system-maintained Principal type?
     * </p>
     * 
     * @return true if this is a system maintained Principal type.
     */    
    @Beta
    @SDL(ignore=true)
    public final boolean isSystem()
    {
        return getManagementScope() == ManagementScope.SYSTEM;
    }
    
    
    
    /**
     * <p>
     *  Is this an externally-maintained Principal type?
     * </p>
     * 
     * @return true if this is an externally maintained Principal type.
     */    
    @Beta
    @SDL(ignore=true)
    public final boolean isExternal()
    {
        return getManagementScope() == ManagementScope.EXTERNAL;
    }


    /**
     * Returns null unless the type is externally managed. The configured message is a
     * MessageFormat pattern whose {0} is replaced by userName, so "Password for {0} is managed
     * elsewhere" with "user1" gives "Password for user1 is managed elsewhere". Single quotes in
     * the pattern act as MessageFormat quoting.
     */
    @SDL(ignore=true)
    public String getExternallyManagedPasswordMessage(String userName)
    {
        String msg = null;

        if (isExternal())
        {
            msg = getExternallyManagedPasswordMessage();

            msg = MessageFormat.format(msg, userName);
        }

        return msg;
    }

    /**
     * Overridable source of the pattern; by default it reads the owning directory's configured
     * message.
     */
    protected String getExternallyManagedPasswordMessage()
    {
        return getConfiguredExternallyManagedPasswordMessage();
    }


    protected final String getConfiguredExternallyManagedPasswordMessage()
    {
        // Needs getUserDirectory() to be non-null, unlike toString, which handles a missing
        // directory.
        return getUserDirectory().getExternallyManagedPasswordMessage();
    }

    
    /**
     * Fallback for object types outside StandardObjectType: logs a warning with an exception that
     * carries a stack trace, then builds a user principal.
     */
    protected Principal createPrincipalForCustomObjectType
    (
        final Principal.ObjectType objectType,
        final String id,
        final String encoding
    )
    {
        Debug.logWarning
        (
            new IllegalArgumentException("Unsupported ObjectType " + objectType),
            "Creating a user principal instead"
        );
        
        return createPrincipalForUser(objectType, id, encoding);
    }
    

    protected abstract Principal createPrincipalForGroup
    (
        final Principal.ObjectType objectType,
        final String id,
        final String encoding
    );
    
    
    /**
     * Roles default to group principals; override this to build them differently.
     */
    protected Principal createPrincipalForRole
    (
        final Principal.ObjectType objectType,
        final String id,
        final String encoding
    )
    {
        return createPrincipalForGroup(objectType, id, encoding);
    }
    

    
    protected abstract Principal createPrincipalForUser
    (
        final Principal.ObjectType objectType,
        final String name,
        final String encoding
    );
    


    /**
     * Runs one lookup for the single term and interprets the result count. Across types, exactly
     * one result is a match and any other count is a tried no-match. Within the same type the
     * current principal may be among the results. One result that is the current principal returns
     * null, two results give the one that is not current, and any other count returns null. For
     * example, results {current, P} yield P, while {P, Q} or three results yield null.
     */
    protected UniquePrincipalLookupResult findUniqueReplacementForOneSearchTerm
    (
        final Context context,
        final Principal current,
        final String search,
        final LookupType lookupType,
        final LookupOptions options
    )
    {
        final Set<Principal> results = lookup
        (
            context,
            null,
            lookupType,
            ImmutableSet.of(search),
            options
        );

        if (!this.equals(current.getType()))
        {
            if (results.size() == 1)
            {
                // Cross PrincipalType migration, unique match.
                //
                return UniquePrincipalLookupResult.createInstanceForMatch(search, results.iterator().next());
            }
            else
            {
                // Cross PrincipalType migration, no match.
                //
                return UniquePrincipalLookupResult.createInstanceForNoMatch(search);
            }
        }

        switch(results.size())
        {
            case 1:
            {
                // Same PrincipalType migration, unique match.
                //
                final Principal uniqueResult = results.iterator().next();
                
                if (uniqueResult.equals(current))
                {
                    // We've found the current user.  Move on.
                    //
                    return null;
                }
                else
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, uniqueResult);
                }
            }
            
            case 2:
            {
                // Same PrincipalType migration, probable match found.
                //
                Iterator<Principal> iter = results.iterator();
                Principal first = iter.next();
                Principal second = iter.next();

                if (first.equals(current))
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, second);
                }
                else if (second.equals(current))
                {
                    return UniquePrincipalLookupResult.createInstanceForMatch(search, first);
                }
                else
                {
                    // Neither is the current principal, so no unique match.  Move on.
                    //
                    return null;
                }
            }
            
            default:
            {
                // Same PrincipalType migration, no match or too many for perfect match.
                //
                return null;
            }
        }
    }
    
    
    @SDL(ignore=true)
    protected abstract Principal findByEmailAddress(final String emailAddress);
    
    
    @SDL(ignore=true)
    protected abstract Set<EmailCompletion> completeEmailAddressesImpl
    (
        final Context context,
        final String search,
        final int maxResults,
        final boolean includeInactive
    );
    
    
    
    /**
     * Meters exist only for external types. A null meter makes startExtQueryIdentityTimer use a
     * no-op timer, so lookups on internal types are neither timed nor checked.
     */
    private final Meter getCompleteEmailAddressesMeter()
    {
        return isExternal() ? Meter.extIdentityCompleteEmailAddresses : null;
    }
    
    
    private final Meter getFindByEmailAddressMeter()
    {
        return isExternal() ? Meter.extIdentityFindByExactEmailAddress : null;
    }
    
    
    /**
     * Starts the meter's timer with a callback that passes the measured duration to
     * checkExtIdentityQueryDuration. Callers hold the returned resource in try-with-resources
     * around the timed call.
     */
    public final Resource startExtQueryIdentityTimer
    (
        final Meter meter,
        final Supplier<String> summary
    )
    {
        if (meter == null)
        {
            return Timer.NO_OP.start();
        }
        else
        {
            return meter.getTimer().start
            (
                duration -> checkExtIdentityQueryDuration(meter, summary, duration)
            );
        }
    }
    
    
    /**
     * Overload for lookups that builds the summary from the lookup arguments inside a Supplier, so
     * the string is assembled only if the duration check asks for it.
     */
    protected final Resource startExtQueryIdentityTimer
    (
        final Meter meter,
        final Project project,
        final LookupType type,
        final Set<String> searches,
        final LookupOptions options
    )
    {
        if (meter == null)
        {
            return Timer.NO_OP.start();
        }
        else
        {
            return startExtQueryIdentityTimer
            (
                meter,
                () -> extIdentityQueryOperationSummary(project, type, searches, options)
            );
        }
    }
    
    
    /**
     * Hands the duration to the directory's duration checker on the extidentity debug channel. The
     * message joins this type's toString, the meter's qualified name and the summary, and is built
     * inside a Supplier.
     */
    private final void checkExtIdentityQueryDuration
    (
        final Meter meter,
        final Supplier<String> summary,
        final Duration duration
    )
    {
        Debug.checkPerformanceIssue
        (
            Debug.extidentity,
            null,
            getUserDirectory().getExtIdentityQueryDurationChecker(),
            duration,
            () -> this + ":" + meter.getQualifiedName() + " - " + summary.get()
        );
    }
    
    
    /**
     * Produces text such as "USER, searches=smith,jones, proj=X via " followed by this type's
     * toString. A null type or project is left out, and the joiner skips null entries in searches.
     */
    private final String extIdentityQueryOperationSummary
    (
        final Project project,
        final LookupType type,
        final Set<String> searches,
        final LookupOptions options
    )
    {
        final StringBuilder ret = new StringBuilder();
        
        if (type != null)
        {
            ret.append(type);
        }
        
        ret.append(", searches=");
        StringUtil.getNullSkippingJoiner(',').appendTo(ret, searches);
        
        if (project != null)
        {
            ret.append(", proj=").append(project);
        }
        
        ret.append(" via ").append(this);
        
        return ret.toString();
    }
}
