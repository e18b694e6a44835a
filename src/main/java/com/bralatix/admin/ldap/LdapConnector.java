/*
 * Wraps every LDAP call in a short-lived operation object that holds the query, filter arguments,
 * attribute names, options and, once set, the result, and that times the call from construction to
 * close. Each public query method opens an operation in try-with-resources and hands it to a
 * private dispatch method. That method forwards the operation's fields to the LdapInterface and
 * stores the return value in the operation's result, which the public method then returns.
 * Certificate matching and email completion build on findAttributes, and checkPassword picks admin
 * or user binding from the LdapConfig.
 */
package com.bralatix.admin.ldap;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.admin.x509LoginManager;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.LdapData;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * I run LDAP queries and password checks through an {@link LdapInterface},
 * timing each query.  The static getInstance() method returns the instance
 * registered as a component of the given directory, creating it if needed.
 */
public class LdapConnector {
	private final class DynamicGroupMembersQueryOperation extends AbstractQueryOperation<LdapMemberURL, LdapAttributes[]> {
		private DynamicGroupMembersQueryOperation(LdapMemberURL url, String[] attributeNames, Set<LdapQueryOption> options) {
			super("Dynamic group members lookup", attributeNames, url, null, options, Meter.ldapGetDynamicGroupMembers);
		}

		@Override
		protected final String toResultDebugString() {
			// Arrays.toString prints "null" when the interface returned no array, where the
			// single-result operations print "[no result]".
			return Arrays.toString(result);
		}
	}

	/**
	 * My query and filter arguments are null, so toString shows only the debug name, which already
	 * holds the DN; the DN is kept in its own field for the dispatch call.
	 */
	private final class GetAttributesOfOperation extends AbstractQueryOperation<String, LdapAttributes> {
		public final String distinguishedName;

		private GetAttributesOfOperation(String distinguishedName, String[] attributeNames, Set<LdapQueryOption> options) {
			super("getAttributesOf for "
											+ distinguishedName, attributeNames, null, null, options, Meter.ldapGetAttributesOf);
			this.distinguishedName = distinguishedName;
		}

		@Override
		protected String toResultDebugString() {
			return Objects.toString(result, "[no result]");
		}
	}

	private final class FindAttributesOperation extends AbstractFindAttributesOperation {
		public final int maxResults;

		public FindAttributesOperation(String findAttributesDebugName, String[] attributes,
				String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, Set<LdapQueryOption> options, int maxResults, Meter meter) {
			super(findAttributesDebugName, attributes, filterExpr, filterArgs, options, meter);
			this.maxResults = maxResults;
		}
	}

	private final class FindAttributesSingleOperation extends AbstractQueryOperation<String, LdapAttributes> {
		public final String objectId;

		private FindAttributesSingleOperation(String objectId, String[] attributeNames, String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, Set<LdapQueryOption> options) {
			super("findAttributesSingle for "
										+ objectId, attributeNames, filterExpr, filterArgs, options, Meter.ldapFindAttributesSingle);
			this.objectId = objectId;
		}

		@Override
		protected final String toResultDebugString() {
			return Objects.toString(result, "[no result]");
		}
	}

	/**
	 * My result is not the values but a count: how many entries the interface appended to the
	 * shared results collection.
	 */
	private final class GetAttributeByRangeOperation extends AbstractQueryOperation<String, Integer> {
		private final String distinguishedName;
		/**
		 * Caller-owned collection that the interface appends to; it may already hold entries,
		 * which is why the count is taken as a size difference.
		 */
		private final Collection<Object> results;

		private GetAttributeByRangeOperation(String distinguishedName, String attributeName, Set<LdapQueryOption> options, Collection<Object> results) {
			// The single attribute name is wrapped in a one-element array so the base class can
			// log it; getAttributeByRange reads it back as attributeNames[0].
			super("getAttributeByRange for " + distinguishedName, new String[] {
				attributeName
			}, null, null, options, Meter.ldapGetAttributeByRange);
			this.distinguishedName = distinguishedName;
			this.results = results;
		}

		@Override
		protected final String toResultDebugString() {
			// The result is still null if the interface call threw before the count was stored.
			if (result == null) {
				return "[no result]";
			}
			// For example, 0 gives "[no results]", 1 gives "1 result" and 5 gives "5 results".
			return switch (result) {
				case 0 -> "[no results]";
				case 1 -> "1 result";
				default -> String.valueOf(result) + " results";
			};
		}
	}

