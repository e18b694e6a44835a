/*
 * Adapts a grammar object into a reclassification record: the target entry, item and label are
 * read from the wrapped grammar on each call, and add versus removal is derived from its verb.
 * Equality, hashing and the text form are all built from those same four getters, so two wrappers
 * over different grammar objects with equal values compare equal.
 */
package tsi.sdk;

import core.traction.journal.ReclassificationInfo;

import java.util.Objects;

import tsi.AbstractGrammar;

/**
 * Wrapper representing a reclassification (relabel) event recorded on an entry at the time of a reclassification
 * update.
 *
 */
public class TsiDbReclassificationInfo
    implements ReclassificationInfo
{

    private final AbstractGrammar g;
    
    public TsiDbReclassificationInfo(AbstractGrammar g)
    {
        this.g = g;
    }
    
    @Override
    public final String toString()
    {
        StringBuilder ret = new StringBuilder();
        
        // Produces the fqid, the literal ".0", the item id, a space, then + or - and the label;
        // for example fqid 12, item 3 and an add of label 7 give "12.03 +7".
        ret.append(getTargetFqid());
        ret.append(".0");
        ret.append(getTargetItemId());
        ret.append(' ');
        ret.append(isAdd() ? '+' : '-');
        ret.append(getLabelId());

        return ret.toString();
    }

    @Override
    public final boolean equals(Object other)
    {
        if(!(other instanceof TsiDbReclassificationInfo))
            return false;

        TsiDbReclassificationInfo otherInfo = (TsiDbReclassificationInfo)other;
        // Compares the four derived values rather than the wrapped grammar, matching the fields
        // hashed in hashCode below.
        return getTargetFqid() == otherInfo.getTargetFqid() && getTargetItemId() == otherInfo.getTargetItemId()
                && getLabelId() == otherInfo.getLabelId() && isAdd() == otherInfo.isAdd();
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(getTargetFqid(), getTargetItemId(), getLabelId(), isAdd());
    }

    //Required methods
    @Override
    public final long getTargetFqid()
    {
        return g.getDOFqid();
    }
    
    @Override
    public final int getTargetItemId()
    {
        return g.getDOItemId();
    }

    @Override
    public final long getLabelId()
    {
        // The label id is taken from the grammar's misc value.
        return g.getMisc();
    }
    
    @Override
    public final boolean isAdd()
    {
        //Verb 4 marks a label removal
        if(g.getVerb() == 4)
            return false;
        else
            return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //TSIDb-only methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final AbstractGrammar getGrammar()
    {
        return g;
    }
}
