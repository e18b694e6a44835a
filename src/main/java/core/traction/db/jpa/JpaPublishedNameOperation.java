/*
 * Records one name operation on a published page: its base, the source and edit entries, the
 * primary and old names, a one-character operation code and the source entry's display time. All
 * five associations are required and cannot change once inserted. The time column is filled only
 * by setSourceEntry, which copies the entry's display time, and getAction turns the stored code
 * into a page-name action.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.PageNameOperation;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="TSI_PUBLISHED_PAGE_OP")
public class JpaPublishedNameOperation implements Serializable, JpaNameOperation {

	@Id
	@Column(name = "PAGE_OP_ID")
	private String pageOpId;

	/**
	 * Persist, merge and refresh cascade to the base, so saving an operation with a new base saves
	 * that base too.
	 */
	@ManyToOne(
			optional = false,
			cascade = { CascadeType.REFRESH, CascadeType.MERGE, CascadeType.PERSIST })
	@JoinColumn(name = "NAME_BASE_ID",
				nullable = false, updatable = false)
	private JpaBase nameBase;

	@ManyToOne(optional = false)
	@JoinColumn(name = "SOURCE_ENTRY_ID",
				nullable = false, updatable = false)
	private JpaEntry sourceEntry;

	@ManyToOne(optional = false)
	@JoinColumn(name = "EDIT_ENTRY_ID",
				nullable = false, updatable = false)
	private JpaEntry editEntry;

	@ManyToOne(optional = false)
	@JoinColumn(name = "PRIMARY_NAME_ID",
				nullable = false, updatable = false)
	private JpaName primaryName;

	@ManyToOne(optional = false)
	@JoinColumn(name = "OLD_NAME_ID",
				nullable = false, updatable = false)
	private JpaName oldName;

	/**
	 * Raw code; getAction is the only place here that interprets it.
	 */
	@Column(name = "NAME_OP")
	private char opCode;

	// display time of the source entry
	@Column(name = "edit_entry_time")
	@Temporal(TemporalType.TIMESTAMP)
	private Date entryDisplayTime;

	public JpaPublishedNameOperation() {
	}

	/**
	 * Text form only, for logging; e.g. "{code old=... primary=... editEntry=... page_op_id=...}".
	 */
	public String toString() {
		return "{" + opCode + " old=" + oldName + " primary=" + primaryName
				+ " editEntry=" + editEntry + " page_op_id=" + pageOpId + "}";
	}

	public JpaBase getNameBase() {
		return nameBase;
	}

	public void setNameBase(JpaBase nameBase) {
		this.nameBase = nameBase;
	}

	public JpaEntry getSourceEntry() {
		return sourceEntry;
	}

	public void setSourceEntry(JpaEntry sourceEntry) {
		this.sourceEntry = sourceEntry;
		// sourceEntry must be non-null. A later change to that entry's display time is not
		// reflected until this setter runs again.
		this.entryDisplayTime = sourceEntry.getDisplayTime();
	}

	public JpaEntry getEditEntry() {
		return editEntry;
	}

	public void setEditEntry(JpaEntry editEntry) {
		this.editEntry = editEntry;
	}

	public JpaName getPrimaryName() {
		return primaryName;
	}

	public void setPrimaryName(JpaName primaryName) {
		this.primaryName = primaryName;
	}

	public JpaName getOldName() {
		return oldName;
	}

	public void setOldName(JpaName oldName) {
		this.oldName = oldName;
	}

	public char getOpCode() {
		return opCode;
	}

	public void setOpCode(char opCode) {
		this.opCode = opCode;
	}

	public PageNameOperation.PageNameAction getAction() {
		// Mapping from code to action is left entirely to fromOpCode.
		PageNameOperation.PageNameAction act = PageNameOperation.PageNameAction.fromOpCode(opCode);
		return act;
	}

	public String getPageOpId() {
		return pageOpId;
	}

	public void setPageOpId(String pageOpId) {
		this.pageOpId = pageOpId;
	}

}