	/**
	 * Shared base for the multi-result filter searches: it prefixes the debug name with
	 * "findAttributes" and fixes how the result array is printed.
	 */
	private abstract class AbstractFindAttributesOperation extends AbstractQueryOperation<String, LdapAttributes[]> {
		private AbstractFindAttributesOperation(String findAttributesDebugName, String[] attributeNames, String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, Set<LdapQueryOption> options, Meter meter) {
			super("findAttributes "
										+ findAttributesDebugName, attributeNames, filterExpr, filterArgs, options, meter);
		}

		@Override
		protected final String toResultDebugString() {
			return Arrays.toString(result);
		}
	}

	private final class LookupOperation extends AbstractFindAttributesOperation {
		private LookupOperation(String lookupTypeDebugName, String[] attributeNames, String filterExpr, String search, Meter meter) {
			super(lookupTypeDebugName
												+ " lookup", attributeNames, filterExpr, ImmutableList.of(new SimplestLdapQueryFilterArgument("search", search)), null, meter);
		}

		@Override
		protected final DebugWriter debugWriter() {
			// Only the slow-query check uses this writer; the start and finish log messages still
			// go through the extidentity timer set up in the base constructor.
			return Debug.lookup;
		}
	}

	/**
	 * Holds one query's inputs and result, and owns the running timer from construction until
	 * close(). The result field is public and mutable because the outer class's dispatch methods
	 * assign it after calling the interface.
	 */
	private abstract class AbstractQueryOperation<Q, R> implements AutoCloseable {
		public final String debugName;
		public final String[] attributeNames;
		public final Q query;
		public final List<? extends LdapQueryFilterArgument> filterArgs;
		public final Set<LdapQueryOption> options;
		public R result;
		/**
		 * Set to null on close, so a second close() does nothing.
		 */
		private Resource runningTimer;

		private AbstractQueryOperation(String debugName, String[] attributeNames, Q query, List<? extends LdapQueryFilterArgument> filterArgs, Set<LdapQueryOption> options, Meter meter) {
			this.debugName = debugName;
			this.attributeNames = attributeNames;
			this.query = query;
			this.filterArgs = filterArgs;
			this.options = options;
			// Starts two timers together: the operation's meter and an extidentity timer whose log
			// text comes from getLogMessage. Each measured duration goes to the outer
			// checkQueryOperationDuration along with this operation's debug writer. This line
			// comes after the field assignments because getLogMessage reads debugName, query,
			// filterArgs and attributeNames.
			this.runningTimer = MultiTimer.forTimers(meter.getTimer(), Debug.extidentity.getTimer(this::getLogMessage))
					.start((duration) -> LdapConnector.this.checkQueryOperationDuration(AbstractQueryOperation.this, debugWriter(), duration));
		}

		@SuppressWarnings("boxing")
		@Override
		public final String toString() {
			// Builds the text used in slow-query messages: the debug name, then a space and the
			// query if there is one, then the non-null filter arguments joined by commas in
			// parentheses. Arguments are shown only when a query is present.
			final StringBuilder ret = new StringBuilder(200);
			ret.append(debugName);

			if (query != null) {
				ret.append(' ').append(query);

				if (!CollectionsUtil.isNullOrEmpty(filterArgs)) {
					ret.append(" (");
					StringUtil.getNullSkippingJoiner(',').appendTo(ret, filterArgs);
					ret.append(')');
				}
			}
			return ret.toString();
		}

		@Override
		public final void close() {
			// Guarded so that repeated close() calls close the timer only once.
			if (runningTimer != null) {
				IOUtil.close(runningTimer);
				runningTimer = null;
			}
		}

		/**
		 * Gets true for the start message, which lists the inputs, and false for the finish
		 * message, which asks the subclass to describe the result.
		 */
		private final String getLogMessage(boolean start) {
			if (start) {
				return "LdapConnector " + debugName + " query=" + String.valueOf(query) + " filterArgs="
						+ String.valueOf(filterArgs) + " attributeNames=" + Arrays.toString(attributeNames);
			}
			return "LdapConnector " + debugName + " finished: " + toResultDebugString();
		}

