package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

/**
 * @generated
 */
public final class Select_ProjectSet_reclassify extends SelectProject {
    public Select_ProjectSet_reclassify(Configuration config) {
        super(config);
    }


  @Override
  protected final ProjectIterator getProjectIterator(Scope scope) {
    return getObjectWithDefaultErrorHandling(scope, () ->
      scope.getContext().getProjects().getReclassifyIterator(),
      null);
  }

}
