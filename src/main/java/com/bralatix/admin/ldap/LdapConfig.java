package com.bralatix.admin.ldap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

/**
 * The LDAP settings of a user directory, read once from the "ldap" namespace of the directory's
 * configuration. Filters take the searched text as {0}. One instance is kept per directory and
 * kind (normal LDAP or Active Directory), which differ only in their default attribute names and
 * filters.
 *
 * <p>Properties (all optional except {@code url}):
 * <ul>
 * <li>{@code url}: base URL (ldap://host:port/base-dn); several URLs separated by white space
 *     are tried in turn; {@code root_url}: URL for operations on the whole tree (default: the
 *     base URL without its DN)</li>
 * <li>{@code authentication} (JNDI authentication, e.g. "simple"; none if blank), {@code login},
 *     {@code password}: the bind used for searches</li>
 * <li>{@code users}: the bases (relative to the base URL) searched for principals, separated by
 *     ";" (default: the base itself)</li>
 * <li>{@code login_search}, {@code details_search}, {@code email_search},
 *     {@code certificate_search}, {@code lookup_user}, {@code lookup_group},
 *     {@code lookup_user_or_email}, {@code lookup_exact_email}, {@code lookup_dn}: search filters</li>
 * <li>{@code account_key}, {@code fullname_key}, {@code email_key}, {@code password_key},
 *     {@code groupname_key}, {@code objectclass_key}, {@code x509_key}, {@code members_key},
 *     {@code memberurl_key}, {@code memberof_key}, {@code group_objectclass}: attribute names</li>
 * <li>{@code page_size}, {@code follow_referrals}, {@code group_membership_search} (-1: never
 *     look up the groups of a principal, 0: through the member attribute of groups, 1: through
 *     the memberOf attribute of the principal), {@code search_nested_groups},
 *     {@code reference_user_by_dn}, {@code check_password_using_search},
 *     {@code check_password_as_user}</li>
 * <li>{@code jndi.*}: further JNDI environment properties, passed on as they are</li>
 * </ul>
 */
public final class LdapConfig {

    public static final String NAMESPACE = "ldap";

    private static final String JNDI_NAMESPACE = "jndi.";

    /** Default attribute names and filters of a normal LDAP directory or of Active Directory. */
    private enum Kind {
        NORMAL("uid", "cn", "mail", "userPassword", "cn", "objectClass", "userCertificate;binary", "member",
                "memberURL", "memberOf", "groupOfNames", "person"),
        ACTIVE_DIRECTORY("sAMAccountName", "displayName", "mail", "userPassword", "cn", "objectClass",
                "userCertificate;binary", "member", "memberURL", "memberOf", "group", "user");

        final String accountKey, fullNameKey, emailKey, passwordKey, groupNameKey, objectClassKey, x509Key,
                membersKey, memberUrlKey, memberOfKey, groupObjectClass, userObjectClass;

        Kind(String accountKey, String fullNameKey, String emailKey, String passwordKey, String groupNameKey,
                String objectClassKey, String x509Key, String membersKey, String memberUrlKey, String memberOfKey,
                String groupObjectClass, String userObjectClass) {
            this.accountKey = accountKey;
            this.fullNameKey = fullNameKey;
            this.emailKey = emailKey;
            this.passwordKey = passwordKey;
            this.groupNameKey = groupNameKey;
            this.objectClassKey = objectClassKey;
            this.x509Key = x509Key;
            this.membersKey = membersKey;
            this.memberUrlKey = memberUrlKey;
            this.memberOfKey = memberOfKey;
            this.groupObjectClass = groupObjectClass;
            this.userObjectClass = userObjectClass;
        }
    }

    /** Marks the instances kept per directory, one for each kind. */
    private static final class NormalHolder {
        final LdapConfig config;
        NormalHolder(LdapConfig config) { this.config = config; }
    }

    private static final class ActiveDirectoryHolder {
        final LdapConfig config;
        ActiveDirectoryHolder(LdapConfig config) { this.config = config; }
    }

    private final UserDirectory directory;
    private final Kind kind;
    private final List<String> urls;
    private final String rootUrl;
    private final String authentication;
    private final String login;
    private final String password;
    private final String[] users;
    private final int pageSize;
    private final boolean followReferrals;
    private final int groupMembershipSearch;
    private final boolean searchNestedGroups;
    private volatile boolean referenceUserByDN;
    private final boolean checkPasswordUsingSearch;
    private final boolean checkPasswordAsUser;

