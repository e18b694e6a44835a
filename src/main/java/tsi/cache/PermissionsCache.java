/*
 * Declares a cache of numeric permission masks per user, both per project and server-wide,
 * together with the mapping between principals and users. It also has methods that expire project,
 * user, whole-cache or principal entries. Nested types publish its statistics over JMX: a provider
 * registers one bean, and that bean's getters each fetch the statistics of whichever cache
 * ServerAdmin's journal info currently holds.
 */
package tsi.cache;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;

import core.traction.journal.atom.User_;

import java.util.function.Predicate;

import tsi.admin.ServerAdmin;

public interface PermissionsCache
{
    
    PermissionsCacheStats getStats();
    
    // General user info
    
    void setProjectMax(int max);
    User_ getUserFromPrincipal(Principal p);
    Principal getPrincipalFromUser(User_ u);
    void setPrincipalForUser(User_ u, Principal p);
    
    // Permissions queries
    
    long getProjectPermissions(int userId, short projectId);
    
    int[] getProjectUsers(long desiredPermissionsMask, short projectId);
    
    short[] getProjects(int userId, long desiredPermissionsMask,
            Predicate<? super Project> active);
    boolean hasActiveProject(int userId, long desiredPermissionsMask);
    
    long getServerPermissions(int userId);
    int[] getServerUsers(long desiredPermissionsMask);
    
    // Invalidations
    
    void expireProject(short projectId);
    void expireUser(int userId);
    void expireAll();
    void expirePrincipalMappings();
    
    /**
     * The four attributes exposed over JMX, each read from a field of PermissionsCacheStats.
     */
    interface PermissionsCacheDataMBean
    {
        long getTotalByteSize();
        int getNumProjects();
        int getNumUsersKnown();
        int getNumPrincipals();
    }
    final class PermissionsCacheData implements PermissionsCacheDataMBean
    {
        /**
         * Looked up again on every call, so a replaced cache is reported without re-registering
         * the bean; the four getters may therefore read different snapshots.
         */
        private final PermissionsCacheStats stats()
        {
            return ServerAdmin.getJournalInfo().getPermissionsCache().getStats();
        }

        @Override public final long getTotalByteSize()
        {
            return stats().totalByteSize;
        }
        @Override public final int getNumProjects()
        {
            return stats().numProjects;
        }
        @Override public final int getNumUsersKnown()
        {
            return stats().numUsersKnown;
        }
        @Override public final int getNumPrincipals()
        {
            return stats().numPrincipals;
        }
    }
    final class CurrentPermissionsCacheJmxBeanProvider extends JmxBeanProvider
    {
        /**
         * One bean per provider; it holds no data of its own.
         */
        private final PermissionsCacheDataMBean stats = new PermissionsCacheData();

        public CurrentPermissionsCacheJmxBeanProvider(Configuration config)
        {
            super(config);
        }
        @Override
        public final void registerJmxBeans(JmxRegistry registry)
        {
            registry.addMBean(stats);
        }
    }
}
