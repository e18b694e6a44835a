package com.bralatix.gwt.pillbox.client;

import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

/**
 * A PillBox for Project objects
 */
public class ProjectPillBox extends PillBox<Project, ProjectOracle, ProjectSearch> {

	/**
	 * Factory method
	 * 
	 * @return
	 */
	public static final ProjectPillBox createDefaultInstance() {
		return createInstanceWithDefaultPair(SimpleSuggestBoxFactory.createForProject());
	}
	
	/**
	 * Factory method
	 * 
	 * @return
	 */
	public static final ProjectPillBox createInstanceWithDefaultPair(ProjectSearch search) {
		// By default a project's name is also its value.
		return createInstance(search, Project.getNameAsValue());
	}
	
	/**
	 * Factory method
	 * 
	 * @return
	 */
	public static final ProjectPillBox createInstance(ProjectSearch search, DisplayValuePairProvider<Project> pair) {
		return new ProjectPillBox(search, pair);
	}
	
	/**
	 * Private, so the static factory methods are the only way to construct one.
	 */
	private ProjectPillBox(ProjectSearch search, DisplayValuePairProvider<Project> pair) {
		super(search, pair);
	}
	
	/**
	 * Add the CSS style name from the container object
	 */
	public void addStyleName(UIObject container) {
		super.addStyleName(container);
		// The base style is added first, then the project style; a container argument is needed
		// here, unlike in the base method.
		container.addStyleName("pillbox-project");
	}
	
	/**
	 * Only show projects where the given permission is allowed
	 * @param perm
	 */
	public void setPermission(Permission perm) {
		// Limits suggestions to projects that allow the given permission.
		getInput().setRequiredPermission(perm);
	}
}
