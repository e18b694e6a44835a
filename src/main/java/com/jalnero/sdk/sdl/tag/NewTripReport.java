package com.jalnero.sdk.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.tag.NewNormalEntryTag;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

/**
 * Tag library backend to display the trip report FORM.  Leverages the
 * normal entry version, but only allows posting to trip report projects.
 */
public class NewTripReport extends NewNormalEntryTag {

  /**
   * Copies the filtered iterator into a set so membership can be tested. It is rebuilt on every
   * call, so property changes take effect at once.
   */
  private static final Set<Project> getTripReportProjects(Context context) {
    return ImmutableSet.copyOf(SelectProjectTripReport.getTripReportProjects(context));
  }

  public NewTripReport(Configuration config) {
    super(config);
  }

  @Override
  protected final Project getPostProject(Scope scope, EditFormData userData) {
    // The parent's choice is kept only if it is a trip report project; otherwise null is returned,
    // the same as when the parent finds none.
    Project posterProject = super.getPostProject(scope, userData);
    if (posterProject == null) {
      return null;
    }
    Context context = scope.getContext();
    if (getTripReportProjects(context).contains(posterProject)) {
      return posterProject;
    }

    return null;
  }
}