		protected abstract String toResultDebugString();

		protected DebugWriter debugWriter() {
			return Debug.extidentity;
		}
	}

	private final LdapInterface ldapInterface;
	private final LdapConfig ldapConfig;

	public static final LdapConnector getInstance(UserDirectory directory, final LdapConfig ldap) {
		// The factory lambda ignores the directory passed to it and delegates to createInstance
		// with the given config.
		return directory.getOrCreateComponent(LdapConnector.class, (dir) -> createInstance(ldap));
	}

	public static final LdapConnector createForTesting(LdapConfig config, LdapInterface server) {
		// Bypasses the config's factory so that tests can supply their own LdapInterface.
		return new LdapConnector(config, server);
	}

	public static final LdapConnector createInstance(LdapConfig config) {
		// The config decides which connector and interface to build.
		return config.createLdapConnector();
	}

	protected LdapConnector(LdapConfig ldapConfig, LdapInterface ldapInterface) {
		this.ldapConfig = ldapConfig;
		this.ldapInterface = ldapInterface;
	}

	public void checkPassword(String user, String password) {
		// The whole check is timed under the password-check meter, and the timer resource is
		// closed even when the interface throws. Failure shows up only as whatever the interface
		// throws, because this method returns nothing.
		try (final Resource runningTimer = Meter.ldapCheckPassword.getTimer()
				.start()) {
			// Binds as admin only when the config has admin authentication and checkPasswordAsUser
			// is off; in every other case, including when no authentication is configured, the
			// check binds as the user.
			if ((ldapConfig.getAuthentication() != null)
					&& !ldapConfig.getCheckPasswordAsUser()) {
				checkPasswordAsAdmin(user, password);
			} else {
				checkPasswordAsUser(user, password);
			}
		}
	}

	/**
	 * I return the LDAP query stats of my {@link LdapInterface}.
	 */
	@Beta
	public LdapQueryStats getLdapQueryStats() {
		return ldapInterface.getQueryStats();
	}

	public void checkPasswordAsAdmin(String user, String password) {
		ldapInterface.checkPasswordAsAdmin(user, password);
	}

	public void checkPasswordAsUser(String user, String password) {
		ldapInterface.checkPasswordAsUser(user, password);
	}

	/**
	 * I attempt to find and return the first user/group in the LDAP directory
	 * that contains the client x509 certificate that was used to authenticate
	 * the given {@link Login}.  If no such user/group can be found, I return <code>null</code>.
	 * <p>
	 * If multiple principals have the certificate, I return only the first one.
	 */
	public LdapAttributes findCertificateMatch(Login<?> login) {
		final ClientCertificate loginCert = login.getClientCertificate();

		if (loginCert == null) {
			return null;
		}

		// A login without a client certificate, or with an empty chain, ends the search with null
		// before any directory query.
		final List<X509Certificate> clientCerts = loginCert.getJavaCertificateChain();

		if (clientCerts.isEmpty()) {
			return null;
		}

		// Only the first certificate of the chain, by convention the client's own, is compared
		// with the directory.
		final X509Certificate clientCert = clientCerts.getFirst();

		final String[] attributeNames = ldapConfig.getAttributesForVerifyCertificate();
		final String searchExpr = ldapConfig.getCertificateSearch();
		// Substitutes values from the certificate's subject DN into the configured certificate
		// search expression.
		String filterExpr = x509LoginManager.convertTokens(searchExpr, loginCert.getSubjectDN());

		// No filter arguments are needed, since the values are already in the expression; the
		// search runs with an empty option set and -1 as the limit.
		final LdapAttributes[] attributes
				= findAttributes(
						filterExpr,
						null,
						attributeNames);

		if (attributes == null) {
			return null;
		}

		// Several matches are only logged; each entry is still checked in order, and the first
		// whose stored certificate equals the client's wins.
		if (attributes.length > 1) {
			Debug.extidentity.println("verifyCertificate: ", attributes.length, " match");
		}

		for (LdapAttributes attr : attributes) {
			if (hasMatchingCertificate(clientCert, attr)) {
				return attr;
			}
		}

		return null;
	}

