/*
 * Loop tag over projects: getTractionIterator takes the subclass's ProjectIterator and, when an
 * active attribute is present, wraps it in the ActiveStatusFilter that attribute names;
 * modifyScope makes each looped project the scope's current project.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TractionIteratorLoopTag;
import com.bralatix.sdk.util.ActiveStatusFilter;

public abstract class AbstractProjectsTag extends TractionIteratorLoopTag<Project, ProjectIterator> {

    public static final String ATTR_ACTIVE = "active";

    public AbstractProjectsTag(Configuration info) {
        super(info);
    }

    @Override
    protected final ProjectIterator getTractionIterator(Scope scope, Scope localScope) {
        ProjectIterator iter = getProjectIterator(scope);
        ActiveStatusFilter statusFilter = getActiveStatusFilter(scope);
        // With no active attribute the subclass's iterator is returned unfiltered.
        if (statusFilter != null) {
            return statusFilter.getFilteredIterator(iter);
        }
        return iter;
    }

    protected abstract ProjectIterator getProjectIterator(Scope scope);

    /**
     * Overridable; a null result means no filtering is applied.
     */
    protected ActiveStatusFilter getActiveStatusFilter(Scope scope) {
        String activeAttrStr = getAttributeValue(ATTR_ACTIVE, scope);
        if (activeAttrStr == null) {
            return null;
        } else {
            // The attribute string goes to string2int with 0 as its fallback, so active="1" hands
            // code 1 to fromCode.
            return ActiveStatusFilter.fromCode(NativeTypeConversion.string2int(activeAttrStr, 0));
        }
    }

    @Override
    protected void modifyScope(final Scope scope, TractionIterator.Provider<Project, ProjectIterator> values, final Project value, final int loopCounter) {
        scope.setCurrentProject(value);
    }

}
