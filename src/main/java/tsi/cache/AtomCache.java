/*
 * Groups the project, user and label-name caches of one admin factory and keeps them in step with
 * changes. The constructor wires each present sub-cache to the matching admin manager's event
 * stream and subscribes to the engine event bus, so a cache-clear event naming the general cache
 * type resets all of them. Any sub-cache may be null and is then skipped.
 */
package tsi.cache;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.CacheType;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.admin.AdminFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

public abstract class AtomCache<D, P extends Project_, U extends User_, L extends LabelName_> {

	private final ProjectCache<D, P> projects;
	private final UserCache<D, U> users;
	private final LabelNameCache<D, P, L> labelNames;

	/**
	 * Label names get both project and label manager events, while projects and users get one
	 * stream each.
	 */
	public AtomCache(AdminFactory<D, U, P, L, ?> admin, ProjectCache<D, P> projects, UserCache<D, U> users, LabelNameCache<D, P, L> labelNames) {
		this.projects = projects;
		this.users = users;
		this.labelNames = labelNames;
		Engine.events.register(cacheClearListener());
		if (projects != null) {
			projects.registerAdminEventListeners(admin.getProjectManager().events());
		}
		if (users != null) {
			users.registerAdminEventListeners(admin.getUserManager().events());
		}
		if (labelNames != null) {
			labelNames.registerAdminEventListeners(admin.getProjectManager().events(), admin.getLabelManager().events());
		}
	}

	private final Object cacheClearListener() {
		return new Object() {
			@Subscribe
			public final void handleCachesClearedEvent(CachesClearedEvent event) {
				if (event.getTypes().contains(CacheType.GENERAL)) {
					AtomCache.this.reset();
				}
			}
		};
	}

	public final ProjectCache<D, P> getProjects() {
		return projects;
	}

	public final UserCache<D, U> getUsers() {
		return users;
	}

	public final LabelNameCache<D, P, L> getLabelNames() {
		return labelNames;
	}

	public final void reset() {
		if (projects != null) {
			projects.reset();
		}
		if (users != null) {
			users.reset();
		}
		if (labelNames != null) {
			labelNames.reset();
		}
	}
}
