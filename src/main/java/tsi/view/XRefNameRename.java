/*
 * Represents a page rename: the base class keeps the new name, which drives visibility and
 * sorting. This class keeps the old name, used only in the title and returned by getOldName.
 */
package tsi.view;

import core.traction.journal.atom.PageName_;

import java.io.IOException;

import tsi.journal.dbdriver;
import tsi.entry;
import tsi.sdk.JournalRequest_;

public class XRefNameRename extends XRefNameOp
{
    private PageName_ oldPageName;
    
    public XRefNameRename( entry centerMsg, long namingEntry, PageName_ oldPageName, PageName_ newPageName )
    {
        super( centerMsg, "rename", namingEntry, newPageName );
        this.oldPageName = oldPageName;
    }

	public XRefNameRename( entry centerMsg, long namingEntry, long target, PageName_ oldPageName, PageName_ newPageName )
    {
        super( centerMsg, "rename", namingEntry, target, newPageName );
        this.oldPageName = oldPageName;
    }
    
    public PageName_ getOldName() { return this.oldPageName; }
    
    @Override
    public String getTitle( dbdriver Journalf, JournalRequest_ jreq, boolean expandHtml )
        throws IOException
    {
        // Reads old then new, e.g. "Draft -> Final", with the &rarr; entity in HTML mode; both
        // names show their stored text, not the current name.
        return(getNameDisplay( this.oldPageName, jreq, expandHtml, false ) + (expandHtml ? " &rarr; " : " -> ") + getNameDisplay(this.name, jreq, expandHtml, false));
    }
}
