/*
 * Represents a page name being removed; the constructor fixes the target at -1, so isAssigned() is
 * false and getTarget() is null. The title is the name prefixed with "-".
 */
package tsi.view;

import core.traction.journal.atom.PageName_;

import java.io.IOException;

import tsi.journal.dbdriver;
import tsi.entry;
import tsi.sdk.JournalRequest_;

public class XRefNameRemove extends XRefNameOp
{
    public XRefNameRemove( entry centerMsg, long namingEntry, PageName_ name )
    {
        super( centerMsg, "remove", namingEntry, -1, name );
    }
    
    @Override
    public String getTitle( dbdriver Journalf, JournalRequest_ jreq, boolean expandHtml )
        throws IOException
    {
        return ( "-" + getNameDisplay( this.name, jreq, expandHtml, false ) );
    }
}
