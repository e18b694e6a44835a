package com.jalnero.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.FilteringProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Select project tag that offers only the trip report projects on a FORM.
 * <p/>
 * The project IDs come from the journal property "tripreport_projects";
 * if "tripreport_projects_store_unused" is set, the listed projects are
 * excluded instead of included.
 */
public class SelectProjectTripReport extends SelectProject {

  /**
   * Returns the projects the user can author in, filtered by the
   * configured trip report project list.
   */
  public static final ProjectIterator getTripReportProjects(Context context) {
    // Starts from the projects the user can author in, so the result never holds a project outside
    // that set.
    return new FilteringProjectIterator(
      context.getProjects().getAuthorIterator(),
      getFilter(context));
  }

  private static final Predicate<? super Project> getFilter(Context context) {
    boolean storeUnused =
      SimpleProperties.loadBoolean(
          context.getJournal().getJournalProperties(),
          "tripreport_projects_store_unused");

    Set<Project> eligibleProjects = getEligibleProjects(context);

    // When the flag is true, the listed projects are the unused ones: every authorable project
    // except them passes. When it is false, only the listed projects pass.
    if (storeUnused) {
      return PredicatesUtil.onlyOtherThanThese(eligibleProjects);
    } else {
      return PredicatesUtil.onlyThese(eligibleProjects);
    }
  }

  private static final Set<Project> getEligibleProjects(Context context) {
    IntFunction<Project> toProj =
        (id) -> context.getSdkFactory().createProject(id);

    // Each entry of "tripreport_projects" is converted to an integer project id. Ids that yield an
    // invalid project are dropped, and duplicate ids collapse into one set element.
    return
      SimpleProperties.loadSet(
          context.getJournal().getJournalProperties(),
          "tripreport_projects")
        .stream().
        mapToInt(NativeTypeConversion.STRING2INT).
        mapToObj(toProj).
        filter(Project::isValid).
        collect(Collectors.toSet());
  }

  public SelectProjectTripReport(Configuration config) {
    super(config);
  }

  @Override
  protected final ProjectIterator getProjectIterator(Scope scope) {
    return getTripReportProjects(scope.getContext());
  }
}
