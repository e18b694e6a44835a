/*
 * Persists a typed link from a source entry to a target entry, optionally pointing at one item
 * inside the target. The static create methods take the record time from the source entry, make a
 * new base with that time and pass everything to the private constructor. The constructor also
 * copies the reference's base id, the target base id and both entries' project ids into columns of
 * their own. The setters for source, target and base keep those copies in step, and setRecordTime
 * writes the time to both the base class and this table's own record-time column.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbTractionId;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "TSI_REFERENCE")
@DiscriminatorValue("REFERENCE")
public class JpaReference extends JpaTractionObject implements Serializable {

	public static final String VIA_NAME_ID = "via_name_id";

	/**
	 * No persist cascade, so persisting a reference does not persist its source or target; only
	 * merge and refresh pass through.
	 */
	@ManyToOne(optional = false, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
	@JoinColumn(name = "SOURCE_ID", nullable = false, updatable = false)
	protected JpaEntry source;

	@ManyToOne(optional = false, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
	@JoinColumn(name = "TARGET_ID", nullable = false, updatable = false)
	protected JpaEntry target;

	/**
	 * Sign decides how toString renders it: negative values are treated as built-in
	 * ReferenceTypeCode codes, zero and positive ones as custom.
	 */
	@Column(name = "REFERENCE_TYPE")
	protected long referenceType;

	/**
	 * A negative value makes getTargetId address the whole target entry, while toString only omits
	 * the item for exactly -1.
	 */
	@Column(name = "item_id")
	protected int itemId;

	// record time of the source entry, persisted so references can be queried by it
    @Column(name="record_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lrecordTime;

	/**
	 * This and the following id columns are copies of values reachable through the associations,
	 * kept so they can be queried directly.
	 */
	@Column(name = "base_id")
	private String baseId;

	@Column(name = "target_base_id")
	private String targetBaseId;

	@Column(name = "reference_type_name")
	private String referenceTypeName;

	@Column(name="source_project_id")
	private String sourceProjectId;
	@Column(name="target_project_id")
	private String targetProjectId;

	public static JpaReference create(JpaEntry source, ReferenceTypeCode referenceTypeCode, JpaEntry target, int itemId) {
		// Delegates using the code and name carried by the enum value.
		return create(source, referenceTypeCode.code, referenceTypeCode.name, target, itemId);
	}

	public static JpaReference create(JpaEntry source, long referenceType, String referenceTypeName, JpaEntry target, int itemId) {
		// One date serves both as the new base's time and as the reference's record time.
		final Date date = source.getRecordTime();

		Debug.rdb.println("Creating reference ", source, " -- ", referenceTypeName,  " --> ", target, " (item ID =", itemId, ")");
		return new JpaReference(JpaBase.newBase(date), source, referenceType, referenceTypeName, target, itemId, date);
	}

	public JpaReference() {
		// Hibernate/JPA accessor
		super("REFERENCE");
	}

	/**
	 * target must have a non-null base, and both entries a non-null project, as all are read here.
	 */
	private JpaReference(JpaBase base, JpaEntry source, long referenceType, String referenceTypeName, JpaEntry target, int itemId, Date recordtime) {
		super(base, "REFERENCE");
		this.source = source;
		this.target = target;
		this.referenceType = referenceType;
		this.referenceTypeName = referenceTypeName;
		this.itemId = itemId;
		baseId = base.getBaseId();
		targetBaseId = target.getBase().getBaseId();
		sourceProjectId = source.getProject().getObjectId();
		targetProjectId = target.getProject().getObjectId();
		// Goes through the overriding setRecordTime so the base class and the local column both
		// get the time.
		setRecordTime(recordtime);
	}

	public JpaEntry getSource() {
		return source;
	}

	public void setSource(JpaEntry source) {
		this.source = source;
		// Only the project id is refreshed here; baseId is not touched by changing the source.
		sourceProjectId = source.getProject().getObjectId();
	}

	public JpaEntry getTarget() {
		return target;
	}

	public void setTarget(JpaEntry target) {
		this.target = target;
		targetBaseId = target.getBase().getBaseId();
		targetProjectId = target.getProject().getObjectId();
	}

	/**
	 * @return The enumerated verb code.
	 */
	public long getVerbCode() {
		return referenceType;
	}

	/**
	 * This method needs to be used in conjunction with {@link #getVerbCode()}
	 * @return The name of this particular verb.
	 */
	public String getVerbName() {
		// Works only if the stored code is one ReferenceTypeCode.fromCode recognises.
		return ReferenceTypeCode.fromCode(getVerbCode()).name;
	}

	public long getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(long referenceType) {
		this.referenceType = referenceType;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}


	/**
	 * @return Whether source and target represent the same entry.
	 */
	public boolean isReferenceToSelf() {
		// Relies on JpaEntry.equals.
		return source.equals(target);
	}

	/**
	 * @return Whether source and target belong to the same chain (= have the same BASE ID).
	 */
	public boolean isReferenceToOwnChain() {
		// Two entries of one chain share a base, so this compares bases rather than entries.
		return source.getBase().equals(target.getBase());
	}

	@Override
	public void setBase(JpaBase base) {
	    super.setBase(base);
        // Keeps the baseId column matching the newly set base.
        baseId = base.getBaseId();
	}

    public String getBaseId() {
        return baseId;
    }
    public void setBaseId(String referenceBaseId) {
        this.baseId = referenceBaseId;
    }

    public void setReferenceTypeName(String name) {
        this.referenceTypeName = name;
    }
	public String getReferenceTypeName() {
		return referenceTypeName;
	}

	@Override
	public Date getRecordTime() {
		// Reads the local column, not the time held by the base class.
		return getLrecordTime();
	}

	/** Overrides that in the base class (JpaTractionObject).
	 * <p>
	 * This record time is used when searching for and/or sorting JpaReference
	 * entities.
	 *
	 * @param recordTime
	 */
	@Override
	public void setRecordTime(Date recordTime) {
		// The assert runs only when assertions are enabled; otherwise a null is passed on to both
		// stores.
		assert(recordTime!=null);
		super.setRecordTime(recordTime);
		setLrecordTime(recordTime);
	}

	public String getTargetBaseId() {
		return targetBaseId;
	}

	public DbTractionId getTargetId() {
		// Ids are resolved through the current journal info at call time, from the target's fully
		// qualified id; negative itemId gives the entry's id, others the item's id.
		if (itemId<0) {
			return DbEngine.getCurrentDbJournalInfo().atoms().getEntryId(target.getTractionId().getFqid());
		}
		return DbEngine.getCurrentDbJournalInfo().atoms().getItemId(target.getTractionId().getFqid(), itemId);
	}

	public void setTargetBaseId(String targetBaseId) {
		this.targetBaseId = targetBaseId;
	}
    private void setLrecordTime(Date lrecordTime) {
		this.lrecordTime = lrecordTime;
	}

	private Date getLrecordTime() {
		return lrecordTime;
	}

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("JpaReference[");
      sb.append(source);
      sb.append(' ');
      // Example: type -5 appends fromCode(-5).name(), type 7 appends "CUSTOM(7)".
      if(referenceType<0)
  	    sb.append(ReferenceTypeCode.fromCode(referenceType).name());
      else {
    	sb.append("CUSTOM(");
    	sb.append(referenceType);
    	sb.append(')');
      }
      sb.append(' ');
      sb.append(target);
      if(itemId!=-1) {
      	  // Appends ".0" then the number, so item 3 gives ".03" and item 12 gives ".012".
      	  sb.append(".0");
      	  sb.append(itemId);
      }
      return sb.toString();
    }


}
