/*
 * Pairs project data with its Project_ atom, built from either side or both, and tells the base
 * class how to load whichever side is missing.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.TractionRuntimeException;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;

public final class ProjectDataWithAtom<D extends ProjectData> extends DataWithAtom<D, Project_> {

public ProjectDataWithAtom(D data) {
	super(data);
}

public ProjectDataWithAtom(Project_ atom) {
	super(atom);
}

public ProjectDataWithAtom(D data, Project_ atom) {
	super(data, atom);
}

@Override
protected Project_ loadAtom(D data) {
	// The atom is found by the data's id in the engine's atom registry.
	return Engine.atoms.getProject(data.getId());
}

@Override
protected D loadData(Project_ atom) {
	try {
		// Unchecked cast: the caller's type parameter decides which ProjectData subtype is
		// expected.
		return (D)atom.getProjectData();

	} catch (IOException e) {
		// The IOException is rethrown unchecked because this override declares no checked
		// exceptions.
		throw TractionRuntimeException.fromException(e);
	}
}

}
