package tsi.view;

import core.traction.journal.atom.PageName_;

import java.io.IOException;

import tsi.journal.dbdriver;
import tsi.sdk.JournalRequest_;

public class XRefNameRename extends XRefNameOp
{
    private PageName_ oldPageName;
    
    public XRefNameRename( long namingEntry, PageName_ oldPageName, PageName_ newPageName )
    {
        // The new name becomes name, so it is the one used for the permission check and for
        // sorting; oldPageName is used only for display.
        super( "rename", namingEntry, newPageName );
        this.oldPageName = oldPageName;
    }

	public XRefNameRename( long namingEntry, long target, PageName_ oldPageName, PageName_ newPageName )
    {
        super( "rename", namingEntry, target, newPageName );
        this.oldPageName = oldPageName;
    }
    
    public PageName_ getOldName() { return this.oldPageName; }
    
    @Override
    public String getTitle( dbdriver Journalf, JournalRequest_ jreq, boolean expandHtml )
        throws IOException
    {
        // The arrow is an HTML entity when rendering HTML and "->" in plain text, for example "Old
        // -> New".
        return(getNameDisplay( this.oldPageName, jreq, expandHtml, false ) + (expandHtml ? " &rarr; " : " -> ") + getNameDisplay(this.name, jreq, expandHtml, false));
    }
}
