/*
 * Supplies a select tag with the projects that getCommentOnIterator returns for the project
 * containing the scope's current entry. The result therefore depends on which entry the scope
 * holds when getProjectIterator runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectsetcomment" 
//           selectable="projectset.comment" />
// </publicdoc>
public final class Select_ProjectSet_comment
        extends SelectProject {
    public Select_ProjectSet_comment(Configuration config)
    {
        super(config);
    }


    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        // Both the current-entry lookup and the iterator call sit inside the lambda, so a failure
        // in either step occurs within the helper's call rather than before the helper is reached.
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects()
                                .getCommentOnIterator(
                                        scope.getCurrentEntry()
                                        .getContainingProject()),
                null
                );
    }

}
