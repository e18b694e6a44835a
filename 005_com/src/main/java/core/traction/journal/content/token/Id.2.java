/*
 * Represents a journal reference to either an attachment or an entry. It is built from a project
 * entry ID or a traction ID, and converts back to a traction ID through an atom factory, which
 * defaults to the shared Engine.atoms.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import tsi.rs.RsProjectEntryID;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Id
{
    public TractionId_ getTractionId()
    {
        // Delegates to the abstract overload, passing the shared Engine.atoms factory.
        return getTractionId(Engine.atoms);
    }

    public abstract <T extends TractionId_> T getTractionId(AtomFactory<?,?,T,?,?,?> atoms);

    public static final Id fromPEI(RsProjectEntryID pei)
    {
        return fromTractionId(Engine.atoms.getId(pei));
    }

    public static final <T extends TractionId_> Id fromPEI(RsProjectEntryID pei, AtomFactory<?,?,T,?,?,?> atoms)
    {
        return fromTractionId(atoms.getId(pei));
    }

    /**
     * Any type other than 2 becomes an EntryId.
     */
    public static final Id fromTractionId(TractionId target)
    {
        // type 2 is an attachment
        if(target.getType() == 2)
            return new AttachmentId(target.getFqid(), target.getId());
        else
            return new EntryId(target.getFqid(), target.getId());
    }

    /**
     * The base version ignores currentEntry and returns this instance unchanged.
     */
    public Id getAbsoluteId(TractionId currentEntry)
    {
        return this;
    }

    public abstract boolean isRelative();
}
