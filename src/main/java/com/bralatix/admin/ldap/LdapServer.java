/*
 * Wraps JNDI access to an LDAP or Active Directory server for password checks, subtree and
 * dynamic-group searches, ranged attribute reads and single-entry lookups. setLdapConfig builds
 * two connection environments, one for the base URL and one for the root URL, and each query opens
 * a fresh context from a copy of one of them. Queries that span several pages use the
 * paged-results control and loop while the server returns a non-empty cookie. Naming failures are
 * logged, recorded in a shared failure tracker and turned into published exceptions unless
 * FAIL_SILENTLY is set. The lookups call checkPersistentFailure first, so a failure the tracker
 * judges persistent can make them stop before they contact the server.
 */
package com.bralatix.admin.ldap;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.DirectoryServiceUnavailableException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Single connector for calls to the directory.
 */
public class LdapServer implements LdapInterface {

    /**
     * Cap on the number of range requests getAttributeByRange makes for one attribute before it
     * gives up, unless the exact-limit case below lifts the cap.
     */
    public static final int MAX_LOOPS = 10000;//Use this when looping through lists of names

    /**
     * JDK LDAP provider environment key that enables connection pooling for contexts created with
     * it.
     */
    private static final String ENVIRONMENT_PROPERTY_NAME_POOL_ENABLED = "com.sun.jndi.ldap.connect.pool";
    private static final String ENVIRONMENT_PROPERTY_NAME_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    private static final String ENVIRONMENT_PROPERTY_NAME_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
    /**
     * Connect and read timeouts in milliseconds, written into every base environment, giving 30000
     * for each; advanced JNDI properties from the config can override them because they are put
     * later.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;

    /**
     * Unchecked signal, raised by checkPersistentFailure, that carries the recorded LdapFailure so
     * the handlers can publish an exception built from its original cause.
     */
    static final class PersistentLdapFailureException extends ConfigurationException {

        private static final long serialVersionUID = 5211217268246029640L;

        /**
         * Takes the exception message from the failure type and the cause from the exception first
         * recorded for that failure.
         */
        static final PersistentLdapFailureException createInstance(final LdapFailure failure) {
            
            return new PersistentLdapFailureException(failure, failure.getType().getMessage(), failure.getCause());
        }
        
        private PersistentLdapFailureException(final LdapFailure failure, final String message, final Exception cause) {
            
            super(message, cause);
            this.failure = failure;
        }
        
        private LdapFailure failure;
        
        public final LdapFailure getFailure() {
            
            return this.failure;
        }
    }
    
    /**
     * The basic lookup pattern for Active Directory error messages in JNDI
     * exception messages.
     */
    private static final Pattern NAMING_EXCEPTION_MESSAGE_ACCEPT_SECURITY_CONTEXT_ERROR
        = Pattern.compile(Pattern.quote("comment: AcceptSecurityContext error, data ") + "([0-9a-fA-F]+)" + Pattern.quote(","));
    
    /**
     * One recorded failure: the exception that caused it, its classified type, a count of how many
     * times the same type recurred, and later failures of other types that arrived while it was
     * current.
     */
    public static final class LdapFailure {

        private LdapFailure(final Exception e, final LdapFailureType type) {
            
            this.e = e;
            this.type = type;
        }

        private final Exception e;

        public final Exception getCause() {
            
            return this.e;
        }
        
        private final LdapFailureType type;
        
        public final LdapFailureType getType() {
            
            return this.type;
        }
        
        /**
         * Failures of a different type that LdapFailureTracker.set attached while this one was the
         * current failure; guarded by this object's monitor.
         */
        private final List<LdapFailure> suppressed = new ArrayList<>();
        
        /**
         * Starts at 1 for the event that created the failure and is raised only by the tracker
         * when the same type is seen again.
         */
        private int count = 1;
        
        public final synchronized int getEventCount() {
            
            return this.count;
        }
        
        private final synchronized void incrementEventCount() {
            
            ++this.count;
        }
        
        private final synchronized void suppress(final LdapFailure other) {
            
            this.suppressed.add(other);
        }
        
        /**
         * Returns a snapshot copy taken under the lock, so callers can iterate it while other
         * threads keep adding.
         */
        public final synchronized List<LdapFailure> getSuppressed() {
            
            return ImmutableList.copyOf(this.suppressed);
        }
        
        /**
         * A failure counts as persistent once its type reports it so for the current event count;
         * checkPersistentFailure uses this to refuse new queries.
         */
        public final boolean shouldRecycle() {
            
            if (this.type.isPersistentAfter(this.getEventCount()))
                return true;
            else
                return false;
        }
    }
    
    /**
     * Classification of a failure: a numeric code (-1 when none applies), a localized message, and
     * a rule deciding after how many events the failure is treated as persistent.
     */
    public interface LdapFailureType {
        
        int getAssociatedCode();
        
        String getMessage();
        
        /**
         * By default no failure type becomes persistent, whatever the count.
         */
        default boolean isPersistentAfter(final int eventCount) {
            
            return false;
        }
    }
    
    /**
     * Covers all failures not captured as an AD-specific error nor a
     * communications problem.
     */
    static final LdapFailureType OTHER_BIND_FAILURE_TYPE = new LdapFailureType() {
        
        @Override
        public final int getAssociatedCode() {
            
            return -1;
        }
        
        @Override
        public final String getMessage() {
            
            return i18n.core("ldap_failure_type_general_failure_message");
        }
        
        // General bind failures are never treated as persistent.
        @Override
        public final boolean isPersistentAfter(final int eventCount) {
            
            return false;
        }
    };
    
    /**
     * Covers all failures relating to problems reaching the directory service.
     */
    static final LdapFailureType COMMUNICATION_FAILURE_TYPE = new LdapFailureType() {
        
        // Uses the interface default for isPersistentAfter, so communication failures are not
        // treated as persistent either.
        @Override
        public final int getAssociatedCode() {
            
            return -1;
        }
        
        @Override
        public final String getMessage() {
            
            return i18n.core("ldap_failure_type_communication_failure_message");
        }
    };
    
    /**
     * Type built for an AcceptSecurityContext code that is not one of the standard constants, or
     * whose code could not be parsed; it reports the raw exception message as its message.
     */
    static final class OtherActiveDirectoryLdapFailureType implements LdapFailureType {
        
        private final int code;
        
        private final String message;
        
        private final boolean persistent;
        
        OtherActiveDirectoryLdapFailureType(final int code, final String message, final boolean persistent) {

            this.code = code;
            this.message = message;
            this.persistent = persistent;
        }
        
