/*
 * Implements the Active Directory principal type. It looks up users and groups by searching the
 * LDAP connector, turns attribute sets into principals through ActiveDirectoryIDService, creates
 * user, group and cached principal objects, and decides whether membership is read by direct or
 * indirect member-of queries. Lookups strip a leading domain prefix, pick a filter by lookup kind,
 * drop entries without a name attribute or with the disabled flag set, and optionally require a
 * matching account. Email lookup returns the first enabled entry that yields a principal.
 */
package tsi.sdk.admin.principal;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.admin.ldap.AbstractLdapType;
import com.bralatix.admin.ldap.LdapAttributes;
import com.bralatix.admin.ldap.LdapConfig;
import com.bralatix.admin.ldap.LdapQueryFilterArgument;
import com.bralatix.admin.ldap.LdapQueryOption;
import com.bralatix.admin.ldap.SimplestLdapQueryFilterArgument;
import com.bralatix.admin.ntlm.NtlmConfig;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ActiveDirectoryType
        extends AbstractLdapType {

    public static final String NAME = "ad";
    
    /**
     * Declared volatile so that a value written by one thread is seen by others without locking.
     */
    protected volatile NtlmConfig ntlm;

    public static final ActiveDirectoryType getInstance(UserDirectory userDirectory) {
        return userDirectory.getPrincipalType(NAME, ActiveDirectoryType.class);
    }
    
    private static final boolean isLookupHit(LookupOptions options, Principal candidate) {
        // A candidate is rejected when it is null, or when the options require an account and it
        // is a user without one; groups never need an account.
        if ((candidate == null) ||
            (options.getUsersRequireTeampageAccount() &&
            !candidate.isGroup() &&
            (candidate.getTractionUser() == null))) {
            return false;
        }
        return true;
    }

    public ActiveDirectoryType(Configuration config, UserDirectory directory) {
        super(config, directory, LdapConfig.getInstanceForActiveDirectory(directory));

        // Nothing is logged in inspect mode; other modes log which membership strategy was
        // selected.
        if (directory.getMode() != UserDirectory.Mode.INSPECT) {
            Debug.logInfo(
                    "Initialized " + this
                    + " for " + directory
                    + "; using "
                    + (useDirectMemberOfQueries() ? "direct" : "indirect")
                    + " member-of queries.");
        }
    }
    
    @Override
    protected String getExternallyManagedPasswordMessage() {
        // A blank configured message falls back to the localized default text.
        String configured = getConfiguredExternallyManagedPasswordMessage();
        if (StringUtils.isBlank(configured)) {
            return i18n.core("setting_userdirectory_ad_change_password_msg_default");
        } else {
            return configured;
        }
    }

    @Override
    public Set<Principal> lookup(Context context,
                                 Project project,
                                 PrincipalType.LookupType type,
                                 Set<String> searches,
                                 LookupOptions options) {
        // An invalid LDAP configuration yields an empty result instead of a query.
        if (!ldap.isValid()) {
            return new HashSet<Principal>();
        }

        // The TreeSet orders results with the lookup comparator, and entries the comparator treats
        // as equal are kept only once.
        Set<Principal> results = new TreeSet<Principal>(getDefaultLookupResultComparator(context, searches, options));
        // Admins get failure details in the LDAP results.
        boolean admin = context.getSecurityManager().checkAdminQ(null);

        try (Resource runningTimer = startExtQueryIdentityTimer(Meter.extIdentityLookup, project, type, searches, options)) {
            for (String search : searches) {
                for (LdapAttributes attrs : lookupImpl(type, search, options, admin)) {
                    Principal p = attrsToPrincipal(type, options, attrs);
                    if (p != null && (!options.getUsersRequireTeampageAccount() || p.isGroup() || p.getTractionUser() != null)) {
                        results.add(p);
                        // The cap is checked in both loops. For example, with a maximum of 3, the
                        // third hit stops the current search and also skips any remaining search
                        // strings.
                        if (results.size() >= options.getMaxResults()) {
                            break;
                        }
                    }
                }
                if (results.size() >= options.getMaxResults()) {
                    break;
                }
            }
        }

        return results;
    }

    @Override
    public Set<EmailCompletion> completeEmailAddressesImpl(Context context,
                                                           String partialEmail,
                                                           int maxResults,
                                                           boolean includeInactive) {
        return getLdapConnector().completeEmailAddress(this, partialEmail, maxResults, includeInactive);
    }

    @Override
    public final CachedActiveDirectoryPrincipal createCacheWrapperPrincipal(Principal.ObjectType objectType,
                                                                            String id,
                                                                            String encoding) {
        return new CachedActiveDirectoryPrincipal(this, id, objectType, encoding);
    }
    
    public final Principal getPrincipalForAttributes(LdapAttributes attrs) {
        Debug.extidentity.println("ActiveDirectoryType.newPrincipalFromAttributes: ",
                          attrs.getLdapName());

        // Returns null when the service produces no ID for these attributes.
        ActiveDirectoryID id = ActiveDirectoryIDService.getIDForLdapAttributes(this, attrs, false);
        if (id == null) {
            return null;
        }
        return id.getPrincipal();
    }

    public ActiveDirectoryID getADIDForDN(String ldapName) {
        return ActiveDirectoryIDService.getIDForLdapName(this, ldapName, false);
    }

    public ActiveDirectoryID createADIDForID(String id) {
        return ActiveDirectoryGUID.createInstanceForGUID(this, id);
    }

    public ActiveDirectoryID createADIDForAttributes(LdapAttributes attrs) {
        return ActiveDirectoryGUID.createInstance(this, attrs);
    }

    @Beta
    public final boolean useDirectMemberOfQueries() {
        // Direct member-of queries are used only when the configured group-membership search
        // setting equals 1; any other value selects indirect queries.
        if (getLdapConfig().getGroupMembershipSearch() == 1) {
            return true;
        }
        return false;
    }

    @Override
    protected ActiveDirectoryPrincipal createNormalPrincipalForGroup(Principal.ObjectType objectType,
                                                                     String id,
                                                                     String encoding) {
        return new ActiveDirectoryGroup(this, id, encoding);
    }

    @Override
    protected ActiveDirectoryPrincipal createNormalPrincipalForUser(Principal.ObjectType objectType,
                                                                    String id,
                                                                    String encoding) {
        return new ActiveDirectoryUser(this, id, encoding);
    }

    @Override
    protected Principal findByEmailAddress(String email) {
        LdapAttributes[] la = connector.lookupExactEmail(email, ldap.getActiveDirectoryAttributes());

        // Entries are tried in the connector's order. The first one with a full name, without the
        // disabled flag and that yields a principal wins; otherwise the method returns null.
        for (LdapAttributes attrs : la) {
            String cn = SimpleProperties.loadString(attrs, ldap.getFullNameKey(), null);
            if (cn != null) {
                long ctrlmask = SimpleProperties.loadLong(attrs, "userAccountControl", 0L);
                // skip disabled accounts
                if ((ctrlmask & 2L) == 0) {
                    Principal candidateResult = getPrincipalForAttributes(attrs);
                    if (candidateResult != null) {
                        return candidateResult;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getId(LdapAttributes attrs) {
        return ActiveDirectoryGUID.getGuidString(attrs);
    }
    
    private final LdapAttributes[] lookupImpl(PrincipalType.LookupType type,
                                              String search,
                                              LookupOptions options,
                                              boolean admin) {
        Set<LdapQueryOption> ldapOptions;
        // Failure details are requested for admins, or when the directory is not yet in use.
        if (admin || !directory.isForUse()) {
            ldapOptions = EnumSet.of(LdapQueryOption.INCLUDE_FAILURE_DETAILS);
        } else {
            ldapOptions = EnumSet.noneOf(LdapQueryOption.class);
        }

        // Everything up to and including the first backslash is dropped, and the rest is trimmed.
        // For example, "DOM\name " becomes "name".
        int slash = search.indexOf('\\');
        if (slash == -1) {
            search = search.trim();
        } else {
            search = StringUtil.getTrimmedSubstring(search, slash + 1); // drop "domain\\"
        }

        String filterExpr = getLookupFilterExpression(type, options, StringUtils.isBlank(search));
        List<LdapQueryFilterArgument> filterArgs =
                ImmutableList.<LdapQueryFilterArgument>of(
                        new SimplestLdapQueryFilterArgument("search",
                                                            search));
        // The search text is passed as the named argument "search" rather than joined into the
        // filter string.
        return connector.findAttributes(
                filterExpr,
                filterArgs,
                ldap.getActiveDirectoryAttributes(),
                ldapOptions);
    }

    private final Principal attrsToPrincipal(PrincipalType.LookupType type,
                                             LookupOptions options,
                                             LdapAttributes attrs) {
        // Groups need the group-name attribute and users need the full-name attribute; without it
        // the entry is skipped.
        String cn = SimpleProperties.loadString(attrs, type.isGroup() ? ldap.getGroupNameKey() : ldap.getFullNameKey());
        if (cn == null) {
            return null;
        }

        long ctrlmask = SimpleProperties.loadLong(attrs, "userAccountControl", 0L);
        if ((ctrlmask & 2L) != 0) {
            // refuse disabled accounts
            return null;
        }

        Principal candidate = getPrincipalForAttributes(attrs);
        if (isLookupHit(options, candidate)) {
            return candidate;
        }

        return null;
    }
    
    /**
     * The filter is chosen by lookup kind. EMAIL uses the combined user-or-email filter only when
     * the options allow email lookup, and every other kind uses the user filter.
     */
    private final String getLookupFilterExpression(PrincipalType.LookupType type,
                                                   LookupOptions options,
                                                   boolean emptySearch) {
        String filterExpr;
        switch (type) {
            case GROUP:
                filterExpr = ldap.getLookupGroup();
                break;
                
            case EMAIL:
                if (options.getEmailAddressLookupOkay()) {
                    filterExpr = ldap.getLookupUserOrEmail();
                } else {
                    filterExpr = ldap.getLookupUser();
                }
                break;
                
            default:
                filterExpr = ldap.getLookupUser();
                break;
        }
        
        if (emptySearch) {
            // For a blank search, each "*{0}*" in the expression is rewritten to "{0}*", so the
            // leading wildcard is removed.
            return StringUtil.findReplace(filterExpr, "*{0}*", "{0}*");
        } else {
            return filterExpr;
        }
    }

}
