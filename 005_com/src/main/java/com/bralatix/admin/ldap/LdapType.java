/*
 * Principal type for LDAP directories: init builds the LdapConfig from the user directory and then
 * the connector from that config, and lookup turns query strings into principals through the
 * connector. For each query, the lookup type picks a group, user or user-or-email search. Each hit
 * becomes either a DN-based principal or a UID-based user, and hits are gathered into a sorted set
 * until the result limit is reached. The type also creates user, group and cached wrapper
 * principals, finds a principal by exact email, and forwards email completion to the connector.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

/**
 * PrincipalType implementation for LDAP records.
 */
public class LdapType extends AbstractLdapType
{
    public static final String NAME = "ldap";

    public static final LdapType getInstance(UserDirectory directory)
    {
        return directory.getPrincipalType(NAME, LdapType.class);
    }

    private LdapConfig config;
    private LdapConnector connector;

    /**
     * Always reports false, whatever configuration is passed.
     */
    @Override
    public boolean validateConfiguration(Configuration configuration, PrintWriter errs)
    {
        // configuration validation is not supported
        return false;
    }

    @Override
    public void init(UserDirectory directory)
    {
        super.init(directory);
        // The config must exist first because the connector is built from it; both fields are null
        // until init runs.
        this.config = LdapConfig.createInstance(directory);
        this.connector = LdapConnector.createInstance(this.config);
    }

    public LdapConnector getLdapConnector()
    {
        return connector;
    }

    public LdapConfig getLdapConfig()
    {
        return config;
    }

    @Override
    protected LdapGroup createNormalPrincipalForGroup(Principal.ObjectType objectType, String id, String encoding)
    {
        return new LdapGroup(
                this,
                id,
                encoding);
    }

    @Override
    protected LdapUser createNormalPrincipalForUser(Principal.ObjectType objectType, String id, String encoding)
    {
        return new LdapUser(
                this,
                id,
                encoding);
    }

    @Override
    public final CachedLdapPrincipal createCacheWrapperPrincipal(Principal.ObjectType objectType, String id, String encoding)
    {
        return new CachedLdapPrincipal(
                this,
                id,
                objectType,
                encoding);
    }

    /**
     * Looks up principals for each of the given query strings.
     */
    @Override
    public Set<Principal> lookup(Context cx, Project project, PrincipalType.LookupType lookUpType, Set<String> queries, LookupOptions options)
    {
        // An unusable configuration yields an empty set before the arguments are checked, so null
        // arguments are rejected only when the config is valid.
        if(!getLdapConfig().isValid())
        {
            return new HashSet<Principal>();
        }
        Objects.requireNonNull(cx, "Context");
        Objects.requireNonNull(lookUpType, "LookupType");
        Objects.requireNonNull(queries, "queries");
        Objects.requireNonNull(options, "LookupOptions");

        // TreeSet so lookups return results in a consistent order.
        Set<Principal> results = new TreeSet<Principal>(getDefaultLookupResultComparator(cx, queries, options));

        // try-with-resources stops the lookup timer even if a query throws.
        try(Resource runningTimer = startExtQueryIdentityTimer(Meter.extIdentityLookup, project, lookUpType, queries, options))
        {
            lookupsImpl(lookUpType, queries, options, results);
        }

        return results;
    }

    /** {@inheritDoc} */
    @Override
    public final String getId(LdapAttributes attrs)
    {
        return attrs.getLdapName();
    }

    private final void lookupsImpl(
            PrincipalType.LookupType lookUpType,
            Set<String> queries,
            LookupOptions options,
            Set<Principal> results)
    {
        for(String query : queries)
        {
            for(LdapAttributes attrs : lookupImpl(lookUpType, query, options))
            {
                Principal principal = attrsToPrincipal(lookUpType, attrs);
                if(principal != null)
                {
                    // When the options require an account, users whose getTractionUser() is null
                    // are dropped; groups are always kept.
                    if(
                        !options.getUsersRequireTeampageAccount() ||
                        principal.isGroup() ||
                        principal.getTractionUser() != null)
                    {
                        results.add(principal);
                        // Do not return more than max results.
                        if(results.size() >= options.getMaxResults()) break;
                    }
                }
            }
            // The inner break ends only the current query's hits, so this check stops the
            // remaining queries. Example: with maxResults 10 and a first query that returns 12
            // matches, the 10th add ends both loops. A principal equal by the comparator to one
            // already present does not grow the set.
            if(results.size() >= options.getMaxResults()) break;
        }
    }

    private final LdapAttributes[] lookupImpl(
            PrincipalType.LookupType lookUpType,
            String query,
            LookupOptions options)
    {
        return switch(lookUpType)
        {
            // GROUP uses the group search. EMAIL searches users or email addresses only when the
            // options allow email lookup; otherwise EMAIL, like every other type, searches users.
            case GROUP -> connector.lookupGroup(query, config.getAttributesForLookup());
            case EMAIL -> options.getEmailAddressLookupOkay() ?
                connector.lookupUserOrEmail(query, config.getAttributesForLookup()):
                connector.lookupUser(query, config.getAttributesForLookup());
            default -> connector.lookupUser(query, config.getAttributesForLookup());
        };
    }

    private final Principal attrsToPrincipal(PrincipalType.LookupType lookUpType, LdapAttributes attrs)
    {
        // Group lookups and DN-referenced configurations build the principal from the entry's DN.
        // Otherwise the account attribute supplies a UID, and an entry without one is skipped by
        // returning null.
        if(lookUpType.isGroup() || config.getReferenceUserByDN())
        {
            return LdapPrincipal.fromLdapAttributes(this, attrs);
        }
        else
        {
            String uid = SimpleProperties.loadString(attrs, config.getAccountKey());
            if(uid == null) return null;
            return LdapUser.fromUID(directory, uid, attrs);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Principal findByEmailAddress(String emailAddress)
    {
        LdapAttributes[] attrs = connector.lookupExactEmail(emailAddress, config.getAttributesForLookup());
        // ArrayUtils.getLength treats a null array as length 0, so no match, several matches and a
        // null result all give null; only a unique match yields a principal.
        if(ArrayUtils.getLength(attrs) == 1) return LdapPrincipal.fromLdapAttributes(this, attrs[0]);
        else return null;
    }

    /** {@inheritDoc} */
    @Override
    protected Set<EmailCompletion> completeEmailAddressesImpl(
            Context cx,
            String emailPrefix,
            int maxResults,
            boolean includeInactive)
    {
        return connector.completeEmailAddress(this, emailPrefix, maxResults, includeInactive);
    }

    /** {@inheritDoc} */
    @Override
    public void resetLookupQueryStatistics()
    {
        getLdapConnector().getLdapQueryStats().reset();
    }

    /** {@inheritDoc} */
    @Override
    public boolean encodingIsCaseSensitive()
    {
        return false;
    }
}
