/*
 * Identifies a label name in serializable form by UUID, numeric ID, type name, plain name and
 * owning project, so a journal record can refer to a label that may not exist yet. getLabelName
 * resolves it back to a live label. It tries the UUID, then the ID, then the project, type and
 * name, and finally builds a to-be-created value. representsSameExistingOrToBeCreatedLabelName
 * compares two fields through that resolution.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProjectTypeValue;

@XmlType(name = "labelname")
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelNameField implements Cloneable {
    
    // static methods/factories

    public static final LabelNameField fromLabelName(LabelName ln) {
        // A null UUID stays null rather than becoming the text "null".
        return new LabelNameField(
                ProjectField.fromProject(ln.getProject()),
                ln.getId(), Objects.toString(ln.getUuid(), null),
                ln.getType().getName(),
                ln.getLocalNameWithoutType());
    }

    public static final LabelNameField fromRsPtv(RsProjectTypeValue ptv) {
        // Resolves the value through the engine's atom factory with a null first argument, then
        // converts the resulting label.
        return fromLabelName(Engine.atoms.getLabelName(null, ptv));
    }
    
    
    // constructors

    public LabelNameField() {
    }

    public LabelNameField(ProjectField project, long id, String uuid, String typeName, String name) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;

        this.project = project;
        this.typeName = typeName;
    }
    

    // other methods
    
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        ret.append((String) ObjectUtils.defaultIfNull(uuid, "[no UUID]"));

        ret.append(" / {");
        ret.append((Object) ObjectUtils.defaultIfNull(project, "[no project]"));
        ret.append("} / ");
        
        // -1 is the unset ID, matching the field's default.
        if (id == -1) ret.append("[no ID]");
        else ret.append(id);

        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(typeName, "[no type]"));
        
        ret.append(" / ");
        ret.append((String) ObjectUtils.defaultIfNull(name, "[no name]"));

        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof LabelNameField)) return false;
        LabelNameField otherField = (LabelNameField)other;
        
        // UUID, name and type name compare without case and the ID compares exactly; the project
        // plays no part in equality.
        if (StringUtils.equalsIgnoreCase(uuid, otherField.uuid) &&
                id == otherField.id &&
                StringUtils.equalsIgnoreCase(name, otherField.name) &&
                StringUtils.equalsIgnoreCase(typeName, otherField.typeName)) {

            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        // Hashes the name in lower case, as equals ignores its case.
        return Objects.hash(
                StringUtils.lowerCase(uuid),
                id,
                StringUtils.lowerCase(name));
    }
    
    /**
     * If this field resolves to a valid label, the other must resolve to the same one. Otherwise
     * only the names are compared, without case, so two unsaved labels "Foo" and "foo" count as
     * the same. A null argument gives false.
     */
    public final boolean representsSameExistingOrToBeCreatedLabelName(LabelNameField otherField) {
        if (otherField == null) return false;
        
        LabelName_ ln = getLabelName(), otherLn = otherField.getLabelName();
        if (ln.isValid()) {
            if (otherLn.isValid()) {
                
                if (ln.equals(otherLn)) return true;
                else return false;
                
            } else {
                return false;
            }
            
        } else {
            if (StringUtils.equalsIgnoreCase(name, otherField.name)) return true;
            else return false;
        }
    }
    
    public final LabelName_ getLabelName() {
        return getLabelName(Engine.atoms);
    }

    public final <P extends Project_, L extends LabelName_> L getLabelName(AtomFactory<P, ?, ?, L, ?, ?> atoms) {
		L ret;
        // Each step runs only if the previous one gave no valid label: UUID first, then numeric
        // ID.
        ret = atoms.getLabelName(JdbcUtil.uuidFromString(uuid));
        if (ret != null && ret.isValid()) return ret;
        ret = atoms.getLabelName(id);
        if (ret.isValid()) return ret;
        // Name-based lookup needs a valid project; without one the chain ends with the factory's
        // invalid label.
        if (project == null) return atoms.getInvalidLabelName();
        P sdkProject = project.getProject(atoms);
        if (!sdkProject.isValid()) return atoms.getInvalidLabelName();
        // Looks up by project, type and name. If that fails, it creates an RsProjectTypeValue for
        // the same triple with the flag true and returns whatever that resolves to, valid or not.
        LabelType sdkType = LabelType.fromString(typeName);
        ret = atoms.getLabelName(sdkProject, sdkType, name);
        if (ret != null && ret.isValid()) return ret;
        ret = atoms.getLabelName(sdkProject, RsProjectTypeValue.createInstance(sdkProject, sdkType, name, true));
        return ret;
    }
    
    public final String getEffectiveTypeName() {
        // A null or blank type name falls back to TOPIC.
        if (StringUtils.isBlank(typeName)) return LabelType.TOPIC.getName();
        else return typeName;
    }
    
    public final LabelType getEffectiveType() {
        // Unlike getEffectiveTypeName, this passes the raw type name to LabelType.fromString with
        // no blank check.
        return LabelType.fromString(this.typeName);
    }
    
    public final LabelNameField copy() {
        // Copies the project deeply; the ID and strings are shared as they are immutable.
        return new LabelNameField(
                copyProject(),
                id,
                uuid,
                typeName,
                name);
    }
    
    
    // private methods
    
    /*
     * Returns a copy of our project, or null if our project is null.
     */
    private final ProjectField copyProject() {
        if (project == null) return null;
        else return project.copy();
    }


    // fields

    public String uuid;
    /**
     * -1 marks a field with no known ID, which toString prints as [no ID].
     */
    public long   id   = -1;

    public String typeName;
    public String name;
    /**
     * May be null, which stops name-based resolution in getLabelName.
     */
    public ProjectField project;
}
