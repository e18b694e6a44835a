/*
 * Presents several directory servers as one LdapInterface by passing each call to the wrapped
 * servers in the order given at construction. Password checks and single-object lookups stop at
 * the first server that succeeds or finds something. Searches run on every server and join their
 * results. Failures are held back and thrown only when no server gave an answer. Query statistics
 * are summed and reset across all servers through a combined view.
 */
package com.bralatix.admin.ldap;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * For those installations that run multiple LDAP servers.
 */
public class MultipleLdapServers implements LdapInterface {

    /**
     * This order decides which server is tried first in every lookup that falls through to the
     * next server.
     */
    private final LdapInterface[] servers;

    public MultipleLdapServers(Collection<? extends LdapInterface> servers) {
	this.servers = servers.toArray(new LdapInterface[servers.size()]);
    }

    /**
     * This is a live view rather than a snapshot: each asMap call reads every server again, and
     * reset clears the statistics of all of them.
     */
    private final class CombinedLdapQueryStats implements LdapQueryStats {

	@Override
	public final Map<String, Long> asMap() {
	    Map<String, Long> results = new HashMap<>();
	    for (LdapInterface server : servers) {
		for (Map.Entry<String, Long> e : server.getQueryStats().asMap().entrySet()) {
		    // Counts for the same key are added, so {search=3} and {search=2, bind=1} give
		    // {search=5, bind=1}.
		    results.merge(e.getKey(), e.getValue(), (a, b) -> a + b);
		}
	    }
	    return results;
	}

	@Override
	public final void reset() {
	    for (LdapInterface server : servers) {
		server.getQueryStats().reset();
	    }
	}

    }

    @Override
    public LdapQueryStats getQueryStats() {
	return new CombinedLdapQueryStats();
    }

    @Override
    public void setLdapConfig(LdapConfig ldapConfig) {
	throw new UnsupportedOperationException("MultipleLdapServers.setLdapConfig should never be called.");
    }

    @Override
    public void checkPasswordAsAdmin(String user, char[] pw) {
	// The first failure becomes the thrown exception and later ones are attached as suppressed, so
	// the caller sees why each server rejected the password.
	RuntimeException error = null;
	for (LdapInterface server : servers) {
	    try {
		server.checkPasswordAsAdmin(user, pw);
		return; // success!
	    } catch (RuntimeException e) {
		// append exceptions...
		if (error == null) {
		    error = e;
		}
		else {
		    error.addSuppressed(e);
		}
	    }
	}
	// postcondition: all servers failed
	if (error == null) {
	    // no servers were tried
	    throw new ConfigurationException("No directory servers configured?");
	}
	else {
	    // This is reached only when every server threw; an empty server array leaves error null
	    // and gives the ConfigurationException instead.
	    throw error;
	}
    }

    @Override
    public void checkPasswordAsUser(String user, char[] pw) {
	RuntimeException error = null;
	for (LdapInterface server : servers) {
	    try {
		server.checkPasswordAsUser(user, pw);
		return; // success!
	    } catch (RuntimeException e) {
		// append exceptions...
		if (error == null) {
		    error = e;
		}
		else {
		    error.addSuppressed(e);
		}
	    }
	}
	// postcondition: all servers failed
	if (error == null) {
	    // no servers were tried
	    throw new ConfigurationException("No directory servers configured?");
	}
	else {
	    throw error;
	}
    }

    @Override
    public LdapAttributes[] getDynamicGroupMembers(LdapMemberURL url, String[] attributes,
	    Set<LdapQueryOption> options) {
	// Only TractionRuntimeException is absorbed; any other runtime exception from a server
	// propagates at once and skips the remaining servers.
	TractionRuntimeException lastError = null;
	ArrayList<LdapAttributes> ret = new ArrayList<>();
	for (LdapInterface server : servers) {
	    try {
		LdapAttributes[] laa = server.getDynamicGroupMembers(url, attributes, options);
		if (ArrayUtils.isNotEmpty(laa)) {
		    ret.addAll(Arrays.asList(laa));
		}
	    } catch (TractionRuntimeException e) {
		lastError = e;
	    }
	}
	// A failure is thrown only if nothing was collected. If server A fails and server B returns
	// two entries, the caller gets B's two entries and A's error is dropped.
	if (lastError != null && ret.isEmpty()) {
	    // all queries failed? :-p
	    throw lastError;
	}
	return ret.toArray(new LdapAttributes[ret.size()]);
    }

    @Override
    public LdapAttributes[] findAttributes(String filterExpr, List<? extends LdapQueryFilterArgument> filterArgs,
	    String[] attributes, Set<LdapQueryOption> options, int maxResults) {
	TractionRuntimeException lastError = null;
	ArrayList<LdapAttributes> ret = new ArrayList<>();
	for (LdapInterface server : servers) {
	    try {
		// Each server gets the full maxResults, so the merged array can hold up to maxResults
		// times the number of servers.
		LdapAttributes[] laa = server.findAttributes(filterExpr, filterArgs, attributes, options,
			maxResults);
		if (ArrayUtils.isNotEmpty(laa)) {
		    ret.addAll(Arrays.asList(laa));
		}
	    } catch (TractionRuntimeException e) {
		lastError = e;
	    }
	}
	if (lastError != null && ret.isEmpty()) {
	    // all queries failed? :-p
	    throw lastError;
	}
	return ret.toArray(new LdapAttributes[ret.size()]);
    }

    @Override
    public LdapAttributes findAttributesSingle(String filterExpr,
	    List<? extends LdapQueryFilterArgument> filterArgs, String[] attributes,
	    String id, Set<LdapQueryOption> options) {
	TractionRuntimeException lastError = null;
	// The first non-null match wins and later servers are not asked; a failure from an earlier
	// server is forgotten once a match is found.
	for (LdapInterface server : servers) {
	    try {
		LdapAttributes ret = server.findAttributesSingle(filterExpr, filterArgs, attributes,
			id, options);
		if (ret == null) {
		    continue;
		}
		else {
		    return ret;
		}
	    } catch (TractionRuntimeException e) {
		lastError = e;
	    }
	}
	// This throws only when no server matched and at least one failed; if every server answered
	// null, the result is null.
	if (lastError != null) {
	    throw lastError;
	}
	else {
	    return null;
	}
    }

    @Override
    public void getAttributeByRange(String distinguishedName, String attribute, Set<LdapQueryOption> options,
	    Collection<Object> results) {
	// Every server appends into the same results collection, and exceptions are not caught, so one
	// failing server stops the servers after it.
	for (LdapInterface server : servers) {
	    // no retries. all servers queried and results received
	    server.getAttributeByRange(distinguishedName, attribute, options, results);
	}

    }

    @Override
    public LdapAttributes getAttributesOf(String distinguishedName, String[] attributes,
	    Set<LdapQueryOption> options) {
	TractionRuntimeException lastError = null;
	for (LdapInterface server : servers) {
	    try {
		LdapAttributes ret = server.getAttributesOf(distinguishedName, attributes,
			options);
		// An object counts as found only if it is non-null and isValid; otherwise the next server
		// is tried.
		if (ret == null || !ret.isValid()) {
		    // attributes not found
		    continue;
		}
		else {
		    return ret;
		}
	    } catch (TractionRuntimeException e) {
		lastError = e;
	    }
	}
	if (lastError != null) {
	    // unknown error - something is broken.
	    throw lastError;
	}
	else {
	    // no server had valid attributes for the object
	    return null;
	}
    }

}
