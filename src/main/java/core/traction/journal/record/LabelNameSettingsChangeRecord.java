/*
 * Settings change for one label name, holding the target label, an optional new active state and a
 * map of property changes. Factories build it from a management change request or from an
 * RsProjectTypeValue. getLabelName resolves the target through LabelNameField, and toString puts
 * the target and active state between the class name and the base record text.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;

import tsi.rs.RsProjectTypeValue;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class LabelNameSettingsChangeRecord extends SettingsChangeRecord {
    
    // static methods/factories
    
    public static final LabelNameSettingsChangeRecord fromChangeRequest(LabelNameManagement.ChangeRequest change) {
        // A new HashMap is created for this record and passed, with the request's property
        // changes, to CollectionsUtil.copy.
        HashMap<String, String> settings = new HashMap<>();
        CollectionsUtil.copy(change.getPropertyChanges(), settings);
        return new LabelNameSettingsChangeRecord(
                LabelNameField.fromLabelName(change.getLabelName()),
                change.getNewActiveState(),
                settings);
    }

    public static final LabelNameSettingsChangeRecord fromRsPtv(Project_ defaultProject, RsProjectTypeValue rsPtv) {
        // Resolves the label through the default project, takes the active state from
        // willBeActive, and carries no property changes.
        LabelName ln = defaultProject.getLabelName(rsPtv);

        return new LabelNameSettingsChangeRecord(
                LabelNameField.fromLabelName(ln),
                rsPtv.willBeActive(),
                new HashMap<String, String>());
    }

    
    // constructors

    public LabelNameSettingsChangeRecord() {}

    /** newActiveStatus may be null when the active status is not changed. **/
    public LabelNameSettingsChangeRecord(LabelNameField labelname, Boolean newActiveStatus, HashMap<String, String> settings) {
        super(settings);
        this.target = labelname;
        this.newActiveStatus = newActiveStatus;
    }


    // other methods
    
    @Override
    public String toString() {
        return recordTypeToString() + ": " + labelnameInfoToString() + " " + basicRecordToString();
    }

    @Override
    public final Type getType() {
        return Type.LABEL_NAME_SETTINGS_CHANGE;
    }
    
    public final LabelName getLabelName() {
        return getLabelName(Engine.atoms);
    }
    
    public final <P extends Project_, L extends LabelName_> L getLabelName(AtomFactory<P, ?, ?, L, ?, ?> atoms) {
        // Without a target, the factory's invalid label is returned instead of null.
        if (target == null) return atoms.getInvalidLabelName();
        else return target.getLabelName(atoms);
    }
    

    // protected methods

    protected final String labelnameInfoToString() {
        StringBuilder ret = new StringBuilder();
        // For example, a change to inactive prints the target, then "[{new active status:
        // inactive}; ]"; with no status change only "[]" follows.
        ret.append(target);
        
        ret.append("[");
        if (newActiveStatus != null) {
            ret.append("{new active status: ");
            ret.append(newActiveStatus.booleanValue() ? "active" : "inactive");
            ret.append("}; ");
        }
        ret.append("]");

        return ret.toString();
    }

    
    // fields
    
    public LabelNameField target;
    /**
     * Null means the active status is left unchanged.
     */
    public Boolean newActiveStatus;
}
