/*
 * Label-name atom for split-XML journals, holding a numeric id passed to LabelName_ and a
 * LabelType. Its reference type is not stored. Instead it is looked up on each call through the
 * current journal's atom factory, so the answer depends on which journal is current when the
 * method runs.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;

import core.traction.journal.atom.LabelName_;

import java.util.UUID;

import tsi.rs.RsProjectTypeValue;

public final class SplitXmlLabelName extends LabelName_ {

    private final LabelType type;

    protected SplitXmlLabelName(long labelNameId, LabelType type) {
        super(labelNameId);
        this.type = type;
    }

    public String getName() {
        return null;
    }

    public UUID getUuid() {
        return null;
    }

    public String getLocalName() {
        return null;
    }

    public String getName(Project context) {
        return null;
    }

    public String getShortName() {
        return null;
    }

    public String getShortName(Project context) {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public LabelType getType() {
        return null;
    }

    public int pid() {
        return 0;
    }

    /**
     * Goes through SplitXmlAtomUtil.atoms(), so a label name used while another journal is current
     * is looked up in that journal's factory.
     */
    @Override
    public final SplitXmlReferenceType getReferenceType() {
        return SplitXmlAtomUtil.atoms().getReferenceType(this);
    }


    public RsProjectTypeValue getRsProjectTypeValueForNewLabelName() {
        return null;
    }
}
