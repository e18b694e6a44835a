/*
 * Options for project queries: the shared atom options with an inactive-project flag, plus the
 * permission code that each returned project must grant the querier.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class ProjectQueryOptions extends AtomQueryOptions<Project> {

    // Code of the permission the querier is required to have
    // on the returned projects; defaults to AUTHOR.
    public char requirePermission;

    public ProjectQueryOptions() {
    }

    public ProjectQueryOptions( int maxResults, TemplateEvaluationParameters customSdlQuery, String customResultDisplaySdlTemplate, boolean includeInactive, Permission requirePermission ) {
        super( maxResults, customSdlQuery, customResultDisplaySdlTemplate, includeInactive );
        // The permission is stored as its char code, and a null permission becomes AUTHOR's code,
        // so the field always holds a code after this constructor.
        this.requirePermission = requirePermission == null ? Permission.AUTHOR.code() : requirePermission.code();
    }

}