        @Override
        public final int getAssociatedCode() {
            
            return this.code;
        }
        
        @Override
        public final String getMessage() {
            
            return this.message;
        }
    }
    
    /**
     * Known AcceptSecurityContext codes, as parsed from hexadecimal in the exception message,
     * keyed to named constants.
     */
    enum StandardActiveDirectoryLdapFailureType implements LdapFailureType {
        USER_NOT_FOUND(0x525),
        INVALID_CREDENTIALS(0x52e),
        LOGON_TIME_RESTRICTION_VIOLATION(0x530),
        INVALID_WORKSTATION(0x531),
        PASSWORD_EXPIRED(0x532),
        ACCOUNT_DISABLED(0x533),
        ACCOUNT_EXPIRED(0x701),
        PASSWORD_RESET_REQUIRED(0x773),
        ACCOUNT_LOCKED(0x775);

        public final int code;
        
        StandardActiveDirectoryLdapFailureType(final int code) {
            
            this.code = code;
        }

        /**
         * Maps a parsed code back to its constant, or null for any other value, which
         * getFailureType then wraps in an OtherActiveDirectoryLdapFailureType.
         */
        public static final StandardActiveDirectoryLdapFailureType fromCode(final int code) {
            
            switch (code) {
            case 0x525:
                return USER_NOT_FOUND;
            case 0x52e:
                return INVALID_CREDENTIALS;
            case 0x530:
                return LOGON_TIME_RESTRICTION_VIOLATION;
            case 0x531:
                return INVALID_WORKSTATION;
            case 0x532:
                return PASSWORD_EXPIRED;
            case 0x533:
                return ACCOUNT_DISABLED;
            case 0x701:
                return ACCOUNT_EXPIRED;
            case 0x773:
                return PASSWORD_RESET_REQUIRED;
            case 0x775:
                return ACCOUNT_LOCKED;
            default:
                return null;
            }
        }
        
        @Override
        public final int getAssociatedCode() {
            
            return this.code;
        }
        
        @Override
        public final String getMessage() {
            
            final String name = this.name();
            
            // Looks up a message key built from the lower-cased constant name, passing the name
            // itself as the second argument, and appends the decimal code; INVALID_CREDENTIALS
            // uses key active_directory_ldap_failure_type_message_invalid_credentials and ends
            // with " (1326)" because 0x52e is 1326.
            return i18n.core("active_directory_ldap_failure_type_message_" + name.toLowerCase(), name) + " (" + this.code + ")";
        }
    }
    
    /**
     * Classifies a naming exception by scanning its message for the AcceptSecurityContext pattern;
     * a null message or no match gives the general bind-failure type.
     */
    static final LdapFailureType getFailureType(final NamingException e) {
        
        final String message = e.getMessage();
        
        if (message == null)
            return OTHER_BIND_FAILURE_TYPE;
        
        final Matcher m = NAMING_EXCEPTION_MESSAGE_ACCEPT_SECURITY_CONTEXT_ERROR.matcher(message);
        
        // find, not matches, so the error text may sit anywhere inside a longer message; the hex
        // digits must be followed by a comma to match.
        if (m.find()) {
            
            final String s = m.group(1);
            
            final int code;
            
            try {
             
                // Radix 16, so "52e" parses to 1326; a run of hex digits too large for an int,
                // such as nine digits, throws NumberFormatException and yields a type with code
                // -1.
                code = Integer.parseInt(s, 16);
            }
            catch (final NumberFormatException x) {
                
                return new OtherActiveDirectoryLdapFailureType(-1, e.getMessage(), false);
            }
            
            // An unknown but parsable code becomes a new OtherActiveDirectoryLdapFailureType with
            // the persistent flag set.
            final StandardActiveDirectoryLdapFailureType standard = StandardActiveDirectoryLdapFailureType.fromCode(code);
            
            if (standard == null)
                return new OtherActiveDirectoryLdapFailureType(code, e.getMessage(), true);
            else
                return standard;
        }
        else
            return OTHER_BIND_FAILURE_TYPE;
    }
    
    /**
     * Holds the single current failure for this connector and folds later failures into it; every
     * access goes through synchronized methods.
     */
    static final class LdapFailureTracker {
     
        private LdapFailure current;
        
        public final synchronized LdapFailure get() {
            
            return this.current;
        }
        
        final LdapFailure onActiveDirectoryLdapFailure(final NamingException e) {
            
            return this.set(e, getFailureType(e));
        }
        
        final LdapFailure onOtherBindFailure(final NamingException e) {
         
            return this.set(e, OTHER_BIND_FAILURE_TYPE);
        }
        
        final LdapFailure onCommunicationFailure(final IOException e) {
            
            return this.set(e, COMMUNICATION_FAILURE_TYPE);
        }
        
        public final synchronized void clear() {
            
            if (this.current != null)
                this.current = null;
        }
        
        /**
         * Creates the new failure record, then: with no current failure it becomes current; with
         * the same type (by equals) only the current count rises; otherwise it is attached to the
         * current failure as suppressed. OtherActiveDirectoryLdapFailureType does not override
         * equals here, so each new instance of it compares unequal and lands in the suppressed
         * list.
         */
        private final synchronized LdapFailure set(final Exception e, final LdapFailureType type) {
            
            final LdapFailure newFailure = new LdapFailure(e, type);
            
            if (this.current == null)
                this.current = newFailure;
            else if (this.current.type.equals(type))
                this.current.incrementEventCount();
            else
                this.current.suppress(newFailure);
            
            // The fresh record is returned, not the current one, so callers publish an exception
            // from this event's cause even when it was merged into an earlier failure.
            return newFailure;
        }
    }
    
    /**
     * Delegates encoding and ID to a PagedResultsControl but can force isCritical to false, so a
     * server that does not support paging can still answer the first request instead of rejecting
     * it.
     */
    private static final class NoncriticalPagedResultsControl implements Control {
        
        private static final long serialVersionUID = 8743965830130462502L;
        
        private final PagedResultsControl wrap;
        private final boolean inheritCritical;
        
        /**
         * First-page request: no cookie, and criticality is always reported as false.
         */
        public NoncriticalPagedResultsControl(final int size) throws IOException {
            this(new PagedResultsControl(size, false), false);
        }
        
        /**
         * Follow-up page request carrying the server's cookie; criticality comes from the wrapped
         * control, which callers create as critical.
         */
        public NoncriticalPagedResultsControl(final int size, final byte[] cookie, final boolean critical) throws IOException {
            this(new PagedResultsControl(size, cookie, critical), true);
        }
        