	/**
	 * Parses each value of the configured certificate attribute as encoded X.509 bytes and
	 * compares it with the client certificate using Certificate.equals, which compares the encoded
	 * forms. A parse or directory error ends the scan with false, even if a later value would have
	 * matched.
	 */
	private final boolean hasMatchingCertificate(X509Certificate clientCert, LdapAttributes attr) {
		final Attribute userCertificate = attr.get(ldapConfig.getX509Key());

		if (userCertificate == null) {
			return false;
		}

		try {
			final CertificateFactory x509 = CertificateFactory.getInstance("X.509");
			final NamingEnumeration<?> allCerts = userCertificate.getAll();

			while (allCerts.hasMore()) {
				final byte[] certbytes = (byte[]) allCerts.next();
				final X509Certificate cert = (X509Certificate) x509.generateCertificate(new ByteArrayInputStream(certbytes));

				if (clientCert.equals(cert)) {
					Debug.extidentity.println("verifyCertificate: certificate matches for ",
							attr.getDistinguishedName());

					return true;
				}
				Debug.extidentity.println("verifyCertificate: match failed for",
						attr.getDistinguishedName(),
						" looking at certificate ",
						cert.getSerialNumber(), " != ",
						clientCert.getSerialNumber());
			}
			return false;
		} catch (CertificateException | NamingException e) {
			Debug.logWarning(Debug.extidentity, e, "Failed to verify certificate");
			return false;
		}
	}

	/**
	 * I look up a user in the LDAP directory.
	 * @return the attributes of the matching entries
	 */
	public LdapAttributes[] lookupUser(String search, String[] attributes) {
		// Each lookup method follows one pattern: build a LookupOperation from the configured
		// expression and meter, run it, and return its result, which may be null.
		try (final LookupOperation operation = createUserLookupOperation(search, attributes)) {
			lookup(operation);
			return operation.result;
		}
	}

	/**
	 * I look up a group in the LDAP directory.
	 * @return the attributes of the matching entries
	 */
	public LdapAttributes[] lookupGroup(String search, String[] attributes) {
		try (final LookupOperation operation = createGroupLookupOperation(search, attributes)) {
			lookup(operation);
			return operation.result;
		}
	}

	/**
	 * I look up a user or an email address in the LDAP directory.
	 * @return the attributes of the matching entries
	 */
	public LdapAttributes[] lookupUserOrEmail(String search, String[] attributes) {
		try (final LookupOperation operation = createUserOrEmailLookupOperation(search, attributes)) {
			lookup(operation);
			return operation.result;
		}
	}

	/**
	 * I look up an exact email address in the LDAP directory.
	 * @return the attributes of the matching entries
	 */
	public LdapAttributes[] lookupExactEmail(String emailAddress, String[] attributes) {
		try (final LookupOperation operation = createExactEmailLookupOperation(emailAddress, attributes)) {
			lookup(operation);
			return operation.result;
		}
	}

	/**
	 * @param type principal type for resolving email address to Traction user
	 * @param includeInactive whether inactive principals are included in the completions
	 */
	public Set<EmailCompletion> completeEmailAddress(final AbstractLdapType type, final String queryText, final int maxResults, boolean includeInactive) {
		// Returns null, not an empty set, when no email search expression is configured, but an
		// empty set when the search returns no array; callers see both cases.
		final String filterExpr = ldapConfig.getEmailSearch();

		if (StringUtils.isBlank(filterExpr)) {
			return null;
		}

		final List<LdapQueryFilterArgument> filterArgs
				= ImmutableList.of(new SimplestLdapQueryFilterArgument("search", queryText));
		// Asks for three times the requested number of entries, e.g. 30 for a limit of 10, while
		// maxResults itself goes into the LookupOptions used for matching.
		final int useMaximum = maxResults * 3;
		final LdapAttributes[] attributes;

		// Unlike the general search, this one passes FAIL_SILENTLY and its own completion meter.
		try (final FindAttributesOperation operation
					 = new FindAttributesOperation("email completion",
							 ldapConfig.getAttributesForEmailCompletion(),
							 filterExpr,
							 filterArgs,
							 EnumSet.of(LdapQueryOption.FAIL_SILENTLY),
							 useMaximum,
							 Meter.ldapCompleteEmailAddress)) {
			findAttributes(operation);
			attributes = operation.result;
		}
		if (attributes == null) {
			Debug.extidentity.println("no results.");
			return ImmutableSet.of();
		}

		Debug.extidentity.println(attributes.length, " results.");
		// An insertion-ordered set keeps completions in directory result order and drops
		// duplicates by EmailCompletion equality.
		final Set<EmailCompletion> results = new LinkedHashSet<>();
		final LookupOptions options = new LookupOptions(includeInactive, true, true, false, maxResults);
		for (final LdapAttributes attrs : attributes) {
			addEmailCompletionResults(type, queryText, options, results, attrs);
		}
		return results;
	}

