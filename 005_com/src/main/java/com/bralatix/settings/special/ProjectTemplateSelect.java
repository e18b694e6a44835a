/*
 * Supplies the selectable project templates from the server configuration's template factory as
 * the choices of a configured-element select; the context argument is not used.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.List;

public final class ProjectTemplateSelect
    extends ConfiguredElementSelect<ProjectTemplate>
{

    @Override
    protected final List<? extends ProjectTemplate> getElements(final Context context)
    {
        return ServerConfiguration.getInstance().getProjectTemplateFactory().getSelectableTemplates();
    }
}
