/*
 * Pairs a project with a description and a logo, and returns the description shortened to a
 * character limit on request.
 */
package com.bralatix.gwt.traction.client;

public final class ProjectDetails
	implements ViewContent
{

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public ProjectDetails() {}

	public ProjectDetails(Project project, String description, ImageDetails logo) {
		this.project = project;
		this.description = description;
		this.logo = logo;
	}

	public Project project;

	public String description;

	public ImageDetails logo;

	public String getDescription(int maxCharacters) {
		if (description == null) {
			return null;
		}
		else if (maxCharacters <= 0 || description.length() <= maxCharacters) {
			return description;
		}
		else {
			// Keeps maxCharacters - 3 characters and adds three dots, so 10 characters with a
			// limit of 8 gives 5 plus "...", 8 in all.
			return description.substring(0, maxCharacters - 3) + "...";
		}
	}

}
