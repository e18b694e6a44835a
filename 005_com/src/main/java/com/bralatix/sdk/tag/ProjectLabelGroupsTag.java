/*
 * Loops over the label groups of the current project, or of the journal request's project when
 * none is current. It makes each group the scope's current LabelGroup in turn, so nested tags such
 * as LabelNameSetTag read that group's labels.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.Arrays;

public final class ProjectLabelGroupsTag
    extends
    SimpleIteratorLoopTag<LabelGroup> {

  @Override
  protected void modifyScope(final Scope scope,
                             @SuppressWarnings("unused") final Iterable<? extends LabelGroup> values,
                             final LabelGroup group,
                             @SuppressWarnings("unused") final int loopCounter) {
    scope.setCurrent(LabelGroup.class,
        group);
  }

  @Override
  protected Iterable<? extends LabelGroup> getValues(
                                                     final Scope scope,
                                                     @SuppressWarnings("unused") final Scope localScope) {
    Project project = scope.getCurrentProject();
    if (project == null) {
      project = scope.getCurrentJournalRequest().getProject();
    }
    // Groups are visited in the order getLabelGroups returns them.
    return Arrays.asList(project.getLabelGroups(scope.getContext()));
  }
}
