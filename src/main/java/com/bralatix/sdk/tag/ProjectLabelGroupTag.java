/*
 * Scope tag that finds a label group by exact name in the current project, or in the journal
 * request's project when none is current, and makes it the current label group.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class ProjectLabelGroupTag extends BooleanScopeTag {

  static public final String ATTR_NAME = "name";

  public ProjectLabelGroupTag(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    String name = getAttributeValue(ATTR_NAME, scope);
    // Without a name or without any project, the tag is false and the scope is left untouched.
    if (name == null) return false;
    Project project = scope.getCurrentProject();
    if (project == null) {
      project = scope.getCurrentJournalRequest().getProject();
    }
    if (project == null) return false;
    for (LabelGroup group : project.getLabelGroups(scope.getContext())) {
      if (group.getName().equals(name)) {
        scope.setCurrent(LabelGroup.class,group);
        return true;
      }
    }
    return false;
  }
}
