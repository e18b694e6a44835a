/*
 * Holds a project reference as id, name and UUID, bound to JAXB as the "project" type with field
 * access. Factory methods build it from a Project, a ProjectData or a global marker. equals and
 * hashCode compare all three values, with uuid and name case-insensitive. getProject resolves it
 * to a Project_ atom by trying uuid, then id, then name, and
 * representsSameExistingOrToBeCreatedProject uses that lookup to match existing projects by atom
 * and uncreated ones by name.
 */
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
import org.apache.commons.lang3.Strings;

/**
 * A Project representation with all the pertinent IDs resolved for easier use
 * by callers & comparisons
 */
@XmlType(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ProjectField {
	public static final ProjectField fromProject(Project project)
	{
		Objects.requireNonNull(project, "Project");
		// A null UUID stays null rather than becoming the string "null".
		return new ProjectField(project.getId(), project.getName(), Objects.toString(project.getUuid(), null));
	}
	public static final ProjectField fromProjectData(ProjectData data)
	{
		Objects.requireNonNull(data, "ProjectData");
		return new ProjectField(data.getId().intValue(), data.getName(), Objects.toString(data.getUuid(), null));
	}

	public static final ProjectField global(String uuid) {
		// Global markers share the fixed id -126 and name "*GLOBAL*" and differ only by UUID.
		return new ProjectField(-126, "*GLOBAL*", uuid);
	}
	/**
	 * -101 is the default id, which toString prints as "[no ID]".
	 */
	public int id = -101;
	public String name;
	public String uuid;
	/**
	 * Default constructor needed for JAXB.
	 */
	public ProjectField() {
	}
	public ProjectField(int id, String name, String uuid) {
		this.id = id;
		this.name = name;
		this.uuid = uuid;
	}
	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(ObjectUtils.getIfNull(uuid, "[no UUID]"));
		ret.append(" / ");
		if (id == -101) {
			ret.append("[no ID]");
		} else {
			ret.append(id);
		}
		ret.append(" / ");
		ret.append(ObjectUtils.getIfNull(name, "[no name]"));
		return ret.toString();
	}
	@Override
	public final boolean equals(final Object other_obj) {
		if (other_obj instanceof ProjectField) {
			final ProjectField other_pf = (ProjectField) other_obj;

			// uuid and name compare case-insensitively and id exactly, e.g. uuid "AB" equals "ab"
			// when id and name also match.
			if (Strings.CI.equals(uuid, other_pf.uuid) && id == other_pf.id && Strings.CI.equals(name, other_pf.name)) {
				return true;
			}
			return false;
		}
		return false;
	}
	@Override
	public final int hashCode() {
		// Lowercasing keeps the hash consistent with the case-insensitive equals.
		return Objects.hash(StringUtils.lowerCase(uuid), id, StringUtils.lowerCase(name));
	}
	public final boolean representsSameExistingOrToBeCreatedProject(final ProjectField other_pf) {
		if (other_pf == null) {
			return false;
		}

		final Project_ this_project_atom = this.getProject();
		final Project_ other_project_atom = other_pf.getProject();

		// If I already exist, other has to exist, and them must match
		if (this_project_atom.isValid()) {
			// An existing project matches only another existing project whose atom is equal.
			if (other_project_atom.isValid()) {
				return this_project_atom.equals(other_project_atom);
			}

			return false; // other one does not exist; I do.
		}

		// Not yet created: compare by name
		if (Strings.CI.equals(name, other_pf.name)) {
			return true;
		}

		return false;
	}
	public final Project_ getProject() {
		return this.getProject(Engine.atoms);
	}
	public final <P extends Project_> P getProject(final AtomFactory<P, ?, ?, ?, ?, ?> a_atoms) {
		// Lookup order is uuid, then id, then name; the name lookup's result is returned as is,
		// even if it is not valid.
		final P project_atom = a_atoms.getProject(JdbcUtil.uuidFromString(uuid));
		if (project_atom != null && project_atom.isValid()) {
			return project_atom;
		}

		// That didn't work: see whether the id is pointed at a project
		final P project_atom2 = a_atoms.getProject(id);
		if (project_atom2.isValid()) {
			return project_atom2;
		}

		// Try name...
		return a_atoms.getProject(name);
	}
	public final ProjectField copy() {
		return new ProjectField(id, name, uuid);
	}
}
