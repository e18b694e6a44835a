package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import tsi.rs.RsProjectEntryID;

/**
 * <p>To reference an object specified in the journal by an immutable reference, use a subclass
 * of this class.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Id {
	
	public TractionId_ getTractionId(){
		return getTractionId(Engine.atoms);
	}
	/**
	 * Callers pick the atom factory; the no-argument form always uses Engine.atoms.
	 */
	public abstract <T extends TractionId_> T getTractionId(AtomFactory<?,?,T,?,?,?> atoms);
	
	public static final Id fromPEI(RsProjectEntryID pei){
		return fromTractionId(Engine.atoms.getId(pei));
	}

	public static final <T extends TractionId_> Id fromPEI(RsProjectEntryID pei, AtomFactory<?,?,T,?,?,?> atoms){
		return fromTractionId(atoms.getId(pei));
	}

	/**
	 * Any type other than 2 becomes an entry id, including unknown types.
	 */
	public static final Id fromTractionId(TractionId target){
		// type 2 denotes an attachment
		if(target.getType() == 2) return AttachmentId.getInstance(target);
		else return EntryId.getInstance(target);
	}
	
	/**
	 * <p>Resolves this id against the entry {@code currentEntry}. The base implementation returns this id
	 * unchanged.</p>
	 * @param currentEntry
	 * the entry this id is considered to appear in.
	 * @return
	 * the resolved id.
	 */
	public Id getAbsoluteId(TractionId currentEntry){
		return this;
	}
	
	/**
	 * @return true if this id is relative to the entry it appears in, false otherwise.
	 */
	public abstract boolean isRelative();
}
