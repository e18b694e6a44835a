/*
 * Loop tag over the label groups of the current project, falling back to the journal request's
 * project, that makes each group the current label group during its iteration.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public final class ProjectLabelGroupsTag extends SimpleIteratorLoopTag<LabelGroup> {

  public ProjectLabelGroupsTag(Configuration config) {
    super(config);
  }

  @Override
  protected void modifyScope(Scope scope, Iterable<? extends LabelGroup> values, LabelGroup group, int loopCounter) {
    // Label-name tags read the current label group from the scope, so inside this loop they list
    // that group's labels.
    scope.setCurrent(LabelGroup.class, group);
  }

  @Override
  protected Iterable<? extends LabelGroup> getValues(Scope scope, Scope localScope) {
    Project project = scope.getCurrentProject();
    if (project == null) project = scope.getCurrentJournalRequest().getProject();
    return project.getLabelGroups(scope.getContext());
  }

}
