/*
 * Pairs a project with a file path relative to it, and builds the target id through
 * ActivityRecordManager and a label that joins the project's display name with that path.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.Project;

class ProjectShareFile extends ProjectAssociatedTarget
{
	private final String relativePath;;
	
	public ProjectShareFile(Project proj, String relativePath)
	{
		super(proj);
		this.relativePath = relativePath;;
	}
	public String getId()
	{
		return ActivityRecordManager.getId(getProject(), this.relativePath);
	}
	public String getDisplayName()
	{
		return getProject().getDisplayName() + " shared file " + this.relativePath;
	}
}
