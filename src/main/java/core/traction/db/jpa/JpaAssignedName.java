/*
 * Persists one link between a traction object and a name, and each row is keyed by its own
 * generated id. The public constructor creates that id, and equals and hashCode use only it.
 * Ordering sorts by name first and falls back to the id, so distinct links with equal names still
 * get a fixed order. isOperationTarget tests whether a page-name operation token refers to this
 * link's name within its project.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import core.traction.journal.content.token.PageNameOperationToken;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_ASSIGNED_NAME")
public class JpaAssignedName implements Serializable,Comparable<JpaAssignedName>{

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "assigned_id")
	private String assignedId;
	
	/**
	 * Both join columns are marked not updatable, so changing target or name through the setters
	 * after insert is not written by an UPDATE.
	 */
	@OneToOne(cascade={CascadeType.REFRESH,CascadeType.MERGE})
	@JoinColumn(name = "TARGET_ID",nullable=false,updatable=false)
	private JpaTractionObject target;
	
	@OneToOne(cascade={CascadeType.REFRESH,CascadeType.MERGE})
	@JoinColumn(name = "NAME_ID", nullable = false,updatable=false)
	private JpaName name;
	

	/**
	 * Leaves every field null; JPA needs a no-argument constructor to load rows.
	 */
	public JpaAssignedName() {
	}

	public JpaAssignedName(JpaTractionObject target,JpaName name) {
		this.assignedId = JdbcUtil.newIdString();
		this.target = target;
		this.name = name;
	}

	public JpaTractionObject getTarget() {
		return target;
	}

	public JpaName getName() {
		return name;
	}

	public void setTarget(JpaTractionObject target) {
		this.target = target;
	}

	public void setName(JpaName name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof JpaAssignedName))
			return false;
		
		final JpaAssignedName otherName = (JpaAssignedName) other;
		if(assignedId.equals(otherName.assignedId))
			return true;
		return false;
	}
	

	@Override
	public int hashCode() {
		return assignedId == null ? 0 : assignedId.hashCode();
	}

	@Override
	public int compareTo(JpaAssignedName other) {
		// A null argument sorts after this object, because -1 is returned.
		if(other == null)
			return -1;
		int ret = name.compareTo(other.name);
		if(ret == 0)
			ret = assignedId.compareTo(other.assignedId);
		return ret;
	}

	public String getAssignedId() {
		return assignedId;
	}
	
	

	/**
	 * True only when both the project id and the token's current name match this link's name; the
	 * name comparison is case-sensitive.
	 */
	public boolean isOperationTarget(PageNameOperationToken pageNameOp) {
		return (name.getProject().getProjectId() == pageNameOp.getProjectId()
				&& name.getName().equals(pageNameOp.getCurName()));
	}
}
