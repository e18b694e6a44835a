/*
 * Supplies the project templates that the server-wide template factory marks as selectable, as the
 * elements of a ConfiguredElementSelect.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.Collection;

/**
 * Select a template for a new project.
 */
public final class ProjectTemplateSelect extends ConfiguredElementSelect<ProjectTemplate> {

	// STRUCTORS

	public ProjectTemplateSelect(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	protected final Collection<? extends ProjectTemplate> getElements(final Context ctx) {
		// The context is not used; the collection comes from the ServerConfiguration singleton, so
		// it does not vary with the context passed in.
		return ServerConfiguration.getInstance().getProjectTemplateFactory().getSelectableTemplates();
	}
}
