package core.traction.journal.record;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Marshalled Project fields.
 */
@XmlType(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ProjectField {

	public static final ProjectField fromProject(Project project) {
		Objects.requireNonNull(project, "Project");
		return new ProjectField(project.getId(), project.getName(), Objects.toString(project.getUuid(), null));
	}

	public static final ProjectField fromProjectData(ProjectData data) {
		Objects.requireNonNull(data, "ProjectData");
		return new ProjectField(data.getId().intValue(), data.getName(), Objects.toString(data.getUuid(), null));
	}

	/**
	 * Returns a special ProjectField representing no actual Project, but rather "global" status, suitable for places
	 * where actions are not localized to any particular Project (e.g. rebuild all name history).
	 */
	public static final ProjectField global(String uuid) {
		// Uses the fixed id -126 and the name "*GLOBAL*" so the field never matches a real
		// project.
		return new ProjectField(-126, "*GLOBAL*", uuid);
	}

	/**
	 * The ID of the given Project; -101 while uninitialized. */
	public int id = -101;

	/**
	 * The name of the given Project. Can be null. */
	public String name;

	/**
	 * The uuid of the given Project, or null if it doesn't have one. */
	public String uuid;

	public ProjectField() {
		super();
	}

	public ProjectField(int id, String name, String uuid) {
		this.id = id;
		this.name = name;
		this.uuid = uuid;
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();

		ret.append(ObjectUtils.defaultIfNull(uuid, "[no UUID]"));
		ret.append(" / ");
		if(id == -101) {
			ret.append("[no ID]");
		} else {
			ret.append(id);
		}
		ret.append(" / ");
		ret.append(ObjectUtils.defaultIfNull(name, "[no name]"));

		return ret.toString();
	}

	/**
	 * Fields are equal when the uuid, id, and name match (uuid and name ignoring case).
	 */
	@Override
	public final boolean equals(Object other) {
		if(!(other instanceof ProjectField)) {
			return false;
		}
		ProjectField otherField = (ProjectField)other;

		if(!StringUtils.equalsIgnoreCase(this.uuid, otherField.uuid)) {
			return false;
		}
		if(this.id != otherField.id) {
			return false;
		}
		if(!StringUtils.equalsIgnoreCase(this.name, otherField.name)) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Hashes the lowercased uuid and name, which keeps the result consistent with the
		// case-insensitive equals.
		return Objects.hash(StringUtils.lowerCase(uuid), id, StringUtils.lowerCase(name));
	}

	/**
	 * Compares this project field with the other project field.
	 * If this field's project is valid, the other field's project must be valid and equal to it.
	 * Otherwise the names are compared, ignoring case.
	 */
	public final boolean representsSameExistingOrToBeCreatedProject( ProjectField otherField ) {
		
		if(otherField == null) {
			return false;
		}
		
		// Both lookups are resolved even when only the names end up being compared.
		Project_ project = getProject();
		Project_ otherProject = otherField.getProject();
		
		// If this project resolves, the other must resolve to an equal project. If it does not,
		// only the names are compared, case-insensitively.
		if(project.isValid()) {
			if(otherProject.isValid()) {
				return project.equals(otherProject);
			} else {
				return false;
			}
		} else { //in case this project is not valid, check the name, excluding the id
			return StringUtils.equalsIgnoreCase(this.name, otherField.name);
		}
		
	}

	/**
	 * Returns the best pointer we can find to the Project represented by this field, looked up by uuid, then by ID,
	 * then by name. */
	public final Project_ getProject() {
		return getProject(Engine.atoms);
	}

	/**
	 * Returns the best pointer we can find to the Project represented by this field, looked up by uuid, then by ID,
	 * then by name. */
	public final <P extends Project_> P getProject(AtomFactory<P, ?, ?, ?, ?, ?> atoms) {
		
		//try by UUID...
		P fromUuid = atoms.getProject(JdbcUtil.uuidFromString(uuid));
		// The uuid lookup may return null, so it gets a null check. The id lookup result is used
		// without one.
		if(fromUuid != null && fromUuid.isValid()) {
			return fromUuid;
		}
		
		//try by ID...
		P fromId = atoms.getProject(id);
		if(fromId.isValid()) {
			return fromId;
		}
		
		//try by name...
		return atoms.getProject(name);
		
	}

	/**
	 * Returns a ProjectField constructed from this one (so it's a separate object that's got the same values).
	 */
	public final ProjectField copy() {
		return new ProjectField(this.id, this.name, this.uuid);
	}

}
