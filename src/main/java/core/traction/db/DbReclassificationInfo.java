/*
 * Holds a reference together with a label id and an add-or-remove flag for a reclassification.
 */
package core.traction.db;

import core.traction.db.jpa.JpaReference;
import core.traction.journal.ReclassificationInfo;

public class DbReclassificationInfo implements ReclassificationInfo {

	private final JpaReference r;
	private final long labelId; 
	private final boolean isAdd;
	
	public DbReclassificationInfo (JpaReference r, long labelId, boolean isAdd) {
		this.r       = r;
		this.labelId = labelId;
		this.isAdd   = isAdd;
	}
	
	/**
	 * The target fqid and item id are read through the reference each time, so r and its target
	 * must be non-null.
	 */
	public final long    getTargetFqid ()   { return this.r.getTarget().getTractionId().getFqid();   }
	public final int     getTargetItemId () { return this.r.getTarget().getTractionId().getItemId(); }
	public final long    getLabelId ()    { return this.labelId; }
	public final boolean isAdd ()         { return this.isAdd; }
	
	final public JpaReference getJpaReference () { return this.r; }
}
