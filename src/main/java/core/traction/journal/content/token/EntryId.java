/*
 * A JAXB-serialized reference to an entry by fqid and id, with optional preview data. An fqid
 * equal to CURRENT_ENTRY_FQID marks a reference relative to the containing entry. getAbsoluteId
 * replaces that fqid with the current entry's fqid through changeEntry, which subclasses override
 * to keep their own type.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.TractionId_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class EntryId extends Id {

	public static final long CURRENT_ENTRY_FQID = -1;

	protected long fqid;
	protected int id;
	protected Preview preview;

	public EntryId() {
		super();
	}

	public EntryId(long fqid, int id, Preview preview) {
		this.fqid = fqid;
		this.id = id;
		this.preview = preview;
	}

	public static EntryId getInstance(TractionId target) {
		return new EntryId(target.getFqid(), target.getId(), Preview.fromTractionId(target));
	}

	@Override
	public <T extends TractionId_> T getTractionId(AtomFactory<?, ?, T, ?, ?, ?> atoms) {
		// A non-negative id selects type 3 and a negative one selects type 0; for example, id 5
		// passes 3 and id -1 passes 0.
		int type = (id >= 0) ? 3 : 0;
		if (preview == null) {
			return atoms.getId(fqid, id, type);
		} else {
			return atoms.getPreviewId(fqid, id, type, preview.toPreviewInfo());
		}
	}

	public long getFqid() {
		return fqid;
	}

	public int getId() {
		return id;
	}

	@Override
	public EntryId getAbsoluteId(TractionId currentEntry) {
		// Absolute ids are returned as the same object, not copied.
		if (isRelative()) {
			return changeEntry(currentEntry.getFqid());
		}
		return this;
	}

	protected EntryId changeEntry(long newFqid) {
		return new EntryId(newFqid, id, preview);
	}

	@Override
	public boolean isRelative() {
		return fqid == CURRENT_ENTRY_FQID;
	}
}
