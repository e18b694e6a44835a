/*
 * Options for Goal queries, passing maxResults, the template parameters and includeClosed to
 * AbstractPMEntryQueryOptions without adding anything.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public class GoalQueryOptions extends AbstractPMEntryQueryOptions<Goal> {
    public GoalQueryOptions() {
    }

    public GoalQueryOptions(int maxResults,
                              TemplateEvaluationParameters customSdlQuery,
                              String customResultDisplaySdlTemplate,
                              boolean includeClosed) {
        super(maxResults, customSdlQuery, customResultDisplaySdlTemplate, includeClosed);
    }

}
