/*
 * Iterates over the selectable project templates from the server's factory, sorted unless
 * sort="false", and makes each the current ProjectTemplate in scope, in addition to the current
 * ConfiguredElement the base loop sets.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

public class ProjectTemplatesTag extends ConfiguredElementsTag<ProjectTemplate> {

    public ProjectTemplatesTag(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected Iterable<? extends ProjectTemplate> getValues(Scope scope, Scope underlyingScope) {
        return getSorted(scope, ServerConfiguration.getInstance().getProjectTemplateFactory().getSelectableTemplates());
    }

    @Override
    protected void modifyScopeForElement(Scope underlyingScope, ProjectTemplate current) {
        underlyingScope.setCurrent(ProjectTemplate.class, current);
    }
}
