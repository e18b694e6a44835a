/*
 * Tag that prints the fully qualified share root URL, built from the scope's URL generator and the
 * fixed path /db/share/.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ProjectShareRootURL extends Tag {

    public static final String getProjectShareRootURL(TractionUrlGenerator urlgen) {
        return TractionUrlGenerator.fullyQualify(urlgen, "/db/share/");
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Nothing is printed unless getAll yields at least one project with SHARE_READ permission.
        if(scope.getContext().getProjects().getAll(Permission.SHARE_READ).hasNext()) {
            out.print(getProjectShareRootURL(scope.getCurrentUrlGenerator()));
        }
    }
}
