/*
 * Lists projects for a tag using the same trip report filter that SelectProjectTripReport applies,
 * so both tags offer the same authorable projects.
 */
package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Projects tag that lists only the trip report projects.
 */
public final class ProjectsTripReport extends AbstractProjectsTag {

  public ProjectsTripReport(Configuration config) {
    super(config);
  }

  @Override
  public final ProjectIterator getProjectIterator(Scope scope) {
    // A fresh filtered iterator is built on each call, rereading the journal properties.
    return SelectProjectTripReport.getTripReportProjects(scope.getContext());
  }

}
