/*
 * Supplies the current journal request's ProjectIterator to AbstractProjectsTag through its
 * getProjectIterator hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

final public class CJournalRequest_projects extends AbstractProjectsTag
{

    public CJournalRequest_projects(Configuration config)
    {
        super(config);
    }

    @Override
	protected final ProjectIterator getProjectIterator(Scope scope)
    {
        // The iterator comes from getProjectsIterator inside the lambda; null is passed as the
        // default object.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getProjectsIterator(), null);
    }

}
