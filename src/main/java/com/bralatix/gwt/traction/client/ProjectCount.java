/*
 * Pairs a project with a count, reading the project's names on demand.
 */
package com.bralatix.gwt.traction.client;

/** Wraps a project and a count. */
public final class ProjectCount implements ViewContent {
  public Project project;
  public int count;

  public ProjectCount() {}

  public ProjectCount(Project project, int count) {
    this.project = project;
    this.count = count;
  }

  @Override
  public String toString() {
    // Fails with NullPointerException if project is null, as after the no-argument constructor.
    return project.getName() + ":" + count;
  }

  public int getCount() {
    return count;
  }

  public String getProjectDisplayName() {
    return project.getDisplayName();
  }
}
