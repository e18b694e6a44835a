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
     * NOT_FOUND and INVALID share -1, so a caller cannot tell them apart by value.
     * getLastProjectId also returns -1 when there are no projects.
     */
    static final int PROJECT_ID_NOT_FOUND = -1;

    static final int PROJECT_ID_INVALID = -1;
    static final String PROJECT_NAME_INVALID = "*INVALID*";

    /**
     * Project -126 equals USER_ID_SUPER, and PROJECT_ID_SELF (-123) equals USER_ID_SELF_REGISTRAR.
     * These ids are only unique within their own kind.
     */
    static final int PROJECT_ID_GLOBAL = -126;
    static final String PROJECT_NAME_GLOBAL = "*GLOBAL*";

    /**
     * The project ID for built-in operations - operations on resources that are
     * loaded from system files rather than from the journal. These resources will
     * not be persisted to the journal, and instead are built-in short-lived
     * objects.
     */
    static final int PROJECT_ID_DEFAULT = -200;
    static final String PROJECT_NAME_DEFAULT = "*DEFAULT*";

    /** 
     * Special project ID used to indicate that the operation should use the
     * current project for this operation.
     */
    static final int PROJECT_ID_CURRENT = -10;

    /**
     * Special project ID used to indicate that the operation does not reference
     * a specific project.
     */
    static final int PROJECT_ID_UNSPECIFIED = -101;

    /**
     * None of the reserved project ids is zero or positive, so any id of zero or more is an
     * ordinary project id.
     */
    static final int PROJECT_ID_SELF = -123;

    ProjectEventManager<D, P> events();

    int getLastProjectId();

    List<String> getProjectNames(ActiveStatusFilter statusFilter);

    /**
     * @param projectId
     * @return
     *          -1 - Project Id not found
     *          otherwise, Entry count
     */
    int getEntryCount(int projectId);

    /**
     * Sets a list of projects' digest eligibility by a list of set (numbers) which enables
     * and disables it.
     * 
     * @param setEnableDigest
     *            the set of projects to make eligible for digests
     * @param setDisableDigest
     *            the set of projects to make ineligible for digests
     * @throws IOException
     */
    void setDigestEligibility(final Set<Integer> setEnableDigest, final Set<Integer> setDisableDigest,
            int adminUserId)
                    throws IOException;

    ProjectDataService<? extends ProjectData, ?> getProjectDataService();

    /**
     * Returns counts of projects as AtomCounts.
     */
    AtomCounts getProjectCount();

    AtomFactory<P, ?, ?, ?, ?, ?> atoms();

    void initStandardProjectChangeListener(Set<String> propertiesOfInterest);

}
