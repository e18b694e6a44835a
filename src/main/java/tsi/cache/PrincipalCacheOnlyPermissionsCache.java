/*
 * A permissions cache that keeps only the principal and user mapping inherited from
 * AbstractPermissionsCache. It is built with PermissionsProvider.NONE, and setProjectMax does
 * nothing. Every permission query, project, user or full expiry, and stats population it overrides
 * throws UnsupportedOperationException. Callers must keep to the principal-mapping methods it does
 * not override.
 */
package tsi.cache;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;

import core.traction.journal.admin.JournalInfo;

import java.util.function.Predicate;

public final class PrincipalCacheOnlyPermissionsCache extends AbstractPermissionsCache
{

    public PrincipalCacheOnlyPermissionsCache(JournalInfo<?> journalInfo)
    {
        super(journalInfo, PermissionsProvider.NONE);
    }

    /**
     * A no-op rather than an exception, so configuring a project limit succeeds even though no
     * project data is kept.
     */
    @Override
    public final void setProjectMax(int max)
    {
        // ignore
    }

    @Override
    public final long getProjectPermissions(int userId, short projectId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int[] getProjectUsers(long desiredPermissionsMask, short projectId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final short[] getProjects(int userId, long desiredPermissionsMask, Predicate<? super Project> active)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasActiveProject(int userId, long desiredPermissionsMask)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long getServerPermissions(int userId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int[] getServerUsers(long desiredPermissionsMask)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void expireProject(short projectId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void expireUser(int userId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void expireAll()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This hook throws as well, so anything inherited that fills statistics through it fails here.
     */
    @Override
    protected final void populateStats(PermissionsCacheStats stats)
    {
        throw new UnsupportedOperationException();
    }

}