    private final String accountKey, fullNameKey, emailKey, passwordKey, groupNameKey, objectClassKey, x509Key,
            membersKey, memberUrlKey, memberOfKey, groupObjectClass;

    private final String loginSearch, detailsSearch, emailSearch, certificateSearch;
    private final String lookupUser, lookupGroup, lookupUserOrEmail, lookupExactEmail, lookupDN;

    private final Map<String, String> advancedJndiProperties;

    /**
     * @return the settings of a normal LDAP directory for the given user directory
     */
    public static final LdapConfig getInstanceNormal(UserDirectory directory) {
        return directory.getOrCreateComponent(NormalHolder.class,
                dir -> new NormalHolder(new LdapConfig(dir, Kind.NORMAL))).config;
    }

    /**
     * @return the settings of an Active Directory for the given user directory
     */
    public static final LdapConfig getInstanceForActiveDirectory(UserDirectory directory) {
        return directory.getOrCreateComponent(ActiveDirectoryHolder.class,
                dir -> new ActiveDirectoryHolder(new LdapConfig(dir, Kind.ACTIVE_DIRECTORY))).config;
    }

    /**
     * @return a runtime exception carrying the given JNDI failure
     */
    public static final RuntimeException wrapNamingException(NamingException e) {
        return new LdapException(e);
    }

