package tsi.view;

import com.bralatix.sdk.util.log.Debug;

import tsi.admin.TsiDbAdminFactory;
import tsi.AbstractGrammar;
import tsi.entry;
import tsi.journal.TsiDbMeta;

/**
 * XRef corresponding to a grammar (link) object
 */
class XRefGrammar extends XRef
  {
    protected AbstractGrammar<?> g = null;

    /**
     * This will be the source grammar <p>
     *
     * Sometimes it might be better to present this as a single thing
     * (like &quot;X is used by Y&quot;).  To do this, do the
     * following:
     * <code>if ( xg.g().getSourceFqid() == xg.g().getDOFqid() )</code>
     * and that works.
     */
    public AbstractGrammar<?> g() { return g; }

    public String toString()
     { return "dt="+dt+"   g="+g+"   showid="+showid+ "   type="+type+"   column="+column; }

    /**
     * Hack - xrefs should not be created for every link object the user
     * has access to, even if it's not related to the resource the user
     * is looking at.  But determining if a link object is relevant
     * should not be done here, and is slow.  The right thing to do is
     * to determine this before the class is constructed.  Until that
     * time, this is a client side fix.
     */
    boolean ismine=true;
    public boolean isMine() { return ismine; }

    /**
     * grammar_ is either the source or target of the link
     * This can *NOT* based on grammar_  :-(
     * So change number is important.
     */
    public XRefGrammar( AbstractGrammar<?> g, long center, long update_head, entry centerMsg )
      {
        super( centerMsg );
        // Which side becomes showid depends on center, and on update_head when center is neither
        // end of the link.
        this.g           = g;

        if( center == g.getSourceFqid() )
         {
           // A self-link shows the source and records type 3, the same as when center is the DO
           // side.
           if( g.getSourceFqid() == g.getDOFqid() )
            {
              // Link to self!?
              this.showid   = g.getSourceFqid();
              this.showitem = g.getSourceItemId();
              this.objid    = g.getDOFqid();
              this.objitem  = g.getDOItemId();
              this.type     = 3;
            }
           else
            {
              this.showid   = g.getDOFqid();
              this.showitem = g.getDOItemId();
              this.objid    = g.getSourceFqid();
              this.objitem  = g.getSourceItemId();
              this.type     = 2;
            }
         }
        else if( center == g.getDOFqid() )
         {
           this.showid   = g.getSourceFqid();
           this.showitem = g.getSourceItemId();
           this.objid    = g.getDOFqid();
           this.objitem  = g.getDOItemId();
           this.type     = 3;
         }
        else
         {
           // This link is just to interesting ||%$$#@
           //
           // The target object is on one side or the other it's going to
           // change and it makes the most sense to show that at the same time
           //
           // And we have to pick a side.  Right now we're 50/50 as to
           // which is the right side.  The best thing might be to move
           // these into the xrefsnotkeyed area.  We can do that easy -
           // it requires the keepXref fucntion and making sure we know
           // which version of the grammar was being visited.
           if( update_head == meta().getOriginal(g.getDOFqid()) )
            {
              // Source was modified
              this.showid   = g.getSourceFqid();
              this.showitem = g.getSourceItemId();
              this.objid    = g.getDOFqid();
              this.objitem  = g.getDOItemId();
              this.type     = 3;
            }
           else if( update_head == meta().getOriginal(g.getSourceFqid()) )
            {
              // DO was modified
              this.showid   = g.getDOFqid();
              this.showitem = g.getDOItemId();
              this.objid    = g.getSourceFqid();
              this.objitem  = g.getSourceItemId();
              this.type     = 2;
            }
           else
            {
              this.showid   = g.getDOFqid();
              this.showitem = g.getDOItemId();
              this.objid    = g.getSourceFqid();
              this.objitem  = g.getSourceItemId();
              this.type     = 2;
              this.ismine   = false;
              Debug.xref.println("We're tossing: ", g );
            }
         }
        initDate();
        // A verb of 5 takes its verb from getMisc(); any other verb is stored negated, so 2
        // becomes -2.
        this.verb = (g.getVerb() == 5 ? g.getMisc() : -g.getVerb());
      }

        /**
         * For linkscan, we'd like source items to appear in ascending
         * date order, and incoming items to appear in descending order.
         * Note sort order is the reverse of this, so on the smaller
         * side of compares, we're distinguishing source items from
         * incoming items.
         *
         * @param xo The other grammar xref to which this grammar xref is to be  compared
         *
         * @return -1 if first items before the second
         *  0 if they're the same
         * +1 if the first is bigger
         */
        public int compareTo(XRef xo)
          {
            XRefGrammar xog=null;
            if( xo instanceof XRefGrammar ) xog=(XRefGrammar)xo;

            // Self-links and ordinary links are compared by date against each other, but within
            // the same group they fall back to the inherited order.
            if( g.getSourceFqid() == g.getDOFqid() )
             {
               // Smaller side - use date
               if( xog!=null && xog.g.getSourceFqid() == xog.g.getDOFqid() )
                 return super.compareTo(xo);
               else
                 return (this.dt.after(xo.dt) ? +1 : -1 );
             }
            else
             {
               // Smaller side - use super
               if( xog!=null && xog.g.getSourceFqid() == xog.g.getDOFqid() )
                 return (this.dt.after(xo.dt) ? +1 : -1 );
               else
                 return super.compareTo(xo);
             }
          }

        protected final static TsiDbMeta meta() { return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta(); }
  }