	public LdapAttributes[] getDynamicGroupMembers(LdapMemberURL url, String[] attributeNames, Set<LdapQueryOption> options) {
		// A null URL fails here with NullPointerException, before any timer is started.
		Objects.requireNonNull(url, "LDAP member URL");

		try (final DynamicGroupMembersQueryOperation operation = new DynamicGroupMembersQueryOperation(url, attributeNames, options)) {
			getDynamicGroupMembers(operation);
			return operation.result;
		}
	}

	/**
	 * I am a convenience method for searching with the given filter expression.
	 */
	public LdapAttributes[] findAttributes(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributeNames) {
		// Supplies an empty option set; the next overload adds -1 as the limit, and both values
		// reach the interface unchanged.
		return findAttributes(filterExpr, filterArgs, attributeNames, EnumSet.noneOf(LdapQueryOption.class));
	}

	public LdapAttributes[] findAttributes(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributes, Set<LdapQueryOption> options) {
		return findAttributes(filterExpr, filterArgs, attributes, options, -1);
	}

	/**
	 * I search with the given filter expression, options and maximum number of results.
	 */
	public LdapAttributes[] findAttributes(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributes, Set<LdapQueryOption> options, int maxResults) {
		// Every general search is timed under the findAttributes meter, including those made on
		// behalf of lookups and certificate matching.
		try (final FindAttributesOperation operation = new FindAttributesOperation("general", attributes, filterExpr, filterArgs, options, maxResults, Meter.ldapFindAttributes)) {
			findAttributes(operation);
			return operation.result;
		}
	}

	/**
	 * I return a single object in the LDAP directory that matches the given
	 * filter expression.
	 */
	public LdapAttributes findAttributesSingle(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributeNames, String id) {
		return findAttributesSingle(filterExpr, filterArgs, attributeNames, id, EnumSet.noneOf(LdapQueryOption.class));
	}

	public LdapAttributes findAttributesSingle(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs, String[] attributeNames, String id, final Set<LdapQueryOption> options) {
		try (final FindAttributesSingleOperation operation = new FindAttributesSingleOperation(id, attributeNames, filterExpr, filterArgs, options)) {
			findAttributesSingle(operation);
			return operation.result;
		}
	}

	/**
	 * I am a convenience method for retrieving list values in an object via their range.
	 * @param results collection the retrieved values are added to
	 */
	public void getAttributeByRange(String distinguishedName, String attributeName, Set<LdapQueryOption> options, Collection<Object> results) {
		// The caller sees only the values appended to results; the count stored in the operation
		// is used only in the finish log.
		try (final GetAttributeByRangeOperation operation = new GetAttributeByRangeOperation(distinguishedName, attributeName, options, results)) {
			getAttributeByRange(operation);
		}
	}

	/**
	 * I return the requested attributes of the object matching the given
	 * <tt>distinguishedName</tt>.
	 */
	public LdapAttributes getAttributesOf(String distinguishedName, String[] attributeNames, Set<LdapQueryOption> options) {
		try (final GetAttributesOfOperation operation = new GetAttributesOfOperation(distinguishedName, attributeNames, options)) {
			getAttributesOf(operation);
			return operation.result;
		}
	}

	/**
	 * Each private dispatch method copies the operation's fields into the matching LdapInterface
	 * call and stores the return value in operation.result for the public method to return.
	 */
	private final void getAttributesOf(GetAttributesOfOperation operation) {
		operation.result = ldapInterface.getAttributesOf(operation.distinguishedName, operation.attributeNames, operation.options);
	}

	private final void getDynamicGroupMembers(DynamicGroupMembersQueryOperation operation) {
		// Here the query slot holds the LdapMemberURL.
		operation.result = ldapInterface.getDynamicGroupMembers(operation.query, operation.attributeNames, operation.options);
	}