        private NoncriticalPagedResultsControl(final PagedResultsControl wrap, final boolean inheritCritical) {
            this.wrap = wrap;
            this.inheritCritical = inheritCritical;
        }
        
        @Override
        public final byte[] getEncodedValue() {
            return this.wrap.getEncodedValue();
        }

        @Override
        public final String getID() {
            return this.wrap.getID();
        }

        @Override
        public final boolean isCritical() {
            if (this.inheritCritical)
                return this.wrap.isCritical();
            else
                return false;
        }
    }
    
    /**
     * Renders filter arguments for log messages; null and empty lists give the same placeholder.
     */
    public static final String filterArgsToString(final List<? extends LdapQueryFilterArgument> filterArgs) {
     
        if (CollectionsUtil.isNullOrEmpty(filterArgs))
            return "[no attributes / arguments]";
        
        return "{" + StringUtil.join(filterArgs, ", ") + "}";
    }
    
    /**
     * Folds the filter expression and its arguments into one debug string, then delegates to the
     * general overload.
     */
    static final void handlePersistentLdapFailureException(final String methodName, final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                    Set<LdapQueryOption> options, final PersistentLdapFailureException e)
    {
        handlePersistentLdapFailureException(methodName, filterExpr + " w/args " + filterArgsToString(filterArgs), options, e);
    }
    
    /**
     * Handles a persistent failure raised by checkPersistentFailure: with FAIL_SILENTLY it logs a
     * warning and returns so the caller keeps its empty or partial result; otherwise it logs an
     * error and throws.
     */
    static final void handlePersistentLdapFailureException(final String methodName, final String queryDebugInfo, Set<LdapQueryOption> options,
                    final PersistentLdapFailureException e)
    {
        if (options == null)
            options = EnumSet.noneOf(LdapQueryOption.class);
        
        final LdapFailure error = e.getFailure();
        
        if (options.contains(LdapQueryOption.FAIL_SILENTLY)) {
            
            Debug.logWarning(Debug.extidentity, e, "Skipped " + methodName + " due to persistent LDAP failure " + error + " (" + queryDebugInfo + ")");
            
            return;
        }
        else {
         
            Debug.logError(e, methodName + " failed due to persistent LDAP failure " + error + " (" + queryDebugInfo + ")");
        }

        // Security exceptions are always published as bad credentials here, since the flag passed
        // is false.
        throw LdapServer.createPublishedException(options, error, false); // Throws an exception.
    }
    
    /**
     * Null-safe close that logs and swallows NamingException, so it can run in finally blocks
     * without hiding the original exception.
     */
    protected static final void closeLdapContext(final Context ldap) {
        
        if (ldap != null)
            try {
                ldap.close();
            }
            catch (final NamingException e) {
                Debug.logInfo(Debug.extidentity, e, "Failed to close LDAP context");   
            }
    }
    
    /**
     * Same close-and-log pattern for search result enumerations.
     */
    protected static final void closeNamingEnumeration(final NamingEnumeration<?> ldap) {
        
        if (ldap != null)
            try {
                ldap.close();
            }
            catch (final NamingException e) {
                Debug.logInfo(Debug.extidentity, e, "Failed to close LDAP naming enumeration");   
            }
    }

    /**
     * Returns the cookie of the first paged-results response control, or null if the server sent
     * none; an empty cookie marks the last page and ends the callers' page loops.
     */
    protected static final byte[] getPagedResultsCookie(final Control[] controls) throws NamingException {
        
        if (!ArrayUtils.isEmpty(controls))
            for (final Control control : controls)
                if (control instanceof PagedResultsResponseControl) {
                    final PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                    return prrc.getCookie();
                }
        
        return null;
    }

    /**
     * ONLY FOR DEBUGGING.  Will catch errors within.
     */
    protected final static void logAttributes(final LdapAttributes[] results) {
        
        // Does nothing unless the extidentity debug channel is enabled.
        if (!Debug.extidentity.enabled())
            return;
        
        try {
            for (int i = 0; i < results.length; ++i)
                Debug.extidentity.println(i, ": ", results[i].getDistinguishedName());
        }
        catch (RuntimeException e) {
            // A RuntimeException while logging, such as a null element in the array, is logged as
            // a warning rather than breaking the caller.
            Debug.logWarning(Debug.extidentity, e, "Unexpected error logging results");
        }
    }
    
    /**
     * Starts every environment with the JDK LDAP context factory, pooling on, and the default
     * connect and read timeouts.
     */
    protected static final Hashtable<String, String> createHashTableForBaseEnvironment() {
        
        final Hashtable<String, String> baseEnvWithDefaults = new Hashtable<>();
        
        baseEnvWithDefaults.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        
        baseEnvWithDefaults.put(ENVIRONMENT_PROPERTY_NAME_POOL_ENABLED,
                                Boolean.TRUE.toString());
        baseEnvWithDefaults.put(ENVIRONMENT_PROPERTY_NAME_CONNECT_TIMEOUT,
                                Integer.toString(DEFAULT_CONNECT_TIMEOUT));
        baseEnvWithDefaults.put(ENVIRONMENT_PROPERTY_NAME_READ_TIMEOUT,
                                Integer.toString(DEFAULT_READ_TIMEOUT));
        
        return baseEnvWithDefaults;
    }

    /**
     * Extracts the raw values in list order so they fill the {0}, {1}… placeholders of the filter;
     * the provider escapes them, which keeps values out of the filter syntax. A null list stays
     * null.
     */
    protected static final Object[] getFilterArgs(final List<? extends LdapQueryFilterArgument> filterArgs) {
        
        if (filterArgs == null)
            return null;
        else
            return filterArgs.stream().map(LdapQueryFilterArgument::getValue).toArray(Object[]::new);
    }
    
    /**
     * With INCLUDE_FAILURE_DETAILS the exception's toString is appended in parentheses; otherwise
     * only the localized message is used.
     */
    private static final String getMessage(Set<LdapQueryOption> options, final Exception e, final String message) {
        
        if (options != null && options.contains(LdapQueryOption.INCLUDE_FAILURE_DETAILS))
            return message + " (" + e + ")";
        else
            return message;
    }
    
