package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterates over the entry counts per <code>Project</code> in the current search.
 * Sets each <code>Project</code> in the <code>current.Project</code> variable
 * and its count in the <code>project.count</code> variable. The optional <code>projects</code>
 * attribute allows you to loop over additional <code>Project</code>s not included in the
 * result set.
 * 
 * @sdl.tag name="ProjectActivity"
 * @grammar &lt;ProjectActivity&#62;...iteration content...&lt;&#47;ProjectActivity&#62;
 */
public class ProjectActivityTag extends LoopTag
{
    public ProjectActivityTag(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_INCLUDE_ZEROS = "includezeros";
    public static final String ATTR_COLLECT_COUNTS = "collectcounts";
    public static final String ATTR_SORT = "sort";
    public static final String ATTR_PROJECTS = "projects";
    public static final String ATTR_MAIN = "main";
    public static final String VAR_PROJECT_COUNT = "project.count";
    public static final String VAR_PROJECT_RELATIVECOUNT = "project.relativecount";
    public static final String VAR_CURRENT_PROJECT_ACTIVITY = "current.ProjectActivity";
    
    /** Configuration property: <code>include</code> */
    public static final String PROP_NAME_INCLUDE = "include";
    
    public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        
        // Get the projects, if specified
        Project[] projects = getProjects(scope);
        
        // Get the JournalRequest for this search
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        
        final boolean forCloud = NativeTypeConversion.stringToBoolean(getAttributeValue("cloud", scope, null), false);
        
        // Modify its limits so that we don't check too many entries
        ProjectActivity activity = getProjectActivity(scope, jreq, forCloud);
        
        // Get the sorting preference
        final ProjectActivity.Sort sort = ProjectActivity.Sort.name2sort(getAttributeValue(ATTR_SORT, scope, ProjectActivity.Sort.AlphabeticalByProjectDisplayName.name));

        // Figure out whether counts are collected and output
        final Configuration skinConfig = scope.getContext().getViewAssembly().getSkin().getConfiguration();
        // The attributes override the skin settings. When inactive projects are not configured,
        // they are shown by default.
        final boolean showCounts = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLECT_COUNTS, scope, null), SimpleProperties.loadBoolean(skinConfig, "project_activity_showcounts"));
        final boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope, null), SimpleProperties.loadBoolean(skinConfig, "project_activity_showinactive", true));
        
        // Generate an iterator of project counts
        final ProjectCountIterator iter = (projects == null)
        ? activity.getRemainingCounts(sort, showCounts, includeZeros, forCloud)
        : activity.getCounts(projects, sort, showCounts, includeZeros);
        
        // Determine maximum number of items to loop over
        final boolean supportsChunking = !forCloud && Entries.supportschunking(this, scope);
        int max;
        
        if (supportsChunking)
        {
            // When chunking is on, the page size comes from the request window, and the max and
            // skip attributes are ignored.
            max = jreq.getMaxResults() - jreq.getResultsOffset();
        }
        else
        {
            max = getMaxAttribute(scope);
            // Skip is applied by advancing the iterator, because this loop has no index.
            applySkipAttribute(scope, iter);
        }
        
        // Create a stable Scope for this iteration
        final Scope s = scope.create(this);
        
        // Ok, off we go into the loop...
        final ChunkNavigation chunkNav = supportsChunking
            ? scope.getContext().getTractionView().getChunkNavigation() : null;
        
        // The iterator is passed so that the loop can tell whether more items remain.
        while (iter.hasNext() && shouldContinueLoop(loopcounter++, iter, s, max))
        {
            final ProjectCount cur = iter.next();
            
            // Set current project and its count.
            s.setVariable("current.Project", cur.getProject());
            // The count is stored as a string.
            s.setVariable(VAR_PROJECT_COUNT, String.valueOf(cur.getCount()));
            if (forCloud)
            {
                s.setVariable(VAR_PROJECT_RELATIVECOUNT, String.valueOf(cur.getRelativeCount()));
            }
            
            if (chunkNav != null)
            {
                // Each result is recorded so that chunk navigation can compute the next and
                // previous pages.
                chunkNav.countResult();
            }
            
            evalChildren(s, out);
        }
        
        evalNones(loopcounter, s, out);
    }
    
    /**
     * Returns those <code>Project</code>s specified in the <code>projects</code> attribute,
     * or <code>null</code> if no such attribute was provided.
     */
    protected Project[] getProjects(final Scope scope)
    {
        final String projectsStr = getAttributeValue(ATTR_PROJECTS, scope, null);
        
        if (projectsStr == null)
        {
            return null;
        }
        else
        {
            // An unresolvable list gives an empty array rather than null. This keeps the caller on
            // the explicit-projects path.
            Project[] ret = scope.getContext().getSdkFactory().createProjects(scope.getContext(), projectsStr, false);
            
            if (ret == null)
            {
                ret = new Project[0];
            }
            
            return ret;
        }
    }
    
    protected ProjectActivity getProjectActivity(final Scope scope, final JournalRequest jreq, final boolean forCloud)
    {
        final boolean main = forMainContent(scope);

        // See whether a ProjectActivity was configured in the parent Scope.
        // A ProjectActivity is expensive and we don't want to create one for every
        // comparable content iterator we have. This is a bit of a hack to get
        // some mileage out of the ProjectActivity for multiple uses.  
        if (!main)
        {
            ProjectActivity ret = (ProjectActivity) scope.getGlobalVariable(VAR_CURRENT_PROJECT_ACTIVITY);
            
            if (ret != null) return ret;
        }
        
        if (!forCloud && Entries.supportschunking(this, scope))
        {
            Entries.modifyJournalRequestForChunking(scope, jreq);
        }
        else
        {
            // Without chunking, the result is bounded by the max attribute.
            Entries.modifyJournalRequestForNoChunking(jreq, -1, getMaxAttribute(scope));
        }
        
        // Otherwise, create a new one
        ProjectActivity ret = scope.getContext().getJournal().getProjectActivity(jreq);
        
        // Save this ProjectActivity into the parent scope if this is not main-content
        // so we don't have to recalculate per iterator expression
        if (!main)
        {
            // This is stored globally, so later non-main tags anywhere in the evaluation reuse it.
            scope.setGlobalVariable(VAR_CURRENT_PROJECT_ACTIVITY, ret);
        }
        
        return ret;
    }
    
    protected final boolean forMainContent(final Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAIN, scope, null), false);
    }
}
