package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.Project;

/**
 * Announces a new current project together with the permissions that apply to it, so handlers need
 * not look them up separately.
 */
public class ProjectChangeEvent extends GwtEvent<ProjectChangeHandler> {

	/**
	 * One shared type key for all instances; handlers registered under it receive every fired
	 * event.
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
