/*
 * Provides two ready-made implementations of the Permissions interface: one shared instance that
 * grants everything and one, built per call, limited to server-level permissions. The grant-all
 * instance answers every check with true and lists projects by querying Engine.atoms through an
 * optional filter. The restricted instance keeps only server permissions from the set it is given,
 * refuses project-scoped checks and reports no projects. Callers obtain both through the static
 * factory methods at the end.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class PermissionsUtil {
	/**
	 * Stateless and shared by all callers; permission arguments are ignored throughout, and
	 * getPermissions returns the full project or server set from Permission.
	 */
	private static final Permissions ALL_PERMISSIONS = new Permissions() {

		@Override
		public final boolean hasPermission( Project project, Permission p ) { return true; }

		@Override
		public final boolean hasAnyPermission( Project project, Set<Permission> p ) { return true; }

		@Override
		public final boolean hasPermission( Permission p ) { return true; }

		@Override
		public final boolean hasAnyPermission( Set<Permission> p ) { return true; }

		@Override
		public final Set<Permission> getPermissions( Project project ) { return Permission.getProjectPermissions(); }

		@Override
		public final Set<Permission> getPermissions() { return Permission.getServerPermissions(); }

		@Override
		public final Set<? extends Project> getProjects( Set<Permission> p, Predicate<? super Project> filter ) { return getAllProjects( filter ); }

		@Override
		public final Set<? extends Project> getActiveProjects( Set<Permission> p ) { return getAllProjects( ActiveStatusFilter.ACTIVE ); }

		@Override
		public final Set<? extends Project> getActiveProjects( Permission p ) { return getAllProjects( ActiveStatusFilter.ACTIVE ); }

		// Every call queries Engine.atoms again and copies the result into a LinkedHashSet, which
		// keeps the returned order and collapses duplicates.
		private final Set<? extends Project> getAllProjects( Predicate<? super Project> filter ) { 
			List<? extends Project_> all = Engine.atoms.getProjects( filter );
			return new LinkedHashSet<>( all );
		}

		@Override
		public final boolean hasActiveProject( Permission p ) { return true; }

		@Override
		public final boolean hasAnyActiveProject( Set<Permission> p ) { return true; }

		@Override
		public final boolean isServerAdmin() { return true; }

	};

	private static final class SpecificServerPermissionsOnly implements Permissions {
		/**
		 * Filled only by the constructor; getPermissions hands out this set itself, so a caller
		 * that modifies it changes later answers.
		 */
		private final Set<Permission> perms = new LinkedHashSet<>();

		/**
		 * Any permission whose isServerPermission() is false is dropped silently, and a null set
		 * throws NullPointerException from the loop.
		 */
		private SpecificServerPermissionsOnly( Set<Permission> perms) {
			for ( Permission p : perms ) {
				if ( p.isServerPermission() ) {
					this.perms.add( p );
				}
			}
		}

		@Override
		public final boolean hasPermission( Project project, Permission perm ) { 
			// A null project means a server-level check against the kept set; any real project
			// yields false because no project permissions are kept.
			return project == null ? hasPermission( perm ) : false; 
		}

		@Override
		public final boolean hasAnyPermission( Project project, Set<Permission> perms ) { 
			return project == null ? hasAnyPermission( perms ) : false; 
		}

		@Override
		public final boolean hasPermission( Permission perm ) {
			return perms.contains( perm ); 
		}

		@Override
		public final Set<Permission> getPermissions( Project project ) { 
			// A new empty EnumSet on each call, so callers may modify it freely.
			return EnumSet.noneOf( Permission.class ); 
		}

		@Override
		public final Set<Permission> getPermissions() { 
			return perms;
		}

		@Override
		public final Set<? extends Project> getProjects( Set<Permission> perms, Predicate<? super Project> filter ) { return Collections.emptySet(); }

		@Override
		public final Set<? extends Project> getActiveProjects( Permission perm ) { return Collections.emptySet(); }

		@Override
		public final Set<? extends Project> getActiveProjects( Set<Permission> perms ) { return Collections.emptySet(); }

		@Override
		public final boolean hasActiveProject( Permission perm ) { return false; }

		@Override
		public final boolean hasAnyActiveProject( Set<Permission> perms ) { return false; }

		/**
		 * True only if SERVERADMIN survived the constructor's server-permission filter.
		 */
		@Override
		public final boolean isServerAdmin() { return perms.contains( Permission.SERVERADMIN ); }
	}

	public static final Permissions allPermissions() {
		return ALL_PERMISSIONS;
	}

	/**
	 * Alias that returns the same shared grant-all instance.
	 */
	public static final Permissions getSuperuserPermissions() {
		return allPermissions();
	}

	public static final Permissions getSpecificServerPermissionsOnly(final Set<Permission> perms ) {
		// Builds a new instance on each call; the given set is read once, so later changes to it
		// don't affect the result.
		return new SpecificServerPermissionsOnly( perms );
	}

}
