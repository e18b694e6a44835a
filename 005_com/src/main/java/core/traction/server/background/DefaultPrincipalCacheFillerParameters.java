/*
 * Supplies the inputs a principal cache filler run reads: the user directory, fetched through a
 * supplier on each call, the capture time and requested freshness, cache-clearing hooks, and
 * streams of principals taken from users and from server and project ACL entries. Capture time
 * defaults to the creation time and requested freshness to the capture time, so neither date
 * getter returns null. A tracker is created on first request and then reused for the life of the
 * object.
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

final class DefaultPrincipalCacheFillerParameters implements PrincipalCacheFiller.Parameters {

	public static final DefaultPrincipalCacheFillerParameters createInstance(
			Supplier<? extends UserDirectory> userDirectoryProvider, Date captureTime, Date requestedFreshness) {
		
		// Only the supplier is required; null dates are replaced in the constructor.
		Objects.requireNonNull(userDirectoryProvider, "UserDirectory provider");
		return new DefaultPrincipalCacheFillerParameters(userDirectoryProvider, captureTime, requestedFreshness);
	}

	private final Supplier<? extends UserDirectory> userDirectoryProvider;

	private final Date now;

	private final Date requestedFreshness;

	/**
	 * Created on the first getTracker call, so one parameters object keeps one tracker, and its
	 * processed-principal count, across a run.
	 */
	private PrincipalCacheFiller.Tracker tracker;

	private DefaultPrincipalCacheFillerParameters(Supplier<? extends UserDirectory> userDirectoryProvider, Date captureTime, Date requestedFreshness) {
		this.userDirectoryProvider = userDirectoryProvider;
		this.now = ObjectsUtil.defaultIfNull(captureTime, Date::new);
		// Uses now, so if both are null the requested freshness defaults to the capture time.
		this.requestedFreshness = ObjectUtils.defaultIfNull(requestedFreshness, now);
	}

	@Override
	public final UserDirectory getUserDirectory() {
		return userDirectoryProvider.get();
	}

	@Override
	public final void clearPrincipalCache() {
		CacheManager.clearServerCaches(
				false,
				false,
				true);
	}

	@Override
	public final void clearPermissionsCache() {
		ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
	}

	@Override
	public final boolean includeAllUsers() {
		// Server property read on each call, true when unset.
		return SimpleProperties.loadBoolean(
				ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
				"CacheThread_preload_users", true);
	}
	
	@Override
	public final Stream<? extends Principal> getAclEntryPrincipals() {
		// The server ACL comes first, then each project's; one principal is produced per entry, so
		// a principal named in several entries appears once for each.
		return getAclProperties()
				.flatMap(prop -> prop.getAclEntries().stream())
				.map(AclEntry::getPrincipal);
	}
	
	@Override
	public final Stream<? extends Principal> getUserPrincipals() {
		return Engine.atoms.getUsers().stream()
				.map(User_::getPrincipalImpl);
	}
	
	@Override
	public final Date getDate() {
		return now;
	}
	
	@Override
	public final PrincipalCacheFiller.Tracker getTracker() {
		if (tracker == null) {
			tracker = AsyncPrincipalCacheFiller.createTracker(requestedFreshness);
		}
		return tracker;
	}
	
	private final Stream<AclProperty> getAclProperties() {
		return Streams.concat(Stream.of(getServerAclProperty()), getProjectAclProperties());
	}
	
	private final AclProperty getServerAclProperty() {
		return Engine.journal.getJournalDataInterpreter().getAclProperty();
	}
	
	private final Stream<AclProperty> getProjectAclProperties() {
		return Engine.atoms.getProjects().stream()
				.map(Project_::getProjectDataInterpreter)
				.map(ProjectDataInterpreter::getAclProperty);
	}
}
