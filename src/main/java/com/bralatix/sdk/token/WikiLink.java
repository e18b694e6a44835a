/*
 * Holds a wiki link's name, label and optional project, and writes it in two text forms: a token
 * form "[[/'name' style=wikilink ...]]" and a wiki form "[[project:name|label]]". The final print
 * methods wrap the IOException-throwing Impl methods through IOUtil.runIOOperationSafe. The string
 * getters build their text in a StringBuilder through those print methods. Subclasses can change
 * either format by overriding its Impl method.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringEscapeUtil;

import java.io.IOException;

public class WikiLink
{
    /**
     * These characters are escaped in the name for the wiki form, where ':' separates the project
     * and '|' the label.
     */
    public static final String ESCAPED_CHARS_IN_NAME = ":|~";

    public static final String ATTR_LABEL = "label";
    public static final String ATTR_STYLE = "style";

    public String name = null;
    public String label = null;
    public String project = null;


    public String getRsText() {
        StringBuilder buff = new StringBuilder();
        printRsText( buff );
        return buff.toString();
    }

    public final void printRsText( Appendable out ) {
        IOUtil.runIOOperationSafe( () -> this.printRsTextImpl( out ) );
    }

    protected void printRsTextImpl( Appendable out ) throws IOException
    {
        // Layout is [[/'<name>' style=wikilink<label> ::<project>]], with the label and project
        // parts present only when set.
        out.append( "[[/'" );
        TokenRenderer.printTokenAttributeValue( out, this.name );
        out.append( "' "+ ATTR_STYLE +"=wikilink" );

        if ( this.label != null ) {
            TokenRenderer.printWikiLinkTokenLabel( out, this.label );
        }

        if ( this.project != null ) {
            // The project is appended without escaping.
            out.append(" ::" ).append( this.project );
        }

        out.append( "]]" );
    }


    public String getWikiLinkText() {
        StringBuilder buff = new StringBuilder();
        printWikiLinkText( buff );
        return buff.toString();
    }

    public final void printWikiLinkText( Appendable out ) {
        IOUtil.runIOOperationSafe( () -> this.printWikiLinkTextImpl( out ) );
    }

    protected void printWikiLinkTextImpl( Appendable out ) throws IOException
    {
        // Example: project "docs", name "Setup" and label "Guide" give "[[docs:Setup|Guide]]";
        // only the name is escaped, while project and label go out verbatim.
        out.append( "[[" );

        if ( this.project != null ) {
            out.append( this.project ).append( ':' );
        }

        StringEscapeUtil.escapeMultipleCharacters( out, this.name, ESCAPED_CHARS_IN_NAME );

        if ( this.label != null ) {
            out.append( '|' ).append( this.label );
        }

        out.append( "]]" );
    }


    //=========================================================================
    // Accessors and Mutators
    //=========================================================================

    public String getLabel() {
        return this.label;
    }

    public void setLabel( String label ) {
        this.label = label;
    }

    public String getName() {
        return this.name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getProject() {
        return this.project;
    }

    public void setProject( String project ) {
        this.project = project;
    }


    //=========================================================================
    // Object functions
    //=========================================================================

    @Override
    public String toString()
    {
        // Combines the wiki form with the raw field values, null ones included.
        return getWikiLinkText() + " -> project=" + this.project
        + " name=" + this.name
        + " label=" + this.label;
    }
}
