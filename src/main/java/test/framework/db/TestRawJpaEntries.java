/*
 * Tag that queries the database for entries of type 0 that are not hidden, keeps those the current
 * user may read, and stores their TractionIds in a scope variable. eval resolves the variable name
 * from the set attribute and stores there the list built by getJpaEntryIds. That method runs the
 * query through the repository entity manager. It then checks each result against the security
 * manager taken from the scope's context.
 */
package test.framework.db;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.DbEntryInfo;
import core.traction.db.jpa.JpaEntry;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import tsi.sdk.TractionSecurityManager_;

/**
 * Test tag that stores the ids of the visible, non-hidden JpaEntry elements in a DB in a scope variable
 */
public class TestRawJpaEntries extends Tag {

  public TestRawJpaEntries(Configuration config) {
    super(config);
  }

    public static final String ATTR_SET = "set";

    /** {@inheritDoc} */
    public final void eval( final Scope scope, final PrintWriter out)
         throws IOException {
            
        scope.setVariable(getAttributeValue(ATTR_SET, scope, "jpaentries"), this.getJpaEntryIds(scope));
    }

    /** Returns the TractionIds of the non-hidden entries the current user may read */
    protected List<TractionId> getJpaEntryIds(final Scope scope) {
        Query query;
        List<JpaEntry> results;
        String oql;
        EntityManager em;

        // Ordering by creation date fixes the order of the returned ids, since the filter loop
        // below keeps the result order.
        oql = "select E from JpaEntry E where E.entryType = 0 and E.hidden = false order by E.entryCreateDate";
        em = DbEngine.getRepositoryQueryManager().getEntityManager();
        query = em.createQuery(oql);
        try {
            results = (List<JpaEntry>) query.getResultList();
        } catch (Exception  ex) {
            Debug.jpa.println("Could not retrieve JpaEntry objects:");
            ex.printStackTrace(Debug.jpa);
            results = new ArrayList<JpaEntry>();
        }
        TractionSecurityManager_ security = (TractionSecurityManager_) (Object) scope.getContext().getSecurityManager();

        // keep the entries the user may read, as TractionIds
        ArrayList<TractionId> ret = new ArrayList<TractionId>();
        for (JpaEntry je : results) {
            // Each entry is wrapped in a DbEntryInfo and checked in PERMISSION mode; entries the
            // check refuses are dropped.
            if (ReadEntryPermission.checkEntryVisibleToUser(new DbEntryInfo(je, false), security, -1, false, PermissionsTestModerationMode.PERMISSION).isAllowed()) {
                ret.add(je.getTractionId().toTractionId());
            }
        }
        return ret;
    }
}
