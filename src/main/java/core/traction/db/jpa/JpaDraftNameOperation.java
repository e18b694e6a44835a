/*
 * Records one page-name operation attached to a draft edit. It keeps the base of the name being
 * changed, the source entry, the editing entry, the old and primary names, and a one-character
 * operation code. getAction turns the code into a PageNameAction on each call. Setting the source
 * entry also copies its display time into a stored column.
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
@Table(name = "TSI_DRAFT_PAGE_OP")
public class JpaDraftNameOperation
		implements Serializable, JpaNameOperation {

	private static final long serialVersionUID = 1L;

	
	@Id
	@Column(name = "PAGE_OP_ID")
	private String pageOpId;

	/**
	 * Only this relation has cascade settings, including persist, so saving the operation can also
	 * save a new name base; the entries and names are not cascaded.
	 */
	@ManyToOne(optional=false,cascade={CascadeType.REFRESH, CascadeType.MERGE,CascadeType.PERSIST})
	@JoinColumn(name="NAME_BASE_ID",nullable=false,updatable=false)
	private JpaBase nameBase;
	
	/**
	 * Every join column here is non-updatable, so reassigning these relations after insert does
	 * not change the stored row.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name="SOURCE_ENTRY_ID",nullable=false,updatable=false)
	private JpaEntry sourceEntry;

	@ManyToOne(optional=false)
	@JoinColumn(name = "EDIT_ENTRY_ID", nullable = false, updatable = false)
	private JpaEntry editEntry;

	@ManyToOne(optional = false)
	@JoinColumn(name = "PRIMARY_NAME_ID", nullable = false, updatable = false)
	private JpaName primaryName;

	@ManyToOne(optional = false)
	@JoinColumn(name = "OLD_NAME_ID", nullable = false, updatable = false)
	private JpaName oldName;

	@Column(name = "NAME_OP")
	private char opCode;
	
	/**
	 * Only setSourceEntry fills this field, using the source entry's display time; setEditEntry
	 * leaves it unchanged.
	 */
	@Column(name="edit_entry_time")
	@Temporal(value=TemporalType.TIMESTAMP)
	private Date entryDisplayTime;


	@Override
	public String toString() {
		return "{"+opCode+" old="+oldName+" primary="+
				primaryName+" editEntry="+editEntry+
				" page_op_id="+pageOpId+"}";
	}
	
	@Override
	public JpaBase getNameBase() {
		return nameBase;
	}

	@Override
	public void setNameBase(JpaBase nameBase) {
		this.nameBase = nameBase;
	}

	
	@Override
	public JpaEntry getSourceEntry() {
		return sourceEntry;
	}

	/**
	 * sourceEntry must not be null, because its display time is read at once.
	 */
	@Override
	public void setSourceEntry(JpaEntry sourceEntry) {
		this.sourceEntry = sourceEntry;
		this.entryDisplayTime = sourceEntry.getDisplayTime();
	}

	@Override
	public JpaEntry getEditEntry() {
		return editEntry;
	}

	@Override
	public void setEditEntry(JpaEntry editEntry) {
		this.editEntry = editEntry;
	}

	@Override
	public JpaName getPrimaryName() {
		return primaryName;
	}

	@Override
	public void setPrimaryName(JpaName primaryName) {
		this.primaryName = primaryName;
	}
	
	@Override
	public JpaName getOldName() {
		return oldName;
	}

	@Override
	public void setOldName(JpaName oldName) {
		this.oldName = oldName;
	}


	@Override
	public char getOpCode() {
		return opCode;
	}
	
	/**
	 * The action is derived on each call, so changing the code through setOpCode changes the
	 * action as well.
	 */
	@Override
	public PageNameOperation.PageNameAction getAction() {
		return PageNameOperation.PageNameAction.fromOpCode(opCode);
	}

	@Override
	public void setOpCode(char opCode) {
		this.opCode = opCode;
	}

	@Override
	public String getPageOpId() {
		return pageOpId;
	}

	@Override
	public void setPageOpId(String pageOpId) {
		this.pageOpId = pageOpId;
	}
	
	
}
