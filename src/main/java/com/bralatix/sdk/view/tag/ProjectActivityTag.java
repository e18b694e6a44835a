/*
 * Loops over per-project activity counts, setting the current project and the "project.count"
 * variable (and "project.relativecount" when the cloud attribute is true) before each evaluation
 * of the tag body. Counts come from a ProjectActivity built from a copy of the current journal
 * request. Unless the main attribute is true, the built ProjectActivity is stored as a scope
 * global and reused by later non-main tags. With the projects attribute the counts cover just
 * those projects; otherwise they come from getRemainingCounts. When chunking applies, which is
 * never for cloud output, the query limit is set while building and the loop length follows the
 * request's result window; otherwise the max and skip attributes act on the iterator.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EnableFeatureMode;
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
import java.util.Set;

/**
 * This tag provides an easy way to iterate Project Activity counts.
 */
public class ProjectActivityTag extends LoopTag
{
	public static final String ATTR_INCLUDE_ZEROS = "includezeros";
	public static final String ATTR_COLLECT_COUNTS = "collectcounts";
	public static final String ATTR_SORT = "sort";
	public static final String ATTR_PROJECTS = "projects";
	public static final String ATTR_MAIN = "main";
	public static final String VAR_PROJECT_COUNT = "project.count";
	public static final String VAR_PROJECT_RELATIVECOUNT = "project.relativecount";
	
	public static final String PROP_NAME_INCLUDE = "include";
	
	public ProjectActivityTag(Configuration config)
	{
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		int loopcounter = 0;
		
		final Set<? extends Project> projects = getProjects(scope);
		
		
		// Working on a copy keeps the chunking or limit changes made in getProjectActivity off the
		// scope's request.
		final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
		final boolean forCloud = getBooleanAttributeValue("cloud", scope, false);
		final ProjectActivity activity = getProjectActivity(scope, jreq, forCloud);
		
		final ProjectActivity.SortOrder sort = ProjectActivity.SortOrder.fromNameOrMnemonic(
				getAttributeValue(ATTR_SORT, scope), 
				ProjectActivity.SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME);
		final Configuration skinConfig = scope.getContext().getViewAssembly().getSkin().getConfiguration();
		// Each tag attribute overrides the matching skin property; showing inactive projects
		// defaults to true.
		final boolean showCounts = NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_COLLECT_COUNTS, scope, null),
				SimpleProperties.loadBoolean(skinConfig, "project_activity_showcounts"));
		final boolean includeZeros = NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_INCLUDE_ZEROS, scope, null),
				SimpleProperties.loadBoolean(skinConfig, "project_activity_showinactive", true));
		final ProjectCountIterator iter;
		// Null means the projects attribute was absent.
		if (projects == null)
		{
			iter = activity.getRemainingCounts(sort, showCounts, includeZeros, forCloud);
		}
		else
		{
			iter = activity.getCounts(projects, sort, showCounts, includeZeros);
		}
		
		//The <project:activity> tag supports "chunking" by putting a limit
		//on the query when it first builds the ProjectActivity.
		final boolean useChunking = !forCloud && QueryBuilder.useChunking(
				scope, Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO)
		);
		final int max;
		if ( useChunking ) 
		{
			//We apply the limit having already loaded the ProjectActivity, so here we just have to
			//note how many total items we're iterating. ("Otherwise", iterate everything.)
			max = jreq.getMaxResults() - jreq.getResultsOffset();
		} 
		else 
		{
			max = getMaxAttribute(scope);
			// Without chunking, the skip attribute is applied to the iterator here because the
			// query itself was limited only by max.
			applySkipAttribute(scope, iter);
		}
		final Scope s = scope.create(this);
		// Only used when chunking, so the chunk navigation tallies the results shown.
		final ChunkNavigation chunkNav = useChunking ? scope.getContext().getTractionView().getChunkNavigation() : null;
		while (iter.hasNext() && shouldContinueLoop(loopcounter++, iter, s, max))
		{
			final ProjectCount cur = iter.next();
			s.setCurrentProject(cur.getProject());
			s.setVariable(VAR_PROJECT_COUNT, String.valueOf(cur.getCount()));
			if (forCloud) 
			{
				s.setVariable(VAR_PROJECT_RELATIVECOUNT, String.valueOf(cur.getRelativeCount()));
			}
			if (chunkNav != null) 
			{
				//Counts each result actually iterated within the chunk.
				chunkNav.countResult();
			}
			evalChildren(s, out);
		}
		evalNones(loopcounter, s, out);
	}
	
	protected Set<? extends Project> getProjects(Scope scope)
	{
		final String projectsStr = getAttributeValue(ATTR_PROJECTS, scope);
		if (projectsStr == null)
		{
			return null;
		}
		return scope.getContext().getSdkFactory().createProjectsFromIdsOrNames(projectsStr);
	}
	
	/**
	 * For non-main tags an already cached ProjectActivity is returned as is, regardless of this
	 * tag's cloud or max attributes.
	 */
	protected ProjectActivity getProjectActivity(Scope scope, JournalRequest jreq, boolean forCloud)
	{
		final boolean main = forMainContent(scope);
		if (!main)
		{
			final ProjectActivity cached = scope.getCurrentGlobal(ProjectActivity.class);
			if (cached != null)
			{
				return cached;
			}
		}
		
		
		//The <project:activity> tag supports "chunking" by putting a limit
		//on the query when it first builds the ProjectActivity.
		final boolean useChunking = !forCloud && QueryBuilder.useChunking(
				scope, Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO));
		if ( useChunking ) 
		{
			// Chunking limits the query here, which is why eval does not apply the skip attribute
			// in that case.
			QueryBuilder.modifyJournalRequestForChunking(scope, jreq);
		} 
		else 
		{
			QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, getMaxAttribute(scope));
		}
		
		final ProjectActivity ret = scope.getContext().getJournal().getProjectActivity(jreq);
		if (!main)
		{
			// Caching happens only for non-main tags, so main-content results never replace the
			// shared instance.
			scope.setCurrentGlobal(ProjectActivity.class, ret);
		}
		return ret;
	}
	
	protected final boolean forMainContent(Scope scope)
	{
		// An absent or unrecognised attribute counts as false.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAIN, scope), false);
	}
}
