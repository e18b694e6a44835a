/*
 * Exposes a grammar object as a reference between a subject entry and an object entry. The
 * reference type is resolved once in the constructor through the atom factory of the current
 * journal info, so that journal info must be available when an instance is built. Subject and
 * object ids are read from the grammar on each call.
 */
package tsi.sdk;

import core.traction.journal.ReferenceInfo;

import tsi.AbstractGrammar;
import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbReferenceType;

/**
 * Reference information for an entry.
 */
public final class TsiDbReferenceInfo
    implements ReferenceInfo
{

    private final AbstractGrammar g;
    private final TsiDbReferenceType refType;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Private helpers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final TsiDbAtomFactory atoms()
    {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }
    
    private static final TsiDbReferenceType getReferenceType(AbstractGrammar g)
    {
        // Verb 5 looks the type up by the grammar's misc value; any other verb looks it up by the
        // negated verb, so verb 7 resolves type -7.
        if(g.getVerb() == 5)
            return atoms().getReferenceType(g.getMisc());
        else
            return atoms().getReferenceType(-g.getVerb()); //Reversed
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Construction
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public TsiDbReferenceInfo(AbstractGrammar g)
    {
        this.g = g;
        refType = getReferenceType(g);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Public methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final int getCode()
    {
        // Returns the numeric code held on the resolved type's code object.
        return refType.getCode().code;
    }
    
    @Override
    public final String getVerb()
    {
        //Currently do not support the reverse verb
        return refType.getVerb();
    }
    
    @Override
    public final long getSubjectEntryId()
    {
        return g.getSourceFqid();
    }

    @Override
    public final int getSubjectItemId()
    {
        return g.getSourceItemId();
    }

    @Override
    public final long getObjectEntryId()
    {
        return g.getDOFqid();
    }

    @Override
    public final int getObjectSubIdType()
    {
        int subId = g.getDOItemId();
        // Item id 0 yields sub-id type 0 and any other item id yields type 3, while getObjectSubId
        // returns the raw item id either way.
        if(subId == 0)
            return 0;
        else
            return 3;
    }

    @Override
    public final int getObjectSubId()
    {
        return g.getDOItemId();
    }
}
