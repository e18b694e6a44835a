package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.io.IOException;
import java.io.PrintWriter;

public class ProjectActivityTag extends LoopTag {
    
    /**
     * Whether to include projects with a count of zero. Defaults to the skin property
     * {@code project_activity_showinactive}, or true if that is not set.
     */
    public static final String ATTR_INCLUDE_ZEROS = "includezeros";
    
    /**
     * Whether to collect counts. Defaults to the skin property {@code project_activity_showcounts}.
     */
    public static final String ATTR_COLLECT_COUNTS="collectcounts";
    
    /**
     * The sort order which is expressed as an optional string. The value must be a valid value from the
     * {@link ProjectActivity.SortOrder} enum.
     */
    public static final String ATTR_SORT="sort";
    
    /**
     * The projects or subset of projects to display, as a string from which the projects are
     * created. If no value is provided for this attribute, all remaining projects are shown.
     */
    public static final String ATTR_PROJECTS="projects";
    
    /**
     * Whether the project activity being requested is for work in the main content area of the
     * page. The default value is {@code false}. If this value is false, the project activity is
     * cached in the current global scope and reused.
     */
    public static final String ATTR_MAIN="main";
    
    /**
     * The count of entries for the current project.
     */
    public static final String VAR_PROJECT_COUNT = "project.count";
    
    /**
     * The relative number of entries for the current project. This is used with tag clouds.
     */
    public static final String VAR_PROJECT_RELATIVECOUNT = "project.relativecount";

    public final static String PROP_NAME_INCLUDE = "include";


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        
        Project[] projects = getProjects(scope);
        
        // work on a copy so the current journal request is left unchanged
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();

        boolean forCloud = NativeTypeConversion.stringToBoolean(
                        getAttributeValue("cloud", scope, null), false);
        
        // When not main, a cached activity from an earlier call may be returned; the jreq passed
        // in is then neither changed nor used to build it.
        ProjectActivity activity = getProjectActivity(scope, jreq, forCloud);

        ProjectActivity.SortOrder sort = ProjectActivity.SortOrder.fromNameOrMnemonic(getAttributeValue(ATTR_SORT, scope),
                        ProjectActivity.SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME);

        Configuration skinConfig = scope.getContext().getViewAssembly().getSkin().getConfiguration();
        
        boolean showCounts = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLECT_COUNTS, scope, null),
                        SimpleProperties.loadBoolean(skinConfig, "project_activity_showcounts"));
        boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope, null),
                        SimpleProperties.loadBoolean(skinConfig, "project_activity_showinactive", true));
        
        // A null projects array means the attribute was absent, so all remaining projects are
        // used. An empty array instead means none were created.
        ProjectCountIterator iter = projects == null ? activity.getRemainingCounts(sort, showCounts, includeZeros, forCloud)
                : activity.getCounts(projects, sort, showCounts, includeZeros);

        int max;
        boolean supportsChunking = !forCloud && Entries.supportschunking(this, scope);
        if (supportsChunking) {
            // With chunking, the limit is the space remaining in the current chunk, for example 40
            // max results minus an offset of 20 gives 20.
            max = jreq.getMaxResults() - jreq.getResultsOffset();
        }
        else {
            max=getMaxAttribute(scope);
            // The skip attribute applies only without chunking; with chunking, the result offset
            // already positions the results.
            applySkipAttribute(scope, iter);
        }

        Scope s = scope.create(this);
        
        ChunkNavigation chunkNav = supportsChunking ? scope.getContext().getTractionView().getChunkNavigation() : null;
        while (iter.hasNext() && shouldContinueLoop(loopcounter++, iter, s, max)) {
            ProjectCount cur = iter.next();
            s.setCurrentProject(cur.getProject());
            s.setVariable(VAR_PROJECT_COUNT, String.valueOf(cur.getCount()));
            if (forCloud) {
                s.setVariable(VAR_PROJECT_RELATIVECOUNT, String.valueOf(cur.getRelativeCount()));
            }
            if (chunkNav != null) {
                // The chunk navigation counts each rendered result so paging stays in step.
                chunkNav.countResult();
            }
            evalChildren(s, out);
        }
        // loopcounter has been incremented once for every loop condition check past hasNext, which
        // evalNones relies on.
        evalNones(loopcounter, s, out);
    }
    
     protected Project[] getProjects(Scope scope) {
         String projectsStr = getAttributeValue(ATTR_PROJECTS, scope, null);
         if (projectsStr == null) {
             return null;
         }
         Project[] ret = scope.getContext().getSdkFactory().createProjects(scope.getContext(), projectsStr, false);
         // An empty array is returned rather than null so that a failed lookup is not mistaken for
         // an absent attribute.
         if (ret==null) {
             ret=new Project[0];
         }
         return ret;
     }
     
    protected ProjectActivity getProjectActivity(Scope scope, JournalRequest jreq, boolean forCloud) {
        boolean main=forMainContent(scope);
        if (!main) {
            ProjectActivity cached = scope.getCurrentGlobal(ProjectActivity.class);
            if (cached!=null) {
                return cached;
            }
        }
        
        if (!forCloud && Entries.supportschunking(this, scope)) {
            QueryBuilder.modifyJournalRequestForChunking(scope, jreq);
        }
        else {
            QueryBuilder.modifyJournalRequestForNoChunking(jreq,
                            -1, getMaxAttribute(scope));
        }
        
        ProjectActivity ret = scope.getContext().getJournal(). getProjectActivity(jreq);
        
        if (!main) {
            // The cache is keyed by class only, so later non-main tags share this result whatever
            // their own attributes are.
            scope.setCurrentGlobal(ProjectActivity.class, ret);
        }
        return ret;
    }
    
    protected final boolean forMainContent(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAIN, scope), false);
    }
    
}
