/*
 * Loops over the selectable project templates from the server configuration, sorted by default;
 * each template becomes the current configured element and also the current ProjectTemplate for
 * the child content.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A loop over the selectable project templates.
 */
public class ProjectTemplatesTag extends ConfiguredElementsTag<ProjectTemplate>
{
  @Override
  protected Iterable<? extends ProjectTemplate> getValues(Scope scope, Scope parentScope)
  {
    return getSorted(scope, ServerConfiguration.getInstance()
        .getProjectTemplateFactory()
        .getSelectableTemplates());
  }

  @Override
  protected void modifyScopeForElement(Scope scope, ProjectTemplate element)
  {
    scope.setCurrent(ProjectTemplate.class, element);
  }
}
