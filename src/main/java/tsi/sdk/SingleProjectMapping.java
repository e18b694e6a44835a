/*
 * Handles the entries of a single project. It keeps that project's id and uses it to convert date
 * ranges and entry indexes. It accepts every fully qualified message id. Two mappings are equal
 * exactly when their project ids match, and hashCode hashes the same id so the two stay
 * consistent.
 */
package tsi.sdk;

import core.traction.Engine;
import core.traction.journal.RequestModerationParameters;

import java.util.Objects;

import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.entry;

public final class SingleProjectMapping extends EntryMapping {

	protected short projectId_;

	public SingleProjectMapping(TsiDbProject proj, RequestModerationParameters rctx) {
		super(rctx);
		// Narrowed to short; equality, hashing and every conversion use only this value.
		projectId_ = (short)proj.getId();
	}


	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof SingleProjectMapping)) {
			return false;
		}
		if (projectId_ == ((SingleProjectMapping)other).projectId_) {
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(projectId_);
	}

	@Override
	public final String toString() {
		return "Single Project Mapping for " + Engine.atoms.getProject(projectId_);
	}

	@Override
	public void cvtDateRange(daterange range) {
		range.cvtDate2Ind(projectId_);
	}

	@Override
	public long cvtIndex2Fqmessid(int index) {
		return entry.fqid(projectId_, index);
	}

	@Override
	public boolean includeFqmessid(long fqmessid) {
		return true;
	}

	public short getProjectId() {
		return projectId_;
	}
}
