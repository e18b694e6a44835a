/*
 * Represents a reference from one journal entry to another made through a page name, with type
 * code PAGENAME_REFERENCES. Which entry the base class receives as its second entry depends on
 * direction, while the target id always comes from targetEntry.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;

import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaName;

public final class DbNameReference extends DbReference {

    private final JpaName viaName;
    private final JpaEntry targetEntry;

    public DbNameReference(JpaEntry sourceEntry, JpaEntry targetEntry, JpaName viaName, int direction,
            CJournalRequest jrequest) {
        // A direction of 1 passes sourceEntry as the second argument; any other value passes
        // targetEntry.
        super(sourceEntry, (direction == 1) ? sourceEntry : targetEntry, direction,
                ReferenceTypeCode.PAGENAME_REFERENCES, jrequest);
        this.targetEntry = targetEntry;
        this.viaName = viaName;
    }

    @Override
    public final int getItemId() {
        // Name references have no item id, so -1 is returned.
        return -1;
    }

    @Override
    public final TractionId getTargetId() {
        return targetEntry.getTractionId().toTractionId();
    }

    @Override
    public final String toString() {
        return "DbNameReference[" + sourceEntry + " " + typeCode.name() + " " + targetEntry + "]";
    }
}
