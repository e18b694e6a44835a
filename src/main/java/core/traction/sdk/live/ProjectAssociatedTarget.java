package core.traction.sdk.live;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.live.Target;

/**
 * Targets that are associated with a project (rather than with an entry); the project is their
 * container.
 */
public abstract class ProjectAssociatedTarget implements Target
{
  private final Project project;

  protected ProjectAssociatedTarget(Project project)
  {
    this.project = project;
  }

  /**
   * The target for a file shared within the project, at the given path relative to the project's
   * share.
   */
  public static final ProjectAssociatedTarget forShareFile(Project project, String relativePath)
  {
    return new ProjectShareFile(project, relativePath);
  }

  /**
   * The target for the project itself; it is its own container.
   */
  public static final ProjectAssociatedTarget forProject(Project project)
  {
    return new ProjectAssociatedTarget(project)
    {
      @Override
      public final String getId()
      {
        return getContainerId();
      }

      @Override
      public final String getDisplayName()
      {
        return getContainerDisplayName();
      }
    };
  }

  public final Project getProject()
  {
    return project;
  }

  @Override
  public final String getContainerId()
  {
    return ActivityRecordManager.getId(project);
  }

  @Override
  public final String getContainerDisplayName()
  {
    return project.getDisplayName();
  }

  @Override
  public final String toString()
  {
    return getId() + " (" + getContainerId() + ")";
  }

  @Override
  public final boolean equals(Object other)
  {
    if (!(other instanceof ProjectAssociatedTarget))
    {
      return false;
    }
    return getId().equals(((ProjectAssociatedTarget) other).getId());
  }

  @Override
  public final int hashCode()
  {
    return getId().hashCode();
  }
}
