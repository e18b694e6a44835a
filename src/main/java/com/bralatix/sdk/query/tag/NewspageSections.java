/*
 * Lists the sections of a newspage: getSections asks SectionsUtil for them using the scope's
 * context and the project from getProject. By default that project comes from getDefaultProject,
 * and subclasses may override getProject.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;

public class NewspageSections extends SectionsTag {
    public NewspageSections(Configuration config) {
        super(config);
    }


    @Override
    protected final Iterable<? extends Section> getSections(Scope scope) {
        return SectionsUtil.getNewspageSections(scope.getContext(), getProject(scope));
    }

    /**
     * Only project hook here, since getSections is final.
     */
    protected Project getProject(Scope scope) {
        return getDefaultProject(this, scope);
    }
}
