package com.bralatix.sdk.config;

import com.bralatix.sdk.admin.ProjectTemplate;

import java.util.List;

/**
 * A factory for returning the project templates known to this server.
 *
 */
public interface ProjectTemplateFactory
{
    /**
     * Return the project template with the specified name.
     *
     * @param name the name of the project template to return
     *
     * @return the project template with the specified name or null
     */
    ProjectTemplate getTemplate(String name);

    /**
     * Return all available project templates.
     *
     * @return a list of all project templates.
     */
    List<ProjectTemplate> getAllTemplates();

    /**
     * Return the project templates that can be used when a new project
     * is created via the gui
     *
     * @return a list of the project templates that can be used to create
     *         a new project
     */
    List<ProjectTemplate> getSelectableTemplates();
}
