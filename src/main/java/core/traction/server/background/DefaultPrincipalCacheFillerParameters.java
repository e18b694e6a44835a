/*
 * Gives a principal cache filler its inputs and hooks. These are a user directory fetched through
 * a supplier when asked for, a reference time, a stream of principals named in the server ACL and
 * in every project ACL, a stream of all user principals, and calls that clear the principal and
 * permissions caches. The factory rejects a null supplier but accepts null dates and replaces them
 * with defaults. The tracker is created on first request from the requested freshness and then
 * reused by the same instance.
 */
package core.traction.server.background;

import com.google.common.collect.Streams;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.acl.AclEntry;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.Date;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

import tsi.admin.ServerAdmin;
import tsi.cache.CacheManager;
import tsi.sdk.props.AclProperty;

/**
 * An internal utility class to hold configuration/environment configuration for
 * a {@link PrincipalCacheFiller} task operation. Handles lazy access to
 * {@link PrincipalCacheFiller.Tracker} instance.
 *
 */
final class DefaultPrincipalCacheFillerParameters implements PrincipalCacheFiller.Parameters
{
    private final Supplier<? extends UserDirectory> userDirectoryProvider;

    private final Date now;

    private final Date requestedFreshness;

    private PrincipalCacheFiller.Tracker tracker;

    /**
     * This factory is the only way to construct the class. It checks the supplier here, so a
     * missing supplier fails at creation rather than at the first getUserDirectory call. Both
     * dates may be null.
     */
    public static final DefaultPrincipalCacheFillerParameters createInstance(
            Supplier<? extends UserDirectory> userDirectoryProvider,
            Date now,
            Date requestedFreshness)
    {
        Objects.requireNonNull(userDirectoryProvider, "UserDirectory provider");

        return new DefaultPrincipalCacheFillerParameters(userDirectoryProvider, now, requestedFreshness);
    }

    private DefaultPrincipalCacheFillerParameters(
            Supplier<? extends UserDirectory> userDirectoryProvider,
            Date now,
            Date requestedFreshness) 
    {
        this.userDirectoryProvider = userDirectoryProvider;
        this.now = ObjectsUtil.defaultIfNull(now, Date::new);
        // Falls back to this.now, so a null now leaves requestedFreshness at the current time too.
        this.requestedFreshness = ObjectUtils.getIfNull(requestedFreshness, this.now);
    }

    @Override
    public final UserDirectory getUserDirectory()
    {
        // The supplier is called again on every invocation, and nothing is cached, so two calls
        // can return different directories.
        return this.userDirectoryProvider.get();
    }

    @Override
    public final void clearPrincipalCache()
    {
        // The three boolean flags are passed through as they stand; CacheManager.clearServerCaches
        // decides which caches each flag selects.
        CacheManager.clearServerCaches(false, false, true);
    }

    @Override
    public final void clearPermissionsCache()
    {
        ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
    }

    @Override
    public final boolean includeAllUsers()
    {
        // This reads the server property CacheThread_preload_users and treats an unset property as
        // true.
        return SimpleProperties
                .loadBoolean(
                        ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                        "CacheThread_preload_users",
                        true);
    }

    @Override
    public final Stream<? extends Principal> getAclEntryPrincipals()
    {
        // Every entry of every ACL is mapped to its principal with no de-duplication, so a
        // principal listed in three ACLs appears three times.
        return this.getAclProperties().flatMap(prop -> prop.getAclEntries().stream())
                .map(AclEntry::getPrincipal);
    }

    @Override
    public final Stream<? extends Principal> getUserPrincipals()
    {
        return Engine.atoms.getUsers().stream().map(User_::getPrincipalImpl);
    }

    @Override
    public final Date getDate()
    {
        return this.now;
    }

    @Override
    public final PrincipalCacheFiller.Tracker getTracker()
    {
        if (null == this.tracker)
        {
            // The tracker is built only once. Later calls return the same tracker, even if they
            // come after the freshness date has passed.
            this.tracker = AsyncPrincipalCacheFiller.createTracker(this.requestedFreshness);
        }

        return this.tracker;
    }

    private final Stream<AclProperty> getAclProperties()
    {
        // The server ACL always comes first, followed by one ACL per project in the order
        // getProjects returns them.
        return Streams.concat(Stream.of(this.getServerAclProperty()), this.getProjectAclProperties());
    }

    private final AclProperty getServerAclProperty()
    {
        return Engine.journal.getJournalDataInterpreter().getAclProperty();
    }

    private final Stream<AclProperty> getProjectAclProperties()
    {
        return Engine.atoms.getProjects().stream().map(Project_::getProjectDataInterpreter)
                .map(ProjectDataInterpreter::getAclProperty);
    }
}