    /**
     * Chooses the published exception from the class of the recorded cause and throws it itself;
     * the RuntimeException return type only lets callers write throw before the call so the
     * compiler sees that control ends there.
     */
    private static final RuntimeException createPublishedException(Set<LdapQueryOption> options, final LdapFailure error, final boolean securityExceptionIsConfigurationProblem) {

        final Exception e = error.getCause();
        
        if (e instanceof NamingSecurityException) {
            
            // The flag separates a rejected service-account bind, which points at the configured
            // credentials and is a configuration problem, from a rejected end-user bind, which is
            // reported only as bad credentials without the cause.
            if (securityExceptionIsConfigurationProblem)
                throw new ConfigurationException(getMessage(options, e, i18n.core("ldap_failure_type_authentication_failure_message")), e);
            else
                throw new MessageException(i18n.core("security_message_bad_credentials"));
        }

        // Connection-level naming exceptions, including the JNDI ConfigurationException, are
        // reported as the directory being unavailable.
        if (e instanceof CommunicationException
                || e instanceof ServiceUnavailableException
                || e instanceof javax.naming.ConfigurationException)
            throw new DirectoryServiceUnavailableException(getMessage(options, e, i18n.core("ldap_failure_type_communication_failure_message")), e);

        // Any other naming exception becomes a configuration exception with the general failure
        // message.
        if (e instanceof NamingException)
            throw new ConfigurationException(getMessage(options, e, i18n.core("ldap_failure_type_general_failure_message")), e);

        // Non-naming causes, such as the IOException recorded by handleCommunicationException, end
        // up here.
        throw new MessageException(getMessage(options, e, i18n.core("ldap_failure_type_other_failure_message")), e);
    }
    
    /**
     * One tracker per connector, shared by every query on it, so a failure in one method can block
     * later calls to others through checkPersistentFailure.
     */
    private final LdapFailureTracker failures = new LdapFailureTracker();
    
    /**
     * Hashtable for binding context.
     */
    private volatile Hashtable<String, String> baseEnv;

    /**
     * Hashtable for root context.
     */
    private volatile Hashtable<String, String> rootEnv;

    /**
     * LDAP settings in use.
     */
    private volatile LdapConfig ldapConfig;

    /**
     * Set the ldapConfig to be used in subsequent calls to this connector.
     */
    @Override
    public void setLdapConfig(final LdapConfig ldapConfig) {

        // The config must be set before the first query: every method reads baseEnv and rootEnv,
        // which only createEnvironment builds.
        this.ldapConfig = ldapConfig;

        // whenever config changes, recreate params
        createEnvironment();
    }

    /**
     * Check the given password for the given user by looking the user up and
     * searching on the password attribute with the configured bind.
     */
    @Override
    public void checkPasswordAsAdmin(final String user, final String password)
    {
        // Rejects missing credentials before any connection is opened.
        if (user == null || password == null) {
            throw new MessageException("Incomplete credentials.");
        }

        boolean ret = false;
        long starttime = Debug.auth.timedStart("LdapConnector.checkPasswordAsAdmin (" + user + ")...");
        NamingEnumeration<SearchResult> results1 = null;
        NamingEnumeration<?> results2 = null;

        DirContext dirContext = null;

        try {
            // Binds with the configured service credentials from the base environment, not with
            // the user's.
            dirContext = new InitialDirContext(baseEnv);

            final SearchControls ctrls = new SearchControls();
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // the user id is passed as a filter argument so it gets escaped
            results1 = dirContext.search("", ldapConfig.getLoginSearch(), new String[] { user }, ctrls);

            // Only the first match of the login search is used; if it finds nobody, ret stays
            // false and bad credentials are reported.
            if (results1.hasMore()) {
                // set up the search to grab just what we need
                final SearchResult result = results1.next();
                // getName is relative to the search root, which is the base URL of this context,
                // so it can serve directly as the base of the second search.
                final String name = result.getName();

                final SearchControls ctrls2 = new SearchControls();
                ctrls2.setSearchScope(SearchControls.OBJECT_SCOPE);
                // An empty attribute list returns entries without attributes; only whether a match
                // exists matters.
                ctrls2.setReturningAttributes(new String[0]);

                final String searchExpr2 = "(" + ldapConfig.getPasswordKey() + "={0})";
                // Object-scope search on the user's own entry that asks the server to compare the
                // stored password attribute with the supplied UTF-8 bytes; any result means the
                // password matched.
                results2 = dirContext.search(name, searchExpr2, new Object[] { password.getBytes(StandardCharsets.UTF_8) }, ctrls2);
                ret = results2.hasMore();
            }

            Debug.auth.timedEnd(starttime, ret ? "success." : "failed.");

            if (!ret) {
                throw new MessageException(i18n.core("security_message_bad_credentials"));
            }

        }
        catch (final NamingException e) {
            // Passing true makes a security exception here a configuration problem, because the
            // bind that failed used the service account.
            handleNamingException("checkPasswordAsAdmin", "", EnumSet.noneOf(LdapQueryOption.class), e, true);
        }
        catch (final PersistentLdapFailureException e) {

            handlePersistentLdapFailureException("checkPasswordAsAdmin", "", EnumSet.noneOf(LdapQueryOption.class), e);
        }
        finally {
            // The enumerations and context are closed here on every path, including when an
            // exception is thrown.
            Debug.auth.timedEnd(starttime, ret ? "success." : "failed.");
            closeNamingEnumeration(results1);
            closeNamingEnumeration(results2);
            closeLdapContext(dirContext);
        }
    }

