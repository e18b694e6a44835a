/*
 * A principal type that forwards directory access, lookups, email completion, replacement
 * searches, principal creation and statistics resets to the PrincipalType returned by delegate().
 * Two members do not simply forward. validateConfiguration answers false on its own.
 * getConfiguration picks between the inherited configuration and the delegate's, depending on
 * whether a bootstrap configuration instance is available. toString wraps the delegate's own text,
 * so a chain of forwarders prints as nested braces.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.BootstrapConfiguration;

import java.io.PrintWriter;
import java.util.Set;

public abstract class ForwardingPrincipalType extends PrincipalType {
	protected abstract PrincipalType delegate();

	/**
	 * Returns false for every config without consulting the delegate or writing to errorStream.
	 */
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		return false;
	}

	@Override
	public Configuration getConfiguration() {
		// A non-null bootstrap instance selects the inherited configuration; when
		// getInstanceIfReady yields null, the delegate's configuration is used instead.
		if (BootstrapConfiguration.getInstanceIfReady() != null) {
			return super.getConfiguration();
		} else {
			return delegate().getConfiguration();
		}
	}

	@Override
	public String toString() {
		// For example, a subclass com.example.Wrap whose getName() is "ldap", wrapping a delegate
		// that prints "D", yields "com.example.Wrap:ldap->{D}".
		final StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getName());
		ret.append(":");
		ret.append(getName());
		ret.append("->{");
		// delegate() must return non-null here, or toString throws NullPointerException.
		ret.append(delegate().toString());
		ret.append('}');
		return ret.toString();
	}

	@Override
	public UserDirectory getUserDirectory() {
		return delegate().getUserDirectory();
	}

	@Override
	public Set<Principal> lookup(final Context context,
			final Project activeProjectContext,
			final LookupType lookupType,
			final Set<String> searchSet,
			final LookupOptions lookupOptions) {
		// lookupOptions, including its maxResults and custom sort order, reaches the delegate
		// untouched, so any result limiting and ordering happen there.
		return delegate().lookup(context, activeProjectContext, lookupType, searchSet, lookupOptions);
	}

	@Override
	public Set<EmailCompletion> completeEmailAddressesImpl(final Context context,
			final String search,
			final int maxResults,
			final boolean includeInactiveUsers) {
		return delegate().completeEmailAddressesImpl(context, search, maxResults, includeInactiveUsers);
	}

	@Override
	public Principal findByEmailAddress(final String emailAddress) {
		return delegate().findByEmailAddress(emailAddress);
	}

	@Override
	public UniquePrincipalLookupResult findReplacementForUser(final Context context,
			final User oldUser,
			final Set<String> replacementExpressions) {
		return delegate().findReplacementForUser(context, oldUser, replacementExpressions);
	}

	@Override
	public UniquePrincipalLookupResult findReplacementForGroup(final Context context,
			final Principal oldGroup,
			final Set<String> replacementExpressions) {
		return delegate().findReplacementForGroup(context, oldGroup, replacementExpressions);
	}

	@Override
	public UniquePrincipalLookupResult findUniqueReplacement(final Context context,
			final Principal oldPrincipal,
			final Set<String> searchTerms,
			final LookupType lookupType) {
		return delegate().findUniqueReplacement(context, oldPrincipal, searchTerms, lookupType);
	}

	@Override
	public void resetLookupQueryStatistics() {
		delegate().resetLookupQueryStatistics();
	}

	@Override
	public ManagementScope getManagementScope() {
		return delegate().getManagementScope();
	}

	@Override
	public boolean encodingIsCaseSensitive() {
		return delegate().encodingIsCaseSensitive();
	}

	/**
	 * These protected factory calls compile because PrincipalType shares this package; objectType,
	 * id and encoding are passed through unchanged.
	 */
	@Override
	protected Principal createPrincipalForCustomObjectType(final Principal.ObjectType objectType,
			final String id,
			final String encoding) {
		return delegate().createPrincipalForCustomObjectType(objectType, id, encoding);
	}

	@Override
	protected Principal createPrincipalForGroup(final Principal.ObjectType objectType, final String id, final String encoding) {
		return delegate().createPrincipalForGroup(objectType, id, encoding);
	}

	@Override
	protected Principal createPrincipalForRole(final Principal.ObjectType objectType, final String id, final String encoding) {
		return delegate().createPrincipalForRole(objectType, id, encoding);
	}

	@Override
	protected Principal createPrincipalForUser(final Principal.ObjectType objectType, final String id, final String encoding) {
		return delegate().createPrincipalForUser(objectType, id, encoding);
	}

	@Override
	protected UniquePrincipalLookupResult findUniqueReplacementForOneSearchTerm(final Context context,
			final Principal oldPrincipal,
			final String searchTerm,
			final LookupType legalReplacementTypes,
			final LookupOptions lookupOptions) {
		// Forwarding this per-term step as well as findUniqueReplacement keeps both the whole
		// search and a single-term search on the delegate's logic.
		return delegate().findUniqueReplacementForOneSearchTerm(context, oldPrincipal, searchTerm,
				legalReplacementTypes, lookupOptions);
	}
}