	private final void findAttributes(final FindAttributesOperation operation) {
		// For find operations the query slot holds the filter expression.
		operation.result = ldapInterface.findAttributes(operation.query, operation.filterArgs, operation.attributeNames, operation.options, operation.maxResults);
	}

	private final void findAttributesSingle(FindAttributesSingleOperation operation) {
		operation.result = ldapInterface.findAttributesSingle(operation.query, operation.filterArgs, operation.attributeNames, operation.objectId, operation.options);
	}

	private final void getAttributeByRange(GetAttributeByRangeOperation operation) {
		// Counts by size difference: if results held 4 entries before and 10 after, result becomes
		// 6. If results is a set, values it already held are not counted.
		final int initSize = operation.results.size();
		ldapInterface.getAttributeByRange(operation.distinguishedName, operation.attributeNames[0], operation.options, operation.results);
		operation.result = (operation.results.size() - initSize);
	}

	private final void lookup(LookupOperation lookup) {
		// Delegates to the public three-argument findAttributes, so a lookup is timed twice, once
		// under its own lookup meter and once under the general findAttributes meter, and it runs
		// with no options.
		lookup.result = findAttributes(lookup.query, lookup.filterArgs, lookup.attributeNames);
	}

	private final LookupOperation createUserLookupOperation(final String search, final String[] attributes) {
		// Each factory pairs a debug name with the configured lookup expression and the meter for
		// that kind of lookup.
		return new LookupOperation("user", attributes, ldapConfig.getLookupUser(), search, Meter.ldapLookupUser);
	}

	private final LookupOperation createGroupLookupOperation(final String search, final String[] attributes) {
		return new LookupOperation("group", attributes, ldapConfig.getLookupGroup(), search, Meter.ldapLookupGroup);
	}

	private final LookupOperation createUserOrEmailLookupOperation(String search, String[] attributes) {
		return new LookupOperation("user or email", attributes, ldapConfig.getLookupUserOrEmail(), search, Meter.ldapLookupUserOrEmail);
	}

	private final LookupOperation createExactEmailLookupOperation(String emailAddress, String[] attributes) {
		return new LookupOperation("exact email", attributes, ldapConfig.getLookupExactEmail(), emailAddress, Meter.ldapLookupExactEmail);
	}

	private final void addEmailCompletionResults(final AbstractLdapType type, final String queryText, LookupOptions options, Set<EmailCompletion> completions, LdapAttributes attrs) {
		// An entry with no value under the configured email attribute adds no completions.
		final Set<String> addresses = attrs.getAsSet(ldapConfig.getEmailKey());

		if (addresses.isEmpty()) {
			return; // Ignore...
		}

		final boolean isGroup = LdapData.isGroup(ldapConfig, attrs);
		// The mapped-user info is given a supplier for the principal encoding rather than the
		// encoding itself.
		final PrincipalUtil.MappedUserInfo info = PrincipalUtil.MappedUserInfo.createInstance(() -> type.getPrincipalEncodingParts(attrs, isGroup).getEncoding());
		String displayName;

		if (isGroup) {
			displayName = SimpleProperties.loadString(attrs, ldapConfig.getGroupNameKey());
		} else {
			displayName = SimpleProperties.loadString(attrs, ldapConfig.getFullNameKey());
		}
		// Fallback when the configured name attribute is blank: groups use the type's id. Users
		// use the mapped user's full name, or its name when the full name is null, or the type's
		// id when no user maps.
		if (StringUtils.isBlank(displayName)) {
			if (isGroup) {
				displayName = type.getId(attrs);
			} else {
				final User user = info.getUser();
				if (user != null) {
					displayName = Objects.toString(user.getFullName(), user.getName());
				} else {
					displayName = type.getId(attrs);
				}
			}
		}
		PrincipalUtil.addEmailCompletionMatches(queryText, options, completions, info, addresses, displayName);
	}

	private final void checkQueryOperationDuration(final AbstractQueryOperation<?, ?> operation, DebugWriter debugWriter, Duration duration) {
		// Each measured duration is checked against the config's too-long checker. The message is
		// passed as a supplier that prints the operation and this connector.
		Debug.checkPerformanceIssue(debugWriter, null, ldapConfig.getTooLongDurationChecker(), duration, () -> operation + " via " + this);
	}
}
