/*
 * Fans every LDAP operation out over a fixed array of delegate servers and merges the answers per
 * operation. Password checks and single-entry reads return at the first server that succeeds;
 * attribute searches and dynamic group members concatenate the entries from every server; range
 * reads append all servers into the caller's collection; query statistics are summed. A server
 * error is tolerated while others answer, and the multi-result methods throw only when an error
 * occurred and no entries were collected. Configuration is left to the delegates, as setLdapConfig
 * always throws.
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
 * A set of multiple LDAP servers. This implementation performs lookups on all servers. Requires that
 * users and groups have the same account and distinguished names on all directories.
 */
public class MultipleLdapServers implements LdapInterface {
  /**
   * A set of stats from multiple servers.
   */
  private final class CombinedLdapQueryStats implements LdapQueryStats {
    @Override
    public final Map<String, Long> asMap() {
      Map<String, Long> rc = new HashMap<String, Long>();
      for( LdapInterface server : servers ) {
        for( Map.Entry<String, Long> e : server.getQueryStats().asMap().entrySet() ) {
          // Counts for the same key are summed: server A {searches=3} and server B {searches=4,
          // binds=1} give {searches=7, binds=1}.
          rc.merge(e.getKey(), e.getValue(), (a,b) -> a + b); // sum if previous value
        }
      }
      // A fresh map is built on each call, so it reflects the delegates' current counters.
      return rc;
    }

    @Override
    public final void reset() {
      for( LdapInterface server : servers ) {
        // Resetting forwards to each delegate, since the combined view keeps no counters of its
        // own.
        server.getQueryStats().reset();
      }
    }
  }

  private final LdapInterface[] servers;

  /** Normal constructor; forms a group of LdapInterface delegates. */
  public MultipleLdapServers(Collection<? extends LdapInterface> servers) {
    // The collection is copied into a new array, so later changes to it are not seen; an empty
    // collection is accepted.
    this.servers = servers.toArray(new LdapInterface[servers.size()]);
  }

  @Override
  public LdapQueryStats getQueryStats() {
    // Each call returns a new view that reads the delegates live.
    return new CombinedLdapQueryStats();
  }

  @Override
  public void setLdapConfig(LdapConfig ldapConfig) {
    // The delegates hold their own configurations, so changing it through the group is refused.
    throw new UnsupportedOperationException("MultipleLdapServers.setLdapConfig should never be called.");
  }

  @Override
  public void checkPasswordAsAdmin(String user,
                                   String password) {
    RuntimeException error = null;
    for (LdapInterface server : servers) {
      try {
        // The first server that accepts the password ends the check.
        server.checkPasswordAsAdmin(user, password);
        return;
      } catch (RuntimeException e) {
        // Failures are chained: with three servers all throwing, the first exception is thrown
        // with the other two attached as suppressed.
        if (error == null)
           error = e;
        else
           error.addSuppressed(e);
      }
    }

    // error is still null only when there are no servers, because every loop pass either returns
    // or records an exception.
    if (error == null)
       throw new ConfigurationException("No directory servers configured?");
    throw error;
  }

  @Override
  public void checkPasswordAsUser(String principalName,
                                  String password) {
    RuntimeException error = null;
    for (LdapInterface server : servers) {
      try {
        // Same first-success rule as checkPasswordAsAdmin.
        server.checkPasswordAsUser(principalName, password);
        return;
      } catch (RuntimeException e) {
        if (error == null)
           error = e;
        else
           error.addSuppressed(e);
      }
    }

    if (error == null)
       throw new ConfigurationException("No directory servers configured?");
    throw error;
 }

  @Override
  public LdapAttributes[] getDynamicGroupMembers(LdapMemberURL url, String[] attributes, Set<LdapQueryOption> options) {
    // Get from all servers that will succeed; throw if all fail
    TractionRuntimeException lastError = null;
    ArrayList<LdapAttributes> ret = new ArrayList<LdapAttributes>();
    for (LdapInterface server : servers) {
      try {
         LdapAttributes[] la = server.getDynamicGroupMembers(url, attributes, options);
         if (ArrayUtils.isNotEmpty(la))
            ret.addAll(Arrays.asList(la));
      } catch (TractionRuntimeException e) {
        // Only TractionRuntimeException is caught; any other runtime exception stops the loop at
        // once, skipping the remaining servers.
        lastError = e;
      }
    }
    // Server A throwing and B returning two entries yields those two; A throwing and B returning
    // none rethrows A's error. Entries found on several servers are not de-duplicated.
    if (lastError != null && ret.isEmpty())
      throw lastError;
    return ret.toArray(new LdapAttributes[ret.size()]);
  }

  @Override
  public LdapAttributes[] findAttributes(String filterExpr,
                                         List<? extends LdapQueryFilterArgument> filterArgs,
                                         String[] attributes,
                                         Set<LdapQueryOption> options,
                                         int maxResults) {
    // Get from all servers that will succeed; throw if all fail
    TractionRuntimeException lastError = null;
    ArrayList<LdapAttributes> ret = new ArrayList<LdapAttributes>();
    for (LdapInterface server : servers) {
      try {
        // Each server gets the full maxResults, so two servers limited to 50 can return up to 100
        // entries combined.
        LdapAttributes[] la = server.findAttributes(filterExpr, filterArgs, attributes, options, maxResults);
        if (ArrayUtils.isNotEmpty(la))
           ret.addAll(Arrays.asList(la));
      } catch (TractionRuntimeException e) {
        lastError = e;
      }
    }
    if (lastError != null && ret.isEmpty())
      throw lastError;
    return ret.toArray(new LdapAttributes[ret.size()]);
  }

  @Override
  public LdapAttributes findAttributesSingle(String filterExpr,
                                             List<? extends LdapQueryFilterArgument> filterArgs,
                                             String[] attributes,
                                             String context,
                                             Set<LdapQueryOption> options) {
    // Return from the first server that succeeds; throw if all fail
    TractionRuntimeException lastError = null;
    for (LdapInterface server : servers) {
      try {
        LdapAttributes ret = server.findAttributesSingle(filterExpr, filterArgs, attributes, context, options);
        // A null answer moves on to the next server rather than ending the search.
        if( ret != null )
           return ret;
      } catch (TractionRuntimeException e) {
        lastError = e;
      }
    }
    // If any server threw and none found an entry, the last error is thrown even when other
    // servers answered null.
    if (lastError != null)
      throw lastError;
    return null;
  }

  @Override
  public void getAttributeByRange(String distinguishedName,
                                  String attribute,
                                  Set<LdapQueryOption> options,
                                  Collection<Object> results) {
    // Union the results from all servers
    for (LdapInterface server : servers) {
      // No errors are caught here: an exception from one server ends the loop, with earlier
      // servers' values already in results.
      server.getAttributeByRange(distinguishedName, attribute, options, results);
    }
  }

  @Override
  public LdapAttributes getAttributesOf(String distinguishedName, String[] attributes, Set<LdapQueryOption> options) {
    // Return from first server that succeeds; throw if all fail
    TractionRuntimeException lastError = null;
    for (LdapInterface server : servers) {
      try {
        LdapAttributes attrs = server.getAttributesOf(distinguishedName, attributes, options);
        // Attributes that come back invalid count as not found, so the next server is tried.
        if (attrs != null && attrs.isValid())
          return attrs;
      } catch (TractionRuntimeException e) {
        lastError = e;
      }
    }

    if (lastError != null)
      throw lastError;
    // null only when no server had valid attributes and none threw.
    return null;
  }
}
