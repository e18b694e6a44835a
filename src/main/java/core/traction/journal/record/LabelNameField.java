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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsProjectTypeValue;

/**
 * JAXB-bound reference to a label name that may or may not exist yet; it can be resolved by uuid,
 * id, or project+type+name.
 */
@XmlType(name="labelname")
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelNameField {
    /**
     * The project is converted as well; a null type from ln would throw NullPointerException here.
     */
    public static final LabelNameField fromLabelName(LabelName ln) {
        return new LabelNameField(ProjectField.fromProject(ln.getProject()),
                                  ln.getId(), 
                                  Objects.toString(ln.getUuid(), null),
                                  ln.getType().getName(),
                                  ln.getLocalNameWithoutType());
    }
    
    public static final LabelNameField fromRsPtv(RsProjectTypeValue ptv) {
        return fromLabelName(Engine.atoms.getLabelName(null, ptv));
    }
    
    public static final List<LabelNameField> fromLabelNames(Collection<? extends LabelName> labelNames) {
        return labelNames.stream().map(LabelNameField::fromLabelName).collect(Collectors.toList());
    }

    public String uuid;
    // UUID may be null (not required)
    
    public long id = -1L;
    public String typeName;
    public String name;
    public ProjectField project;

    public LabelNameField() {
    }

    public LabelNameField(ProjectField project, long id, String uuid, String typeName, String name) {
        super();
        this.id = id;
        this.name = name;
        this.uuid = uuid;
        this.project = project;
        this.typeName = typeName;
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        
        ret.append(ObjectUtils.getIfNull(uuid, "[no UUID]"));
        ret.append(" / {");

        ret.append(ObjectUtils.getIfNull(project, "[no project]"));
        ret.append("} / ");
        
        if (id == -1) {
            ret.append("[no ID]");
        }
        else {
            ret.append(id);
        }
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(typeName, "[no type]"));
        ret.append(" / ");
        
        ret.append(ObjectUtils.getIfNull(name, "[no name]"));
        
        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other) {
        if (other instanceof LabelNameField otherField) {
            // UUID check
            return Strings.CI.equals(uuid, otherField.uuid) &&

            // ID check
                   (id == otherField.id) &&

            // Name + type check
                   Strings.CI.equals(name, otherField.name) &&
                   Strings.CI.equals(typeName, otherField.typeName);
        }

        return false;
    }
    
    @Override
    public final int hashCode() {
        // NOTE: Include the name in the hash code as it is a key property
        return Objects.hash(StringUtils.lowerCase(uuid), id, StringUtils.lowerCase(name)); 
    }
    
    /**
     * Determines whether this LabelNameField and another represent the same label name, regardless of whether
     * or not the LabelName has been created.
     * <p>If this instance resolves to an existing LabelName, the other must resolve to the same one; otherwise
     * the two match by name, ignoring case.
     * 
     * @param otherField the field to compare with, may be null
     * @return true if both represent the same label name
     */
    public final boolean representsSameExistingOrToBeCreatedLabelName(LabelNameField otherField) {
        if (otherField == null) {
            return false;
        }

        // Resolving may create the label name, through the final step of getLabelName.
        final LabelName_ ln = getLabelName();
        final LabelName_ otherLn = otherField.getLabelName();
        
        if (ln.isValid()) {
            // Since this LabelName is an existing one, the other must resolve to the same existing one
            if (otherLn.isValid()) {
                if (ln.equals(otherLn)) {
                    return true;
                }
                else {
                    // Both are valid but different
                    return false;
                }
            }
            else {
                // ln is valid, otherLn is not
                return false;
            }
        }

        // ln is invalid, we are comparing with a label name that may or may not get created
        if (Strings.CI.equals(name, otherField.name)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public final LabelName_ getLabelName() {
        return getLabelName(Engine.atoms);
    }
    
    /**
     * Resolution order: uuid, then id, then project+type+name, and finally createInstance with
     * true, which is passed through as given.
     */
    public final <P extends Project_, L extends LabelName_> L getLabelName(AtomFactory<P, ?, ?, L, ?, ?> atoms) {
        L fromUuid = atoms.getLabelName(JdbcUtil.uuidFromString(uuid));
        if (fromUuid != null && fromUuid.isValid()) {
            return fromUuid;
        }
        L fromId = atoms.getLabelName(id);
        if (fromId.isValid()) {
            return fromId;
        }
        if (project == null) {
            // Without a resolvable project the label cannot be found or made, so the invalid label
            // is returned.
            return atoms.getInvalidLabelName();
        }
        P sdkProject = project.getProject(atoms);
        if (!sdkProject.isValid()) {
            return atoms.getInvalidLabelName();
        }
        final LabelType sdkType = LabelType.fromString(typeName); 
        L fromProps = atoms.getLabelName(sdkProject, sdkType, name);
        if (fromProps != null && fromProps.isValid()) {
            return fromProps;
        }
        return atoms.getLabelName(sdkProject, RsProjectTypeValue.createInstance(sdkProject, sdkType, name, true));
    }
    
    public final String getEffectiveTypeName() {
        // A blank type name falls back to TOPIC; getEffectiveType does not apply this fallback.
        if (StringUtils.isBlank(typeName)) {
            return LabelType.TOPIC.getName();
        }
        return typeName;
    }
    
    public final LabelType getEffectiveType() {
        return LabelType.fromString(typeName);
    }
    
    public final LabelNameField copy() {
        // The project is deep-copied; the other fields are immutable values.
        return new LabelNameField(copyProject(), id, uuid, typeName, name);
    }
    
    private final ProjectField copyProject () {
        if (project == null) {
            return null;
        }
        return project.copy();
    }
}
