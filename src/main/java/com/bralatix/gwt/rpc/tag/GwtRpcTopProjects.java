/*
 * Fills a view named TopProjectsData with counts of journal entries per project. A single copy of
 * the context's default journal request is pointed at each project in turn. The projids attribute
 * lists project ids whose counts go to the projids field, sorted most active first and capped by
 * the max attribute. The tabs attribute selects the all field (every readable project, unsorted
 * and uncapped), the active field (the same projects sorted and capped), or both. The zeros
 * attribute, true unless set, decides whether projects with no entries are kept.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ProjectCount;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GwtRpcTopProjects extends GwtRpcTag {

    public static final String ATTR_PROJIDS = "projids";
    public static final String ATTR_TABS = "tabs";
    public static final String ATTR_ZEROS = "zeros";

    // highest count first, ties broken by display name ignoring case
    private static final Comparator<ProjectCount> MOST_ACTIVE_FIRST = Comparator
		.comparingInt(ProjectCount::getCount).reversed()
		.thenComparing(ProjectCount::getProjectDisplayName, String.CASE_INSENSITIVE_ORDER);

    private static final String NAME = "TopProjectsData";

    public GwtRpcTopProjects(Configuration config) {
	super(config, NAME);
    }

    @Override
    public void modifyViewData(Scope scope, ViewData parent, PrintWriter parentOutput, ViewData data,
	    PrintWriter output) throws IOException {

	Context context = scope.getContext();
	Journal journal = context.getJournal();
	CJournalRequest jreq = context.getDefaultJournalRequest();
	// addCount changes the project on this request, so it works on a copy instead of the context's
	// default request.
	JournalRequest workjreq = jreq.copy();
	boolean includeZeros = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ZEROS, scope, null), true);

	String projidStrings = getAttributeValue(ATTR_PROJIDS, scope, null);
	if (projidStrings != null) {

	    SdkFactory sdk = context.getSdkFactory();

	    ArrayList<String> projids = new ArrayList<String>();
	    NativeTypeConversion.string2list(projidStrings, projids);

	    ArrayList<ProjectCount> countList = new ArrayList<ProjectCount>();
	    for (String projid : projids) {

		// Ids that do not parse become -1 and are skipped, as are projects that are not valid.
		int pid = NativeTypeConversion.string2int(projid, -1);
		if (pid != -1) {
		    Project p = sdk.createProject(pid);
		    if (p.isValid()) {
			addCount(context, workjreq, journal, p, countList, includeZeros);
		    }
		}
	    }

	    addCountsToData(getMaxAttribute(scope), true, countList, data, "projids");
	}

	String tabStrings = getAttributeValue(ATTR_TABS, scope, null);
	if (tabStrings != null) {

	    ArrayList<String> tabs = new ArrayList<String>();
	    NativeTypeConversion.string2list(tabStrings, tabs);
		if (tabs.contains("favorites")) {
			// the favorites tab is not handled here
		}

		// One list serves both the all and active tabs, so the journal is counted only once per
		// readable project.
		ArrayList<ProjectCount> countList = new ArrayList<ProjectCount>();
		if (tabs.contains("active") || tabs.contains("all")) {
			for (Project p : context.getProjects().getReadOwn()) {
				addCount(context, workjreq, journal, p, countList, includeZeros);
			}
		}

		// all must be added before active, because sorting for active reorders the shared list in
		// place.
		if (tabs.contains("all")) {
			addCountsToData(Integer.MAX_VALUE, false, countList, data, "all");
		}
		if (tabs.contains("active")) {
			// most active projects first, limited by the max attribute
			addCountsToData(getMaxAttribute(scope), true, countList, data, "active");
		}
	}
    }

    /**
     * The count is the size of the entry iterator for the request scoped to this project; an empty
     * project is dropped only when includeZeros is false.
     */
    public void addCount(Context context, JournalRequest workjreq, Journal journal, Project project,
	    List<ProjectCount> data, boolean includeZeros) {
	workjreq.setProject(project);
	EntryIterator entries = journal.getEntries(workjreq);
	int size = entries.size();
	if (size == 0 && !includeZeros) {
	    return;
	}

	data.add(new ProjectCount(RpcFactory.createProject(context, project), size));
    }

    /**
     * Copies the first min(max, size) entries into the field, after an in-place sort when asked;
     * for example, max 5 with 3 entries adds all 3, and a max of 0 or less adds none.
     */
    public void addCountsToData(int max, boolean sortMostActive, List<ProjectCount> countList, ViewData data,
	    String field) {
	int sz = countList.size();
	if (sortMostActive) {
	    countList.sort(MOST_ACTIVE_FIRST);
	}
	for (int i = 0; i < max && i < sz; i++) {
	    data.addContent(field, countList.get(i));
	}
    }
}
