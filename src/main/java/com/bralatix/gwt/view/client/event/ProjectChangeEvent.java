/*
 * Carries a project and its permissions to ProjectChangeHandler listeners, built directly or from
 * RootData through createInstance. The event bus routes it by the shared static TYPE, and dispatch
 * hands the event to each handler's onProjectChange.
 */
package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.view.client.rpc.RootData;

public class ProjectChangeEvent extends GwtEvent<ProjectChangeHandler> {

	/**
	 * The one instance returned by both getType, used when registering handlers, and
	 * getAssociatedType, used when firing, so handlers receive only events whose type is this same
	 * object.
	 */
	private static Type<ProjectChangeHandler> TYPE = new Type<ProjectChangeHandler>();

	public static final Type<ProjectChangeHandler> getType() {
		return TYPE;
	}

	private Project project;
	private Permissions permissions;

	public ProjectChangeEvent(Project project, Permissions permissions) {
		this.project = project;
		this.permissions = permissions;
	}

	/**
	 * The single target project of the new root data with its permissions; both are null when the
	 * request targets no single project.
	 */
	public static final ProjectChangeEvent createInstance(RootData rootData) {
		final RootData.TargetProjects projects = rootData.targetProjects;
		// Without a target projects section no lookup is made, and both fields stay null.
		return (projects != null) ? new ProjectChangeEvent(projects.getSingleProject(), projects.getSingleProjectPermissions())
				: new ProjectChangeEvent(null, null);
	}

	public Project getProject() {
		return project;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	@Override
	public final Type<ProjectChangeHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(ProjectChangeHandler handler) {
		handler.onProjectChange(this);
	}

}
