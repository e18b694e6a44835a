/*
 * Builds a report of groups that a project lists but whose own project is a different one, and
 * makes it available to nested tags. eval checks server admin rights, creates a scope for this
 * tag, stores a Report built by setReport in it, then evaluates the children there. Nested tags
 * reach the broken mappings through getCurrentReportMappings. Each FixedIdMapping writes the
 * listing project, the broken id, a proposed fixed id and a conflict flag into the scope it is
 * given. The conflict flag checks the proposed id against every group id collected across all
 * projects.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.props.GroupProperty;

/**
 * Scans for group ids held by a project other than the one the group belongs to.
 */
public final class ProjectGroupIdsCheckerReport extends Tag
{
    public static final class Report
    {
        private final List<FixedIdMapping> broken;
        /**
         * Every group id seen while scanning all projects, broken ones included; only
         * conflictsWithExistingGroupId reads it.
         */
        private final Set<String> allIds;
        
        private Report(List<FixedIdMapping> broken, Set<String> allIds)
        {
            this.broken = broken;
            this.allIds = allIds;
        }
        
        public final boolean conflictsWithExistingGroupId(String id)
        {
            return allIds.contains(id);
        }
        
        public final Iterable<FixedIdMapping> broken()
        {
            // Callers get a read-only view, so they cannot add or remove mappings through it.
            return Collections.unmodifiableList(broken);
        }
    }
    
    protected static final class FixedIdMapping
    {
        /**
         * The project whose group list holds the group, not the group's own project; the fixed id
         * is built from this project's id.
         */
        private final Project_ container;
        private final String brokenId;
        
        private FixedIdMapping(Project_ container, String brokenId)
        {
            this.container = container;
            this.brokenId = brokenId;
        }
        
        public final void modifyScope(Scope scope)
        {
            // The listing project becomes current, so the body being evaluated sees it along with
            // brokenId, fixedId and conflict.
            scope.setCurrentProject(container);
            scope.setVariable("brokenId", brokenId);
            
            {
                final String fixedId = getFixedGroupId();
                scope.setVariable("fixedId", fixedId);
                // Needs a Report reachable as current from this scope, as set by the report tag's
                // eval; conflict is true when the fixed id equals any collected group id,
                // including broken ones.
                SimpleProperties.saveBoolean(scope, "conflict", scope.getCurrent(Report.class).conflictsWithExistingGroupId(fixedId));
            }
        }
        
        /**
         * Answer the fixed groupId for this group: the container's id followed by
         * the part of the broken id starting at the first dash, or "UNKNOWN" if there is no dash.
         */
        private final String getFixedGroupId()
        {
            final int dash = brokenId.indexOf('-');
            
            if (dash==-1)
            {
                return "UNKNOWN";
            }
                
            // For container id P7 and broken id P3-alpha, dash is 2 and the result is P7-alpha;
            // with several dashes, everything from the first one is kept.
            return container.getId() + brokenId.substring(dash);
        }
    }
    
    /**
     * Answer the broken mappings made available by this tag
     */
    public static final Iterable<FixedIdMapping> getCurrentReportMappings(Scope scope)
    {
        final Report current = scope.getCurrent(Report.class);
        if (current==null) throw new IllegalStateException("No report in scope. Use spacegroupidchecker.report around this tag.");
        return current.broken();
    }
    
    public ProjectGroupIdsCheckerReport(Configuration config)
    {
        super(config);
    }

    /**
     * Requires server admin rights, then evaluates the children with the report in scope.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            scope.getContext().getSecurityManager().checkServerAdminX();
        }
        catch(AuthenticationException e)
        {
            e.bail(scope.getContext());
        }

        // The report is stored on the scope created for this tag, so nested tags evaluated with
        // reportScope can find it.
        final Scope reportScope = scope.create(this);
        setReport(reportScope);
        evalChildren(reportScope, out);
    }

    /**
     * Update the scope to contain the report on broken IDs.
     */
    private final void setReport(Scope scope)
    {
        final List<FixedIdMapping> broken = new ArrayList<FixedIdMapping>();
        final Set<String> allIds = new HashSet<String>();
        for (Project_ p : Engine.atoms.getProjects())
        {
            for (GroupProperty g : p.getProjectDataInterpreter().getGroupsProperty().getGroups())
            {
                String groupId = g.getId();
                allIds.add(groupId);
                
                // A group listed under p but owned by another project is recorded with p as
                // container; each such listing adds its own mapping, so one group listed by
                // several projects gives several mappings.
                if (!p.equals(g.getProject()))
                {
                    broken.add(new FixedIdMapping(p, groupId));
                }
            }
        }
        
        scope.setCurrent(Report.class, new Report(broken, allIds));
    }

}