    /** An LDAP operation failed. */
    public static final class LdapException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        LdapException(NamingException cause) {
            super(cause.getExplanation() != null ? cause.getExplanation() : cause.toString(), cause);
        }
    }

    private LdapConfig(UserDirectory directory, Kind kind) {
        this(directory, kind, directory.getConfiguration().getNamespace(NAMESPACE));
    }

    /** A copy of the settings that talks to the given URL only. */
    private LdapConfig(LdapConfig from, String url) {
        this.directory = from.directory;
        this.kind = from.kind;
        this.urls = Collections.singletonList(url);
        this.rootUrl = from.rootUrl != null ? from.rootUrl : getRootOf(url);
        this.authentication = from.authentication;
        this.login = from.login;
        this.password = from.password;
        this.users = from.users;
        this.pageSize = from.pageSize;
        this.followReferrals = from.followReferrals;
        this.groupMembershipSearch = from.groupMembershipSearch;
        this.searchNestedGroups = from.searchNestedGroups;
        this.referenceUserByDN = from.referenceUserByDN;
        this.checkPasswordUsingSearch = from.checkPasswordUsingSearch;
        this.checkPasswordAsUser = from.checkPasswordAsUser;
        this.accountKey = from.accountKey;
        this.fullNameKey = from.fullNameKey;
        this.emailKey = from.emailKey;
        this.passwordKey = from.passwordKey;
        this.groupNameKey = from.groupNameKey;
        this.objectClassKey = from.objectClassKey;
        this.x509Key = from.x509Key;
        this.membersKey = from.membersKey;
        this.memberUrlKey = from.memberUrlKey;
        this.memberOfKey = from.memberOfKey;
        this.groupObjectClass = from.groupObjectClass;
        this.loginSearch = from.loginSearch;
        this.detailsSearch = from.detailsSearch;
        this.emailSearch = from.emailSearch;
        this.certificateSearch = from.certificateSearch;
        this.lookupUser = from.lookupUser;
        this.lookupGroup = from.lookupGroup;
        this.lookupUserOrEmail = from.lookupUserOrEmail;
        this.lookupExactEmail = from.lookupExactEmail;
        this.lookupDN = from.lookupDN;
        this.advancedJndiProperties = from.advancedJndiProperties;
    }

    private LdapConfig(UserDirectory directory, Kind kind, GetProperty props) {
        this.directory = directory;
        this.kind = kind;

        final List<String> urlList = new ArrayList<>();
        for (String url : StringUtils.split(StringUtils.defaultString(SimpleProperties.loadString(props, "url", null)))) {
            urlList.add(url);
        }
        this.urls = Collections.unmodifiableList(urlList);
        final String root = SimpleProperties.loadString(props, "root_url", null);
        this.rootUrl = StringUtils.isBlank(root) ? null : root.trim();

        final String auth = SimpleProperties.loadString(props, "authentication", null);
        this.authentication = StringUtils.isBlank(auth) || "none".equalsIgnoreCase(auth.trim()) ? null : auth.trim();
        this.login = SimpleProperties.loadString(props, "login", null);
        this.password = SimpleProperties.loadString(props, "password", null);

        final List<String> bases = new ArrayList<>();
        for (String base : StringUtils.split(StringUtils.defaultString(SimpleProperties.loadString(props, "users", null)), ';')) {
            if (StringUtils.isNotBlank(base)) {
                bases.add(base.trim());
            }
        }
        this.users = bases.isEmpty() ? new String[] { "" } : bases.toArray(new String[bases.size()]);

        this.pageSize = Math.max(1, props.getIntProperty("page_size", 500));
        this.followReferrals = props.getBooleanProperty("follow_referrals", false);
        this.groupMembershipSearch = props.getIntProperty("group_membership_search", kind == Kind.ACTIVE_DIRECTORY ? 1 : 0);
        this.searchNestedGroups = props.getBooleanProperty("search_nested_groups", false);
        this.referenceUserByDN = props.getBooleanProperty("reference_user_by_dn", false);
        this.checkPasswordUsingSearch = props.getBooleanProperty("check_password_using_search", false);
        this.checkPasswordAsUser = props.getBooleanProperty("check_password_as_user", true);

        this.accountKey = load(props, "account_key", kind.accountKey);
        this.fullNameKey = load(props, "fullname_key", kind.fullNameKey);
        this.emailKey = load(props, "email_key", kind.emailKey);
        this.passwordKey = load(props, "password_key", kind.passwordKey);
        this.groupNameKey = load(props, "groupname_key", kind.groupNameKey);
        this.objectClassKey = load(props, "objectclass_key", kind.objectClassKey);
        this.x509Key = load(props, "x509_key", kind.x509Key);
        this.membersKey = load(props, "members_key", kind.membersKey);
        this.memberUrlKey = load(props, "memberurl_key", kind.memberUrlKey);
        this.memberOfKey = load(props, "memberof_key", kind.memberOfKey);
        this.groupObjectClass = load(props, "group_objectclass", kind.groupObjectClass);

        final String userClass = "(" + objectClassKey + "=" + kind.userObjectClass + ")";
        final String groupClass = "(" + objectClassKey + "=" + groupObjectClass + ")";
        this.loginSearch = load(props, "login_search", "(&" + userClass + "(" + accountKey + "={0}))");
        this.detailsSearch = load(props, "details_search", "(" + accountKey + "={0})");
        this.emailSearch = load(props, "email_search", "(&" + userClass + "(" + emailKey + "={0}*))");
        this.certificateSearch = load(props, "certificate_search", loginSearch);
        this.lookupUser = load(props, "lookup_user",
                "(&" + userClass + "(|(" + accountKey + "=*{0}*)(" + fullNameKey + "=*{0}*)))");
        this.lookupGroup = load(props, "lookup_group", "(&" + groupClass + "(" + groupNameKey + "=*{0}*))");
        this.lookupUserOrEmail = load(props, "lookup_user_or_email",
                "(&" + userClass + "(|(" + accountKey + "=*{0}*)(" + fullNameKey + "=*{0}*)(" + emailKey + "=*{0}*)))");
        this.lookupExactEmail = load(props, "lookup_exact_email", "(&" + userClass + "(" + emailKey + "={0}))");
        this.lookupDN = load(props, "lookup_dn", "(distinguishedName={0})");

        final Map<String, String> jndi = new LinkedHashMap<>();
        for (String name : props.getPropertyNames()) {
            if (name.startsWith(JNDI_NAMESPACE) && name.length() > JNDI_NAMESPACE.length()) {
                jndi.put(name.substring(JNDI_NAMESPACE.length()), props.getProperty(name));
            }
        }
        this.advancedJndiProperties = Collections.unmodifiableMap(jndi);

        if (urls.isEmpty()) {
            Debug.auth.println("No LDAP url is set for the user directory ", directory);
        }
    }

    private static String load(GetProperty props, String name, String defaultValue) {
        final String value = SimpleProperties.loadString(props, name, null);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    /** "ldap://host:389/dc=example,dc=com" gives "ldap://host:389/". */
    private static String getRootOf(String url) {
        if (url == null) {
            return null;
        }
        final int scheme = url.indexOf("://");
        final int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    /**
     * Makes the connector to the configured server, or to all of them in turn when several URLs
     * are set.
     */
    LdapConnector createLdapConnector() {
        if (urls.size() <= 1) {
            return new LdapConnector(this, createServer(this));
        }
        final List<LdapServer> servers = new ArrayList<>(urls.size());
        for (String url : urls) {
            servers.add(createServer(new LdapConfig(this, url)));
        }
        return new LdapConnector(this, new MultipleLdapServers(servers));
    }

    private static LdapServer createServer(LdapConfig config) {
        final LdapServer server = new LdapServer();
        server.setLdapConfig(config);
        return server;
    }

    /** True if a server URL is set. */
    public boolean isValid() {
        return !urls.isEmpty();
    }

    public boolean isActiveDirectory() {
        return kind == Kind.ACTIVE_DIRECTORY;
    }

    /** The first configured URL. */
    public String getBaseUrl() {
        if (urls.isEmpty()) {
            throw new ConfigurationException("No LDAP url is set for the user directory " + directory.getName() + ".");
        }
        return urls.get(0);
    }

    public String getRootUrl() {
        return rootUrl != null ? rootUrl : getRootOf(getBaseUrl());
    }

    /** The JNDI authentication of the search bind, or null to bind anonymously. */
    public String getAuthentication() {
        return authentication;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String[] getUsers() {
        return users.clone();
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean getFollowReferrals() {
        return followReferrals;
    }

    public int getGroupMembershipSearch() {
        return groupMembershipSearch;
    }

    public boolean getSearchNestedGroups() {
        return searchNestedGroups;
    }

    public boolean getReferenceUserByDN() {
        return referenceUserByDN;
    }

    /** Set by the authenticators: users are referred to by distinguished name, or by account. */
    public void setReferenceUserByDN(boolean referenceUserByDN) {
        this.referenceUserByDN = referenceUserByDN;
    }

    public boolean getCheckPasswordUsingSearch() {
        return checkPasswordUsingSearch;
    }

    public boolean getCheckPasswordAsUser() {
        return checkPasswordAsUser;
    }

    public Map<String, String> getAdvancedJndiProperties() {
        return advancedJndiProperties;
    }

    public OperationDurationChecker getTooLongDurationChecker() {
        return directory.getExtIdentityQueryDurationChecker();
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getFullNameKey() {
        return fullNameKey;
    }

    public String getEmailKey() {
        return emailKey;
    }

    public String getPasswordKey() {
        return passwordKey;
    }

    public String getGroupNameKey() {
        return groupNameKey;
    }

    public String getObjectClassKey() {
        return objectClassKey;
    }

    public String getX509Key() {
        return x509Key;
    }

    public String getMembersKey() {
        return membersKey;
    }

    public String getMemberUrlKey() {
        return memberUrlKey;
    }

    public String getMemberOfKey() {
        return memberOfKey;
    }

    /** The object class that marks a group. */
    public String getGroupObjectClass() {
        return groupObjectClass;
    }

    public String getLoginSearch() {
        return loginSearch;
    }

    public String getDetailsSearch() {
        return detailsSearch;
    }

    public String getEmailSearch() {
        return emailSearch;
    }

    public String getCertificateSearch() {
        return certificateSearch;
    }

    public String getLookupUser() {
        return lookupUser;
    }

    public String getLookupGroup() {
        return lookupGroup;
    }

    public String getLookupUserOrEmail() {
        return lookupUserOrEmail;
    }

    public String getLookupExactEmail() {
        return lookupExactEmail;
    }

    /** The search filter that finds an entry by its distinguished name ({0}). */
    public String getLookupDN() {
        return lookupDN;
    }

    // ---- attributes fetched for each kind of query ----

    private String[] attributes(String... names) {
        final Set<String> ret = new LinkedHashSet<>();
        for (String name : names) {
            if (name != null) {
                ret.add(name);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    public String[] getAttributesForLookup() {
        return attributes(accountKey, fullNameKey, groupNameKey, emailKey, objectClassKey);
    }

    public String[] getAttributesForUserDetails() {
        return attributes(accountKey, fullNameKey, emailKey, objectClassKey, memberOfKey);
    }

    public String[] getAttributesForGroupMembers() {
        return attributes(accountKey, fullNameKey, groupNameKey, emailKey, objectClassKey, membersKey, memberUrlKey);
    }

    public String[] getAttributesForVerifyCertificate() {
        return attributes(accountKey, x509Key);
    }

    public String[] getAttributesForEmailCompletion() {
        return attributes(accountKey, fullNameKey, emailKey);
    }

    public String[] getAttributesForLdapDN() {
        return attributes(accountKey, fullNameKey, groupNameKey, objectClassKey);
    }

    public String[] getActiveDirectoryAttributes() {
        return attributes(accountKey, fullNameKey, groupNameKey, emailKey, objectClassKey, memberOfKey, membersKey, "objectGUID;binary");
    }

    @Override
    public String toString() {
        return "LdapConfig[" + (isActiveDirectory() ? "AD " : "") + urls + "]";
    }
}
