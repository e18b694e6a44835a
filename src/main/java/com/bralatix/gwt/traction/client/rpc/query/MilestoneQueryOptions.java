/*
 * Options for milestone queries: the base project-management entry options (result limit, custom
 * SDL query, display template and closed flag) plus a flag for unbound milestones.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class MilestoneQueryOptions extends AbstractPMEntryQueryOptions<Milestone> {

    // Set to true if unbound milestones should be included in the results.
    public boolean includeUnboundMilestones;

    public MilestoneQueryOptions() {
    }

    public MilestoneQueryOptions(
            int maxResults,
            TemplateEvaluationParameters customSdlQuery,
            String customResultDisplaySdlTemplate,
            boolean includeClosed,
            boolean includeUnboundMilestones
    ) {
        super( maxResults, customSdlQuery, customResultDisplaySdlTemplate, includeClosed );
        // Only this field is set here; the other four constructor arguments go to the base class.
        this.includeUnboundMilestones = includeUnboundMilestones;
    }
}