    /**
     * Check the given password for the given user by binding as that user
     * and searching with the resulting context.
     *
     * A failed bind is thrown as a MessageException.
     */
    @Override
    public void checkPasswordAsUser(final String user, final String password)
    {
        // Rejects missing credentials before any connection is opened.
        if (user == null || password == null) {
            throw new MessageException("Incomplete credentials.");
        }

        boolean ret = false;
        long starttime = Debug.auth.timedStart("LdapConnector.CheckPasswordAsUser (" + user + ")...");
        DirContext dirContext = null;
        DirContext myDirContext = null;

        NamingEnumeration<SearchResult> nenum = null;
        NamingEnumeration<SearchResult> nenum2 = null;

        try {
            // The lookup of the user's entry still runs with the service credentials.
            dirContext = new InitialDirContext(baseEnv);

            final SearchControls ctrls = new SearchControls();
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // the user id is passed as a filter argument so it gets escaped
            final String loginSearch = ldapConfig.getLoginSearch();
            nenum = dirContext.search("", loginSearch, new String[] { user }, ctrls);
            if (!nenum.hasMore()) {
                Debug.auth.println("search failed using ", loginSearch);
                throw new MessageException(i18n.core("security_message_bad_credentials"));
            }

            // set up the search to grab just what we need
            final SearchResult result = nenum.next();

            // The full DN, not the relative name, because it becomes the bind principal below.
            final String name = result.getNameInNamespace();
            Debug.auth.println("(", name, ")...");

            // Copy of the base environment, so the user's principal and password never enter the
            // shared table.
            @SuppressWarnings("unchecked")
            final Hashtable<String, String> tempenv = (Hashtable<String, String>) baseEnv.clone();
            tempenv.put(Context.SECURITY_PRINCIPAL, name);
            tempenv.put(Context.SECURITY_CREDENTIALS, password);

            // Creating this context binds as the user; a wrong password fails here with a naming
            // exception, handled below as bad credentials.
            myDirContext = new InitialDirContext(tempenv);

            final SearchControls ctrls2 = new SearchControls();
            ctrls2.setSearchScope(SearchControls.OBJECT_SCOPE);
            ctrls2.setReturningAttributes(new String[0]);

            // Two ways to confirm the bind: search the entry on its account attribute with the
            // user id, or compare the password attribute as checkPasswordAsAdmin does.
            if (ldapConfig.getCheckPasswordUsingSearch()) {
                // An LDAP simple bind with an empty password can be treated by the server as an
                // unauthenticated bind that succeeds, so an empty password is refused before the
                // search would report success.
                if (password.isEmpty()) {
                    Debug.auth.println("checking ", ldapConfig.getAccountKey(), ", but not supported with an empty password. ");
                    throw new MessageException(i18n.core("security_message_bad_credentials"));
                }

                Debug.auth.println("checking ", ldapConfig.getAccountKey(), "...");
                String searchExpr2 = "(" + ldapConfig.getAccountKey() + "={0})";
                nenum2 = myDirContext.search(result.getName(), searchExpr2, new String[] { user }, ctrls2);
            }
            else {
                final String passwordKey = ldapConfig.getPasswordKey();
                Debug.auth.println("checking ", passwordKey, "...");
                String searchExpr2 = "(" + passwordKey + "={0})";
                nenum2 = myDirContext.search(result.getName(), searchExpr2, new Object[] { password.getBytes(StandardCharsets.UTF_8) }, ctrls2);
            }

            // Reaching here means the bind succeeded; the search must still return the entry,
            // since a bind alone is not taken as proof.
            ret = (nenum2 != null && nenum2.hasMore());
            if (!ret) {
                throw new MessageException(i18n.core("security_message_bad_credentials"));
            }
        }
        catch (final NamingException e) {
            // false means a rejected bind is published as bad credentials, not as a configuration
            // problem.
            handleNamingException("checkPasswordAsUser", "", EnumSet.noneOf(LdapQueryOption.class), e, false); // Throws an exception.
        }
        catch (final PersistentLdapFailureException e) {
            
            handlePersistentLdapFailureException("checkPasswordAsUser", "", EnumSet.noneOf(LdapQueryOption.class), e);
        }
        finally {
            
            Debug.auth.timedEnd(starttime, ret ? "success." : "failed.");

            closeLdapContext(dirContext);
            closeLdapContext(myDirContext);
            closeNamingEnumeration(nenum);
            closeNamingEnumeration(nenum2);
        }
    }

    /**
     * Retrieve the LDAP attributes for a dynamic or virtual group, as
     * defined by a string of the form:  ldap://baseDN??scope?filter
     */
    @Override
    public LdapAttributes[] getDynamicGroupMembers(final LdapMemberURL url, final String[] attributes, final Set<LdapQueryOption> options) {
        
        // Can't search if nothing to search with
        if (!url.isValid())
            return new LdapAttributes[0];

        // Collects results across all pages; on an IOException or a silent failure the entries
        // gathered so far are still returned.
        final ArrayList<LdapAttributes> ret = new ArrayList<>();
        LdapContext ldap = null;

        try {
            // Bail out early if we're in a state we know we can't recover from.
            checkPersistentFailure("getDynamicGroupMembers", url.getSearchFilter(), ImmutableList.of(), options);

            final SearchControls controls = new SearchControls();
            controls.setSearchScope(url.getSearchScope());
            // Searches under the root URL, since a member URL names its own search base.
            ldap = new InitialLdapContext(rootEnv, null);

            // request paged results
            final Control[] ctls = new Control[] {
                new NoncriticalPagedResultsControl(ldapConfig.getPageSize())
            };
            // Request controls set on the context apply to each later search on it until they are
            // replaced.
            ldap.setRequestControls(ctls);

            final String searchBase = url.getSearchBase();
            byte[] cookie = null;
            // One search per page: each pass reuses the same filter and the cookie installed at
            // the end of the previous pass, stopping at a null or empty cookie.
            do {
                final NamingEnumeration<?> searchResults = ldap.search(searchBase, url.getSearchFilter(), attributes, controls);

                while (searchResults.hasMore()) {
                    final SearchResult result = (SearchResult) searchResults.next();
                    String fqname = result.getName();

                    // Result names are relative to the search base, so the base is appended to
                    // build a full DN, e.g. "cn=a" under "ou=x,dc=y" gives "cn=a,ou=x,dc=y".
                    if (StringUtils.isNotBlank(searchBase)) {
                        fqname = fqname + "," + searchBase;
                    }

                    ret.add(new LdapAttributes(fqname, result, attributes));
                }

                // Examine the paged results control response.
                cookie = getPagedResultsCookie(ldap.getResponseControls());
                if (cookie != null) {
                    // The follow-up control must carry the cookie so the server continues where
                    // the previous page ended.
                    ldap.setRequestControls(new Control[] { new NoncriticalPagedResultsControl(ldapConfig.getPageSize(), cookie, true) });
                }

                closeNamingEnumeration(searchResults);

            }
            while (ArrayUtils.isNotEmpty(cookie));

        }
        catch (final NamingException xcp) {
            // This overload takes filter and arguments; an empty list is logged as "[no attributes
            // / arguments]".
            handleNamingException("getDynamicGroupMembers", url.getSearchFilter(), ImmutableList.of(), options, xcp, false);            
        }
        catch (final IOException xcp) {
            // Thrown by the paged-results control constructors; it is only logged, and the entries
            // gathered so far are returned.
            Debug.logWarning(Debug.extidentity, xcp, "Communication problem?");
        }
        finally {
            closeLdapContext(ldap);
        }

        return ret.toArray(new LdapAttributes[ret.size()]);
    }

    protected final void handleNamingException(final String methodName, final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                                               final Set<LdapQueryOption> options, final NamingException e,
                                               final boolean securityExceptionIsConfigurationProblem)
    {
        // Folds the filter expression and its arguments into one debug string, then delegates.
        handleNamingException(methodName, filterExpr + " w/args " + filterArgsToString(filterArgs), options, e, securityExceptionIsConfigurationProblem);
    }
    
