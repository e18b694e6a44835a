package com.bralatix.sdk.tag;

import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class ProjectLabelGroupTag
    extends
    BooleanScopeTag {

  public static final String ATTR_NAME = "name";

  @Override
  public boolean isTrue(final Scope scope) {
    // we need the name of the label group
    final String name = getAttributeValue(ATTR_NAME, scope);
    if (name == null) {
      return false;
    }

    // first, check for a current project; if not, use the journal request's
    // project
    Project project = scope.getCurrentProject();
    if (project == null) {
      project = scope.getCurrentJournalRequest().getProject();
    }
    if (project == null) {
      return false;
    }

    // walk the label groups of the project looking for name
    final LabelGroup[] groups = project.getLabelGroups(scope.getContext());
    for (final LabelGroup group : groups) {
      // Exact, case-sensitive match; only the first group with the name becomes current.
      if (group.getName().equals(name)) {
        scope.setCurrent(LabelGroup.class, group);
        // stop the loop -- only want the first
        return true;
      }
    }
    return false;
  }

}
