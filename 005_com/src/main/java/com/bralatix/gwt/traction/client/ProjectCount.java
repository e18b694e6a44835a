package com.bralatix.gwt.traction.client;

/**
 * Encapsulates a count for an individual project.
 *
 */
public final class ProjectCount
	implements ViewContent
{

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public ProjectCount() {}

	public ProjectCount(Project project, int count) {
		this.project = project;
		this.count = count;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if project is null.
		return project.getName() + ':' + count;
	}

	public Project project;
	public int count;

}
