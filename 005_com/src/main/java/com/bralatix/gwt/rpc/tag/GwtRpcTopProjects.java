/*
 * Builds per-project entry counts and adds them to a view's data. modifyViewData gets its projects
 * from the projids attribute and, for the active and all tabs, from the journal's read-own project
 * set. addCount queries the journal once per project through one shared request and records the
 * entry count. addCountsToData can sort the list most-active-first and copies up to a maximum
 * number of entries into the view data under a named field.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ProjectCount;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts {@link com.bralatix.gwt.traction.client.ProjectCount} objects in ViewData,
 * sortable by most-active-first.
 */
public class GwtRpcTopProjects extends GwtRpcTag {

    public static final String ATTR_PROJIDS = "projids";

    public static final String ATTR_TABS = "tabs";

    public static final String ATTR_ZEROS = "zeros";

    /**
     * Puts a {@link ViewData} property into data called "projids" (if the projids attribute
     * is specified) and "active" (if the tabs attribute contains "active")
     * and/or "all" (if the tabs attribute contains "all")
     * containing a List&lt;ProjectCount&gt;.
     */
    @Override
    public void modifyViewData(final Scope scope, final ViewData parent, final PrintWriter parentOutput,
            final ViewData data, final PrintWriter output) throws IOException {
        Context context = scope.getContext();
        Journal journal = context.getJournal();
        CJournalRequest jreq = context.getDefaultJournalRequest();
        // addCount sets the project on workjreq, not on the default request jreq, and reuses the
        // same workjreq for every project, so each call replaces the project the previous call
        // set.
        JournalRequest workjreq = jreq.copy();
        // When the zeros attribute is absent, the default passed to string2boolean is true.
        boolean includeZeros = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ZEROS, scope, null), true);
        String projidStrings = getAttributeValue(ATTR_PROJIDS, scope, null);
        if (projidStrings != null) {
            SdkFactory sdk = context.getSdkFactory();
            ArrayList<String> projids = new ArrayList<String>();
            NativeTypeConversion.string2list(projidStrings, projids);
            ArrayList<ProjectCount> countList = new ArrayList<ProjectCount>();
            for (String projid : projids) {
                // Any id that string2int maps to -1, the fallback given here, is skipped, and so
                // is a project that reports itself as not valid.
                int pid = NativeTypeConversion.string2int(projid, -1);
                if (pid != -1) {
                    Project p = sdk.createProject(context, pid);
                    if (p.isValid()) {
                        addCount(context, workjreq, journal, p, countList, includeZeros);
                    }
                }
            }
            // The projids list is sorted most-active-first and capped by getMaxAttribute before it
            // is stored under the "projids" field.
            addCountsToData(getMaxAttribute(scope), true, countList, data, ATTR_PROJIDS);
        }
        String tabStrings = getAttributeValue(ATTR_TABS, scope, null);
        if (tabStrings != null) {
            ArrayList<String> tabs = new ArrayList<String>();
            NativeTypeConversion.string2list(tabStrings, tabs);
            if (tabs.contains("favorites")) {
            }
            ArrayList<ProjectCount> countList = new ArrayList<ProjectCount>();
            // One count list serves both tabs, so each read-own project's entries are counted only
            // once even when both tabs are requested.
            if (tabs.contains("active") || tabs.contains("all")) {
                ProjectSet projects = journal.getProjects(context);
                Project[] readown = projects.getReadOwn();
                for (Project p : readown) {
                    addCount(context, workjreq, journal, p, countList, includeZeros);
                }
            }
            // "all" is added first, unsorted and uncapped, so it keeps the read-own order; the
            // "active" branch below then sorts the same list in place.
            if (tabs.contains("all")) {
                addCountsToData(Integer.MAX_VALUE, false, countList, data, "all");
            }
            if (tabs.contains("active")) {
                addCountsToData(getMaxAttribute(scope), true, countList, data, "active");
            }
        }
    }

    /**
     * Appends one ProjectCount whose count is the size of the entry iterator for the project;
     * includeZeros is accepted but not read here.
     */
    public void addCount(final Context context, JournalRequest workjreq, Journal journal,
            Project project, List<ProjectCount> data, boolean includeZeros) {
        workjreq.setProject(project);
        EntryIterator entries = journal.getEntries(workjreq);
        int size = entries.size();
        data.add(new ProjectCount(RpcFactory.createProject(project), size));
    }

    /**
     * Copies the first min(max, size) items, so a max of 3 over 5 counts adds 3, and a max of 10
     * over 2 counts adds 2. A max of zero or less adds nothing; sorting happens in place on the
     * caller's list.
     */
    public void addCountsToData(int max, boolean sortMostActive, List<ProjectCount> countList,
            ViewData data, String field) {
        int sz = countList.size();
        if (sortMostActive) {
            Collections.sort(countList, GwtRpcTopProjects.MOST_ACTIVE_FIRST);
        }
        for (int i = 0; i < max && i < sz; i++) {
            data.addContent(field, countList.get(i));
        }
    }

    /**
     * Orders higher counts first (7 before 3). Equal counts fall back to case-insensitive
     * display-name order, so two projects with count 4 named "beta" and "Alpha" come out Alpha,
     * beta.
     */
    private static final Comparator<ProjectCount> MOST_ACTIVE_FIRST = new Comparator<ProjectCount>() {
        @Override
        public int compare(ProjectCount pc1, ProjectCount pc2) {
            int c1 = pc1.count;
            int c2 = pc2.count;
            if (c1 == c2) {
                return String.CASE_INSENSITIVE_ORDER.compare(pc1.project.getDisplayName(), pc2.project.getDisplayName());
            }
            return (c1 > c2) ? -1 : 1;
        }

        // Equality is by identity only, and hashCode stays consistent with it.
        @Override
        public boolean equals(Object o) {
            return o == this;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    };
}