    /**
     * Logs the failure, records it in the tracker, and then either returns (FAIL_SILENTLY) or
     * throws the published exception; the failure is recorded in both cases.
     */
    protected final void handleNamingException(final String methodName, final String queryDebugInfo, Set<LdapQueryOption> options,
                                               final NamingException e, final boolean securityExceptionIsConfigurationProblem)
    {
        // A null option set is treated as empty, so FAIL_SILENTLY and INCLUDE_FAILURE_DETAILS are
        // both off.
        if (options == null)
            options = EnumSet.noneOf(LdapQueryOption.class);
        
        if (options.contains(LdapQueryOption.FAIL_SILENTLY))
            Debug.logWarning(Debug.extidentity, e, "unexpected failure in " + methodName + " (" + queryDebugInfo + ")");
        else
            Debug.logError(e, "unexpected failure in " + methodName + " (" + queryDebugInfo + ")");

        final LdapFailure error;
        
        // Only Active Directory configs get their error codes parsed from the message; other
        // directories always record the general bind-failure type.
        if (this.ldapConfig.isActiveDirectory())
            error = this.failures.onActiveDirectoryLdapFailure(e);
        else
            error = this.failures.onOtherBindFailure(e);

        if (options.contains(LdapQueryOption.FAIL_SILENTLY))
            return;

        // The published exception is built from the record of this event, whose cause is e.
        throw createPublishedException(options, error, securityExceptionIsConfigurationProblem);
    }

    /**
     * Records an IOException as a communication failure and always throws; FAIL_SILENTLY is not
     * consulted here.
     */
    protected final void handleCommunicationException(final String methodName, Set<LdapQueryOption> options, final IOException e) {
        
        Debug.logError(e, "Failed to reach LDAP service to perform " + methodName + " query");
        
        final LdapFailure failure = this.failures.onCommunicationFailure(e);
        
        throw createPublishedException(options, failure, false); // Throws an exception.
    }
    
    protected final void checkPersistentFailure(final String methodName, final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                                                final Set<LdapQueryOption> options)
    {
        // Folds the filter expression and its arguments into one debug string, then delegates.
        checkPersistentFailure(methodName, filterExpr + " w/args " + filterArgsToString(filterArgs), options);
    }

    /**
     * Throws PersistentLdapFailureException when the current failure reports itself as persistent;
     * otherwise returns and the query proceeds. The debug info and options are not used here; the
     * handlers use them.
     */
    protected final void checkPersistentFailure(final String methodName, final String queryDebugInfo, final Set<LdapQueryOption> options) {
        
        final LdapFailure current = this.failures.get();
        
        if (current != null && current.shouldRecycle())
            throw PersistentLdapFailureException.createInstance(current);
    }

    /**
     * Locate LDAP attributes based on search expression, and return them as an
     * array of attributes objects.
     *
     * If certain errors are encountered during processing, a truncated list of
     * results is returned.
     */
    @Override
    public LdapAttributes[] findAttributes(final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs, final String[] attributes,
                                           final Set<LdapQueryOption> options, int maxResults)
    {
        // A negative limit means no limit.
        if (maxResults < 0)
            maxResults = Integer.MAX_VALUE;

        final ArrayList<LdapAttributes> ret = new ArrayList<>();
        LdapContext ldap = null;

        try {
            // Bail out early if we're in a state we know we can't recover from.
            checkPersistentFailure("findAttributes", filterExpr, filterArgs, options);

            final SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attributes);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // JNDI treats a count limit of 0 as no limit, and ret.size() can never equal 0 after
            // an add, so 0 also collects everything.
            controls.setCountLimit(maxResults);

            // Copy of the base environment, so the referral override below does not leak into
            // other queries.
            @SuppressWarnings("unchecked")
            final Hashtable<String, String> testEnv = (Hashtable<String, String>) baseEnv.clone();
            
            if (!ldapConfig.getFollowReferrals()) {
                // have referrals raise a ReferralException so they can be handled below
                testEnv.put(Context.REFERRAL, "throw");
            }

            // A single context on the base URL is shared by every configured user base; paging
            // controls are reset on it per base.
            ldap = new InitialLdapContext(testEnv, null);

            // search each configured user base

            final String[] ldapUsers = ldapConfig.getUsers();
            final String filterForOptions = filterExpr;
            
            // Each configured user base is searched in turn with the same filter, and results from
            // all bases go into one list.
            l1: for (final String ldapUser: ldapUsers) {

                // Every base starts again with a cookieless first-page control, so paging state
                // from the previous base is dropped.
                Control[] ctls = new Control[] {
                    new NoncriticalPagedResultsControl(ldapConfig.getPageSize())
                };

                ldap.setRequestControls(ctls);

                byte[] cookie = null;
                do {
                    // curLdap starts as the base context and is switched to a referral context
                    // when a referral is followed.
                    LdapContext curLdap = ldap;
                    boolean hasMoreReferrals = true;
                    try {
                    
                    // Repeats the search on curLdap until it finishes or no reachable referral
                    // remains; continue l2 restarts it on the new context.
                    l2: while (hasMoreReferrals) {

                        NamingEnumeration<SearchResult> e = null;
                        try {
                            // The filter arguments fill the placeholders in filterExpr, escaped by
                            // the provider.
                            e = curLdap.search(ldapUser, filterForOptions, getFilterArgs(filterArgs), controls);

                            while (e.hasMore()) {
                                final SearchResult result = e.next();

                                // The full DN is stored, unlike in getDynamicGroupMembers, because
                                // results may come from several bases or referral servers.
                                ret.add(new LdapAttributes(result.getNameInNamespace(), result, attributes));

                                // stop searching altogether once enough results are collected
                                if (ret.size() == maxResults) {
                                    break l1;
                                }
                            }
                            
                            // The enumeration finished without a referral, so this page is done.
                            hasMoreReferrals = false;
                        }
                        catch (final ReferralException ref) {
                            // Retry against the referral target; skip referrals that can't be reached.
                            while (hasMoreReferrals) {
                                final Object info = ref.getReferralInfo();  // ldap:// URL for referral
                                try {
                                    // Creating the referral context can fail when the referred
                                    // server cannot be reached; that case is handled in the catch
                                    // below.
                                    final LdapContext refLdap = (LdapContext)ref.getReferralContext();
                                    // A previous referral context is closed before it is replaced;
                                    // the base context stays open for the next pages and bases.
                                    if (curLdap != ldap)
                                        closeLdapContext(curLdap);
                                    curLdap = refLdap;
                                    Debug.extidentity.println("Referral to ", (info != null? info : "unknown"), " [OK]");
                                    // Rerun the search against the referral target; the finally
                                    // below closes the old enumeration first.
                                    continue l2;
                                }
                                catch (final NamingException xcp) {
                                    // skipReferral moves to the next referral in the exception and
                                    // returns false when none remains, which ends both loops.
                                    hasMoreReferrals = ref.skipReferral();
                                    Debug.logInfo(Debug.extidentity, xcp, "Referral to " + info + " [SKIPPED] - " + e);
                                }
                            }
                        }
                        finally {
                            closeNamingEnumeration(e);
                        }
                    }
                    }
                    finally {
                        // Closes any referral context left in use once this page's search is over.
                        if (curLdap != ldap)
                            closeLdapContext(curLdap);
                    }

                    // Examine the paged results control response.
                    cookie = getPagedResultsCookie(ldap.getResponseControls());
                    // The cookie is read from the base context's response controls, even when the
                    // page's results came from a referral context.
                    if (cookie != null) {
                        ctls = new Control[] { new NoncriticalPagedResultsControl(ldapConfig.getPageSize(), cookie, true) };

                        ldap.setRequestControls(ctls);
                    }
                } while (ArrayUtils.isNotEmpty(cookie));
            }
        }
        catch (final NamingException e) {
            // With FAIL_SILENTLY the partial results gathered so far are returned; otherwise
            // handleNamingException throws.
            handleNamingException("findAttributes", filterExpr, filterArgs, options, e, false);
        }
        catch (final IOException e) {
            
            // Raised by the paged-results control constructors when encoding fails.
            handleCommunicationException("findAttributes", options, e); // Throws an exception.
        }
        finally {
            closeLdapContext(ldap);
        }

