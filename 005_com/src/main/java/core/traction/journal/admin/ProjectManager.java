/*
 * Declares project administration: project events, name and entry-count lookups, digest
 * eligibility updates, data service and atom factory access, and active versus inactive counts.
 * The constants reserve negative ids and starred names for special project meanings, which keeps
 * them out of the range of ordinary ids.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataService;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ProjectManager<D, P extends Project_> {

	/**
	 * PROJECT_ID_NOT_FOUND and PROJECT_ID_INVALID share -1, so comparing an id against either one
	 * matches both cases.
	 */
	public final static int PROJECT_ID_NOT_FOUND = -1;
	public final static int PROJECT_ID_INVALID = -1;
	public final static String PROJECT_NAME_INVALID = "*INVALID*";
	/**
	 * -126 equals USER_ID_SUPER, and -10, -101, -123 and -200 likewise match user constants, so a
	 * value alone does not say whether a project or a user id is meant.
	 */
	public final static int PROJECT_ID_GLOBAL = -126;
	public final static String PROJECT_NAME_GLOBAL = "*GLOBAL*";
	public final static int PROJECT_ID_DEFAULT = -200;
	public final static String PROJECT_NAME_DEFAULT = "*DEFAULT*";
	public static final int PROJECT_ID_CURRENT = -10;
	public static final int PROJECT_ID_UNSPECIFIED = -101;
	public final static int PROJECT_ID_SELF = -123;

	ProjectEventManager<D, P> events();

	int getLastProjectId();

	public List<String> getProjectNames(ActiveStatusFilter areYouSureYouWantToTellMeAboutDeletedThings);

	/**
	 * @return The number of entries in the given project.
	 */
	int getEntryCount(int projectId);

	//-----------------------------------------------------------------------------------------------------------------
	// Digest Eligibility
	//-----------------------------------------------------------------------------------------------------------------

	public void setDigestEligibility(Set<Integer> projectsToRemoveEligibility, Set<Integer> projectsToGrantEligibility,
			int modifyingUserId) throws IOException;

	ProjectDataService<? extends ProjectData, ?> getProjectDataService();

	/**
	 * Returns AtomCounts; the SimpleAtomCounts form reports its total as active plus inactive.
	 */
	AtomCounts getProjectCount();

	AtomFactory<P, ?, ?, ?, ?, ?> atoms();

	void initStandardProjectChangeListener(String[] serverProperties);

}
