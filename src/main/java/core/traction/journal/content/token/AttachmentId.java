/*
 * An EntryId that resolves to an attachment rather than an entry, because getTractionId asks the
 * atom factory for an attachment id.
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
public class AttachmentId extends EntryId
{

	public AttachmentId ()
	{
		super();
	}

	public AttachmentId (long fqid, int id, Preview preview)
	{
		super(fqid, id, preview);
	}

	public static final AttachmentId getInstance (TractionId target)
	{
		return new AttachmentId(target.getFqid(), target.getId(), Preview.fromTractionId(target));
	}

	@Override
	public <T extends TractionId_> T getTractionId (AtomFactory<?, ?, T, ?, ?, ?> atoms)
	{
		return atoms.getAttachmentId(fqid, id);
	}

	/**
	 * Overrides the EntryId copy so that getAbsoluteId on a relative reference returns an
	 * AttachmentId, not a plain EntryId.
	 */
	@Override
	protected EntryId changeEntry (long newFqid)
	{
		return new AttachmentId(newFqid, id, preview);
	}

}
