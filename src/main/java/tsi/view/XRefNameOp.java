/*
 * Holds a name-operation cross-reference: the naming entry becomes the shown entry, the target is
 * the entry the name points at (-1 when none), and action tags the kind of operation. Subclasses
 * build titles through getNameDisplay, which renders a name as plain text or as an escaped HTML
 * link to its history. Visibility combines a name-level security check with the inherited entry
 * check. Ordering refines the base order by name and then by action.
 */
package tsi.view;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.atom.PageName_;

import tsi.entry;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public class XRefNameOp extends XRef
{
    protected PageName_ name;
    protected long target;
    protected String action;

    public XRefNameOp( entry centerMsg, String action, long namingEntry, PageName_ name )
    {
        super( centerMsg );
        this.action = action;
        // The target starts as the naming entry and is replaced by tsiDb.Meta.findOriginal; if
        // that throws EntryOutOfRangeException, the naming entry stays the target.
        long target = namingEntry;
        try
        {
            target = tsiDb.Meta.findOriginal( target );
        }
        catch( EntryOutOfRangeException oore )
        {
            // keep the naming entry itself as the target
        }
        init( namingEntry, target, name );
    }
    
    public XRefNameOp( entry centerMsg, String action, long namingEntry, long target, PageName_ name )
    {
        super( centerMsg );
        this.action = action;
        init( namingEntry, target, name );
    }
    
    private void init( long namingEntry, long target, PageName_ name )
    {
        // Every name operation starts with verb -13 and type 3; XRefNameRef overwrites both after
        // this constructor returns.
        this.verb = -13;
        this.showid = namingEntry;
        this.type   = 3;
        this.name   = name;
        this.target = target;
        initDate();
    }
    
    @Override
    // we override isVisibleToUser() to also check our right to see the name (security().checkSeeNameQ(...)).
    // Note: we do NOT also check whether this entry is actually be visible (the super-class does that)
    public boolean isVisibleToUser( JournalRequest_ jreq, short curProjId, boolean canReadCurProj )
    {
        // The && short-circuits, so the inherited entry check runs only once the name itself may
        // be seen.
        return ( jreq.ctx.security().checkSeeNameQ( this.name ) && super.isVisibleToUser( jreq, curProjId, canReadCurProj ) );
    }
    
    public String getNameDisplay( PageName_ name, JournalRequest_ jreq, boolean expandHtml, boolean warpToCurrent )
    {
        StringBuffer sb = new StringBuffer();
        if( expandHtml )
        {
            sb.append("<a href=\"");
            sb.append( jreq.ctx.getUrlspec().getUrlgen().pageNameHistory( name ) );
            // When the request's URL type is "xrefs", the link opens in the framexrefs frame.
            if( "xrefs".equals( jreq.ctx.getUrlspec().getType() ) )
            {
                sb.append("\" target=\"framexrefs");
            }
            sb.append( "\" class=\"" );
            sb.append( name.getStatusDisplayName() );
            sb.append( "\">" );
            
            sb.append( "<span title=\"[" + name.getLocalId() + "]\">" );
        }            
        
        // warpToCurrent picks the name's current text; XRefNameRef passes true, while the add,
        // remove and rename titles pass false.
        String text = ( warpToCurrent ? name.getCurrentName( ) : name.getName() );
        sb.append( expandHtml ? escapeHtml( text ) : text );
        
        if( expandHtml )
        {
            sb.append( "</span></a>" );
        }
        
        return sb.toString();
    }
    
    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;; null input returns null.
     */
    private static String escapeHtml( String s )
    {
        if( s == null ) return null;
        StringBuilder out = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c );
            }
        }
        return out.toString();
    }
    
    public long getTargetFqid() { return target; }
    
    public TractionId getTarget() { return ( ( target != -1 ) ? Engine.atoms.getEntryId( target ) : null ); }
    
    /**
     * A target of -1 marks an unassigned name, as XRefNameRemove always passes; getTarget then
     * returns null.
     */
    public boolean isAssigned() { return ( target != -1 ); }
    
    public PageName getName() { return name; }
    
    @Override
    public int compareTo( XRef other )
    {
        // Name and action only break ties left by the base comparison; against other XRef kinds
        // the base result stands.
        int ret = super.compareTo( other );
        if( ret != 0 ) return ret;
        
        if( other instanceof XRefNameOp )
        {
            PageName_ oname = ((XRefNameOp)other).name;
            
            // A null PageName sorts before a non-null one, but a null name string sorts after a
            // non-null string.
            if( name == null )
            {
                if( oname == null ) ret = 0;
                else ret = -1;
            }
            else
            {
                if( oname == null ) ret = 1;
                else
                {
                    String namestr = name.getName();
                    String onamestr = oname.getName();
                    if( namestr == null )
                    {
                        ret = ( ( onamestr == null ) ? 0 : 1 );
                    }
                    else if( onamestr == null ) ret = -1;
                    else ret = String.CASE_INSENSITIVE_ORDER.compare( namestr, onamestr );
                }
            }
            if( ret == 0 )
            {
                // Equal names fall back to the action, case-insensitively: add < reference <
                // remove < rename.
                ret = String.CASE_INSENSITIVE_ORDER.compare( this.action, ((XRefNameOp)other).action );
            }            
        }
        return ret;
    }
    
    @Override
    public String toString()
    { return this.getClass().getName() + ": " + name.getName() + " dt=" + dt + "\n"; }
}
