/*
 * Adds an entry-permission check in front of the inherited visibility test for status toggle
 * cross-references. A toggle is shown only if the affected entry passes the draft-aware permission
 * check and then the parent's own checks.
 */
package tsi.view;

import com.bralatix.sdk.util.log.Debug;

import tsi.AbstractGrammar;
import tsi.entry;
import tsi.sdk.CheckDraft;
import tsi.sdk.JournalRequest_;

abstract public class XRefExactVersionStatusToggleOp extends XRefStatusToggleOp
{
    public XRefExactVersionStatusToggleOp( AbstractGrammar<?> g, long center, long update_head, entry centerMsg, boolean on )
    {
        super( g, center, update_head, centerMsg, on );
    }
    
    @Override
    public boolean isVisibleToUser( JournalRequest_ jreq, short curProjId, boolean canReadCurProj )
    {
        // When type() is 3 the permission check applies to objid; any other type checks show()
        // instead.
        long checkFqid = ( (this.type() == 3) ? this.objid : this.show() );
        EntryPermission perm = EntryPermission.checkEntryVisibleToUser( checkFqid, false, jreq.ctx.security(), curProjId, canReadCurProj, CheckDraft.PERMISSION );
        boolean ret = perm.isAllowed();
        Debug.xref.println( "XRefExactVersionStatusToggleOp.isVisibleToUser(): ", this, " = ", Boolean.valueOf(ret) );
        if( !ret ) return false;
        return super.isVisibleToUser( jreq, curProjId, canReadCurProj );
    }    
}
