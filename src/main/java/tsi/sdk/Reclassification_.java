package tsi.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import tsi.AbstractGrammar;
import tsi.view.XRefRecat;

/**
 * Wraps a reclassification reference; every Reference method delegates to ref, and only the added
 * and removed label lists are computed here.
 */
class Reclassification_
    implements Reclassification
{
    private final Reference ref;
    private final JournalRequest_ jreq;
    /**
     * Both arrays are rebuilt by determineLabels on every getAdded or getRemoved call, so they
     * hold nothing until one of those runs.
     */
    private LabelName[] adds = null;
    private LabelName[] rems = null;

    /**
       Default constructor that sets the parent JournalRequest_
       and the Reference_.
       
       @param ref the reference_
       @param jreq the parent JournalRequest_
    */
    public Reclassification_(Reference ref, JournalRequest_ jreq) {
        this.ref = ref;
        this.jreq = jreq;
    }

    // this method inspects the contained XRef object and
    // determines which labels were added/removed
    private void determineLabels() {
        // Assumes ref is a Reference_ whose ref_ is an XRefRecat; any other kind makes the cast
        // throw, the catch below swallows it, and both results come back as empty arrays rather
        // than null.
        ArrayList<LabelName_> addList = new ArrayList<LabelName_>();
        ArrayList<LabelName_> remList = new ArrayList<LabelName_>();
        try {
            Vector<AbstractGrammar<?>> grammars
                = ((XRefRecat)((Reference_)ref).getXRef()).getGrammars();
            int sz = grammars != null ? grammars.size() : 0;
            LabelName_ cur;
            for (int i=0; i<sz; ++i) {
                AbstractGrammar<?> gram = grammars.get(i);
                // The grammar's misc value is used as the label id to look up.
                int catid = gram.getMisc();
                cur = Engine.atoms.getLabelName(catid);
                // Labels the current user may not read are dropped from both lists, so callers
                // only ever see readable labels.
                if (jreq.ctx.security().checkReadLabelQ(cur)) {
                // Verb 1 counts as an add; every other verb value counts as a removal.
                if (gram.getVerb() == 1) {
                    addList.add(cur);
                }
                else {
                    remList.add(cur);
                }
            }
            }
        }
        catch(Exception ex) { }

        // Runs even after an exception, so adds and rems are never null, only possibly empty.
        adds = addList.toArray(new LabelName[addList.size()]);
        rems = remList.toArray(new LabelName[remList.size()]);
    }
    
    /**
       Gets the added labels
       @return the added labels
    */
    public List<LabelName> getAdded() {
        // Recomputed on each call, so two calls each rescan the grammars and return new arrays.
        determineLabels();
        return Arrays.asList(adds);
    }

    /**
       Gets the removed labels
       @return the removed labels
    */
    public List<LabelName> getRemoved() {
        determineLabels();
        return Arrays.asList(rems);
    }

       /**
       Gets a URL relative to the server that can be used
       to access the object this Reference points to.
       
       @param urlgen the generator used to create the url
       @return the relative url
    */
  
    public final String getURL(TractionUrlGenerator urlgen) {
        return ref.getURL(urlgen);
    }

    /**
       Gets the name of the reference type as a String without spaces
       @return the type name String.
    */    
    public final String getTypeName() {
        return ref.getTypeName();
    }

    /**
       Gets the type of this Reference.
       Note that the getTypeCode method is
       commonly called instead of this one.  Use this method when
       user specific types are allowed.
       
       @return the ReferenceType
    */  
    public final ReferenceType getType() {
        return ref.getType();
    }

    /**   
       Gets the type code of this Reference.
    
       @return the ReferenceTypeCode
    */ 
    public final ReferenceTypeCode getTypeCode() {
        return ref.getTypeCode();
    }


    /**
       Indicates whether this is a 'positive' reference.
    
       @return true if this is a positive reference.
    */  
    public final boolean isPositive() {
        return ref.isPositive();
    }

    /**
       Gets the date the reference was created.
       @return the date and time.
    */
    public final Date getDate() {
        return ref.getDate();
    } 

    /**
       Gets the author of the reference.
       @return the user.
    */
    public final User getAuthor() {
        return ref.getAuthor();
    }
    
    /**
       Gets the description for the reference.
       @return the description text
    */   
    public final String getDescription() {
        return ref.getDescription();
    }

    /**
       Gets the description for the reference in html.
       @return the description html
    */
    public final String getHtmlDescription() {
        return ref.getHtmlDescription();
    }

    /**
       Gets the account and fqid of the object this Reference points to.
       @return the accountId and fqid
    */
    public final TractionId getTractionId() {
        return ref.getTractionId();
    }

    public final TractionId getSubjectId() {
        return ref.getSubjectId();
    }

    public final TractionId getObjectId() {
        return ref.getObjectId();
    }

    public final Context getContext() {
        return ref.getContext();
    }

    /**
       Gets the account and id of the reference's target.
       @return the accountId and frid
    */
    public final TractionId getTargetId() {
        return ref.getTargetId();
    }
    
    /**
       Gets the direction of the reference.
       @return the direction.
    */
    public final int getDirection() {
        return ref.getDirection();
    }

    /**
       Returns a string representation of this reference
       @return the string
    */    
    public final String toString() {
        // Uses the reference's TractionId, so two wrappers of the same reference print the same
        // text.
        return getTractionId().toString();
    }
}
