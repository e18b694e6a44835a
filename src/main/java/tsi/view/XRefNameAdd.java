/*
 * Represents a page name being added; the title is the name prefixed with "+", rendered through
 * the shared getNameDisplay with the stored name rather than the current one.
 */
package tsi.view;

import core.traction.journal.atom.PageName_;

import java.io.IOException;

import tsi.journal.dbdriver;
import tsi.entry;
import tsi.sdk.JournalRequest_;

public class XRefNameAdd extends XRefNameOp
{
    /**
     * Lets XRefNameOp derive the target from the naming entry, while the four-argument constructor
     * uses the target as given.
     */
    public XRefNameAdd( entry centerMsg, long namingEntry, PageName_ name )
    {
        super( centerMsg, "add", namingEntry, name );
    }
    
    public XRefNameAdd( entry centerMsg, long namingEntry, long target, PageName_ name )
    {
        super( centerMsg, "add", namingEntry, target, name );
    }
    
    @Override
    public String getTitle( dbdriver Journalf, JournalRequest_ jreq, boolean expandHtml )
        throws IOException
    {
        return ( "+" + getNameDisplay( this.name, jreq, expandHtml, false ) );
    }
}