        return ret.toArray(new LdapAttributes[ret.size()]);
    }

    /**
     * Simple wrapper for findAttributes which returns only a single result.
     * NOTE:  This logs info about results, but finding none is not a failure.
     */
    @Override
    public LdapAttributes findAttributesSingle(final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs, final String[] attributes, final String id, final Set<LdapQueryOption> options) {
     
        // Two results are requested, not one, so an ambiguous filter can be told apart from a
        // unique match.
        final LdapAttributes[] results = findAttributes(filterExpr, filterArgs, attributes, options, 2);
        
        // Returns the entry only when exactly one matched; zero or several matches both give null
        // after a warning.
        switch (results.length) {
        case 0:
            Debug.logWarning(Debug.extidentity, null, "findAttributesSingle: no results (" + filterExpr + " w/args " + filterArgsToString(filterArgs) + ")");
            return null;
        case 1:
            return results[0];
        default:
            Debug.logWarning(Debug.extidentity, null, "findAttributesSingle: " + results.length + " results (" + filterExpr + " w/args " + filterArgsToString(filterArgs) + ")");
            logAttributes(results);
            return null;
        }
    }

    /**
     * Fetch the values of an attribute for the specified DN.
     */
    @Override
    public void getAttributeByRange(final String distinguishedName, final String attribute, final Set<LdapQueryOption> options, final Collection<Object> results) {
        
        // A null DN returns without touching results or the connection.
        if (distinguishedName == null)
            return;

        // start is both the offset of the next range and the running count of values added to
        // results.
        int start = 0;
        // The page size sets the width of each range, e.g. 1000 gives Range=0-999, then
        // Range=1000-1999, and so on.
        final int step = ldapConfig.getPageSize();

        LdapContext ldap = null;

        try {
            // Bail out early if we had an LDAP failure earlier we know we can't recover from.
            checkPersistentFailure("getAttributeByRange", "DN: " + distinguishedName, options);
            
            // Copy of the root environment, so the referral override below stays local to this
            // call.
            @SuppressWarnings("unchecked")
            final Hashtable<String, String> testEnv = (Hashtable<String, String>) rootEnv.clone();

            if (!ldapConfig.getFollowReferrals()) {
                // have referrals raise a ReferralException so they can be handled below
                testEnv.put(Context.REFERRAL, "throw");
            }

            ldap = new InitialLdapContext(testEnv, null);

            // Limits the number of range requests; each pass through the outer loop sends one
            // request.
            int maxloops = MAX_LOOPS;
            // Each pass requests the next range; the loop ends on the final range, on an empty or
            // odd reply, or when the cap runs out.
            l1: while (maxloops-- > 0) {
                LdapContext curLdap = ldap;
                boolean hasMoreReferrals = true;
                try {
                
                l2: while (hasMoreReferrals) {
                    NamingEnumeration<? extends Attribute> ae = null;
                    try {
                        // append the attribute range directive to the field name
                        final String range = start + "-" + (start + step - 1);
                        // Directories that return large multi-valued attributes in slices accept
                        // "attr;Range=low-high"; the reply's attribute ID names the range served,
                        // and an ID ending in "*" marks the last slice.
                        Debug.extidentity.println("getAttributeByRange (", distinguishedName, ") [", attribute, "] Range=", range, " ...");
                        // LdapName parses the DN, so a malformed DN fails here as an
                        // InvalidNameException, a kind of NamingException.
                        final Attributes attrs = curLdap.getAttributes(new LdapName(distinguishedName), new String[] { attribute + ";Range=" + range });
                        if (attrs != null) {
                            // The reply may hold more than one attribute; each one's values are
                            // added below.
                            ae = attrs.getAll();
                            if (ae.hasMore()) {
                                Attribute attr;
                                // Walks the returned attributes, adding every value and advancing
                                // start by one per value.
                                do {
                                    // When the reply's attributes are used up, leaving l2 this way
                                    // skips the break l1 below, so the outer loop sends the
                                    // request for the next range.
                                    if (!ae.hasMore()) {
                                        hasMoreReferrals = false;
                                        continue l2;
                                    }
                                    
                                    attr = ae.next();
                                    
                                    // Every value is added as returned, without conversion.
                                    final NamingEnumeration<?> e = attr.getAll();
                                    while (e.hasMore()) {
                                        results.add(e.next());
                                        start++;
                                    }

                                    // we're done if we've hit the last range in the attribute
                                    if (attr.getID().endsWith("*"))
                                        break l1;
                                }
                                while (attr.size() != 1 || start <= 0);

                                // Reached when an attribute held exactly one value after at least
                                // one value was added in total; the method stops here without
                                // requesting further ranges.
                                Debug.extidentity.println("getAttributeByRange (" + distinguishedName + ") [" + attribute + "] quitting after 1 result in range: "
                                    + attr.getID());
                            }
                        }
                    }
                    catch (final ReferralException ref) {
                        // Same referral handling as findAttributes: follow the first reachable
                        // referral and skip those that fail.
                        while (hasMoreReferrals) {
                            final Object info = ref.getReferralInfo();  // ldap:// URL for referral

                            try {
                                final LdapContext refLdap = (LdapContext) ref.getReferralContext();
                                if (curLdap != ldap)
                                    closeLdapContext(curLdap);
                                curLdap = refLdap;
                                Debug.extidentity.println("Referral to " + (info != null ? info : "unknown") + " [OK]");
                                // The referral context was obtained; hasMoreReferrals is still
                                // true, so the range request is retried on it.
                                break;
                            }
                            catch (final NamingException e) {
                                hasMoreReferrals = ref.skipReferral();
                                Debug.extidentity.println("Referral to " + info + " [SKIPPED] - " + e);
                            }
                        }
                        // If every referral was skipped, control falls through to break l1 and the
                        // method stops with the values collected so far.
                        if (hasMoreReferrals)
                            continue l2;
                    }
                    finally {
                        closeNamingEnumeration(ae);
                    }
                    // Reached when the reply had no attributes, was handled without a continue, or
                    // all referrals failed; each of these ends the ranged read.
                    break l1;
                }
                }
                finally {
                    if (curLdap != ldap)
                        closeLdapContext(curLdap);
                }
                // lift the loop limit when the value count lands exactly on the limit of full ranges
                if (start == MAX_LOOPS * step)
                    maxloops = Integer.MAX_VALUE;
            }

            // maxloops is post-decremented, so it ends at -1 when the cap was used up by the loop
            // condition.
            if (maxloops <= 0)
                Debug.extidentity.println("getAttributeByRange (" + distinguishedName + ") [" + attribute + "] quit after " + MAX_LOOPS + " tries");
        }
        catch (final NamingException e) {
            // true makes a security failure a configuration problem, since this read runs with the
            // service credentials from the root environment.
            handleNamingException("getAttributeByRange", "DN: " + distinguishedName, options, e, true);
        }
        finally {
            closeLdapContext(ldap);
        }
        Debug.extidentity.println("getAttributeByRange (" + distinguishedName + ") [" + attribute + "] results=" + results);
    }

    /**
     * Fetch the attributes on a entry with the specified DN.
     */
    @Override
    public LdapAttributes getAttributesOf(final String distinguishedName, final String[] attributes, final Set<LdapQueryOption> options) {
        
        // A null DN returns null without contacting the server.
        if (distinguishedName == null)
            return null;

        LdapAttributes ret = null;
        LdapContext ldap = null;

        try {
            // Bail out early if we had an LDAP failure earlier we know we can't recover from.
            checkPersistentFailure("getAttributesOf", "DN: " + distinguishedName, options);
            
            @SuppressWarnings("unchecked")
            final Hashtable<String, String> testEnv = (Hashtable<String, String>) rootEnv.clone();
            
            // Referrals are always followed here, whatever the config says, so an entry held on
            // another server can still be read.
            testEnv.put(Context.REFERRAL, "follow");

            ldap = new InitialLdapContext(testEnv, null);

            // A null attribute array requests all attributes of the entry, as JNDI getAttributes
            // defines.
            ret = new LdapAttributes(distinguishedName, ldap.getAttributes(new LdapName(distinguishedName), attributes), attributes);
        }
        catch (final NameNotFoundException e) {
            // A missing entry gives an LdapAttributes with no attributes instead of an exception,
            // so callers get a non-null result for a DN that does not exist.
            ret = new LdapAttributes(distinguishedName, (Attributes) null, attributes);
        }
        catch (final NamingException e) {
            // On other failures ret stays null, which is what a FAIL_SILENTLY caller receives.
            handleNamingException("getAttributesOf", "DN: " + distinguishedName, options, e, true);
        }
        finally {
            closeLdapContext(ldap);
        }

        return ret;
    }

    /**
     * Build the base and root JNDI environments from the current config.
     */
    private final void createEnvironment() {
        // Both tables are built in locals and stored in the volatile fields only once complete.
        final Hashtable<String, String> baseEnv = createHashTableForBaseEnvironment();

        // The base URL is used for binds and user searches; the root URL is set only in the copy
        // below.
        baseEnv.put(Context.PROVIDER_URL, ldapConfig.getBaseUrl());
        // This default is overridden per query to "throw" by findAttributes and
        // getAttributeByRange, and to "follow" by getAttributesOf.
        baseEnv.put(Context.REFERRAL, ldapConfig.getFollowReferrals() ? "follow" : "ignore");

        // check for auth
        if (ldapConfig.getAuthentication() != null) {
            baseEnv.put(Context.SECURITY_PRINCIPAL, ldapConfig.getLogin());
            baseEnv.put(Context.SECURITY_AUTHENTICATION, ldapConfig.getAuthentication());
            baseEnv.put(Context.SECURITY_CREDENTIALS, ldapConfig.getPassword());
        }
        
        // Advanced properties are applied last, so they can override any value set above,
        // including the timeouts and the credentials.
        final Map<String, String> advancedJndiProperties = ldapConfig.getAdvancedJndiProperties();
        if (advancedJndiProperties != null) {
            for (final Map.Entry<String, String> entry : advancedJndiProperties.entrySet()) {
                final String key = entry.getKey();
                // Keys under the pool prefix, such as its size settings, are read by the JDK
                // provider as system properties, so placing them in the environment only triggers
                // this warning.
                if (key.startsWith(ENVIRONMENT_PROPERTY_NAME_POOL_ENABLED + '.')) {
                    Debug.logWarning("The JNDI connection pool property '" + key + "' should be set as a system property, not an environment property. "
                            + "It is unlikely to have the intended effect here.");
                }
                final String value = entry.getValue();

                baseEnv.put(key, value);
                Debug.extidentity.println("Custom JNDI property set: ", key, "=", value);
            }
        }
        
        // The root environment shares every setting of the base one, credentials and advanced
        // properties included, except the provider URL.
        final Hashtable<String,String> rootEnv = (Hashtable<String,String>) baseEnv.clone();
        rootEnv.put(Context.PROVIDER_URL, ldapConfig.getRootUrl());
        // Queries already running keep the tables they read before this assignment; later calls
        // use the new ones.
        this.baseEnv = baseEnv;
        this.rootEnv = rootEnv;
    }

    /**
     * Return the current error. This is kept around so that after repeated
     * failures, we can just return the error kept on file rather than
     * bothering the directory again.
     */
    public final LdapFailure getCurrentFailure() {
        
        // Returns the live current failure, or null when none has been recorded.
        return this.failures.get();
    }
}
