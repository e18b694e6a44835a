/*
 * Iterates the broken group-id mappings of the current report, letting each mapping set its
 * project, broken id, fixed id and conflict flag in the iteration scope.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

public final class ProjectGroupIdsCheckerReportMappings extends SimpleAbstractForeach<ProjectGroupIdsCheckerReport.FixedIdMapping>
{
    public ProjectGroupIdsCheckerReportMappings(Configuration config)
    {
        super(config);
    }

    public final Iterable<ProjectGroupIdsCheckerReport.FixedIdMapping> getSource(Scope scope)
    {
        // Throws IllegalStateException when the scope holds no current Report.
        return ProjectGroupIdsCheckerReport.getCurrentReportMappings(scope);
    }

    @Override
    protected void modifyScope(Scope scope, ProjectGroupIdsCheckerReport.FixedIdMapping mapping, int index)
    {
        mapping.modifyScope(scope);
    }
}
