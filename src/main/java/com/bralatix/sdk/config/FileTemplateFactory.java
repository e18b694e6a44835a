package com.bralatix.sdk.config;

import com.bralatix.sdk.view.Stylesheet;

import java.util.List;

/**
 * A factory to retrieve file templates like stylesheet templates
 * that can be applied to new projects.
 *
 */
public interface FileTemplateFactory
{
    /**
     * Get a list of the stylesheets for the stylesheet template with
     * the specified name
     *
     * @param stylesheetTemplateName the name of the stylesheet template
     *                               for which to load the stylesheets
     *
     * @return all stylesheets for the specified stylesheet template
     */
    List<Stylesheet> getStylesheets(String stylesheetTemplateName);
}
