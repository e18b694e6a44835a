package com.bralatix.sdk.view.portlet.rss;

/**
 * Rarely used portlet tag.
 */
@Deprecated
public abstract class RSSTextInput
{
    /**
     * rdf:about identifier of the textinput element.
     */
    public abstract String rdfabout();
    
    public abstract String title();
    public abstract String description();
    /**
     * Name of the form field the text input submits.
     */
    public abstract String name();
    public abstract String link();

    
/*    <textinput>
      <title>
      <description>
      <name>
      <link>
    </textinput>
*/
}
