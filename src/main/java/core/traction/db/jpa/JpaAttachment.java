/*
 * Stores an attachment as a traction object of discriminator type ATTACHMENT, tied to the entry it
 * belongs to, with a caller-supplied numeric id and a display name.
 */
package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_ATTACHMENT")
@DiscriminatorValue(value = "ATTACHMENT")

public class JpaAttachment extends JpaTractionObject implements Serializable {

	@ManyToOne(optional = false)
	@JoinColumn(name = "ENTRY_ID", nullable = false, updatable = false)
	private JpaEntry entry;

	@Column(name = "attachment_id")
	private int attachmentId;

	@Column(name = "attachment_name")
	private String name;

	public JpaAttachment() {
	}

	/**
	 * Each attachment gets a new base from JpaBase.newBase, so its base, latest and latest draft
	 * ids all start as one fresh id and its record time is null.
	 */
	public JpaAttachment(JpaEntry entry, int id, String name) {
		super(JpaBase.newBase(), "ATTACHMENT");
		this.entry = entry;
		this.attachmentId = id;
		this.name = name;
	}

	public void setEntry(JpaEntry entry) {
		this.entry = entry;
	}

	public JpaEntry getEntry() {
		return entry;
	}

	public void setAttachmentId(int id) {
		this.attachmentId = id;
	}

	public int getAttachmentId() {
		return attachmentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
