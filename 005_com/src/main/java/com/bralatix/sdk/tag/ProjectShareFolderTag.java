/*
 * Condition tag that is true when a project's share folder can be obtained. It uses the scope's
 * current project, or the journal request's project when there is none. On success it makes the
 * share the scope's current file and that project its current project.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

public class ProjectShareFolderTag extends BooleanScopeTag {

    //
    // Attributes
    //
    public static final String ATTR_DENIED = "denied";
    public static final String DENIED_VALUE_IGNORE = "ignore";
    public static final String DENIED_VALUE_ERROR = "error";

    @Override
    public boolean isTrue(Scope scope) {
        File share = null;
        try {
            Project project = scope.getCurrentProject();
            if (project == null) {
                project = scope.getCurrentJournalRequest().getProject();
            }
            if (project != null) {
                try {
                    share = project.getShare(scope.getContext());

                    // Make this the current scope.
                    FileTag.setCurrentFile(scope, share);
                    scope.setCurrentProject(project);
                }
                catch (MessageException e) {
                    // getShare failures go through the denied attribute. With the default ignore,
                    // share stays null and the tag is false. With error, the exception is
                    // rethrown, caught by the outer catch, logged as an error, and the tag is
                    // still false.
                    String denied = getAttributeValue(ATTR_DENIED, scope, DENIED_VALUE_IGNORE);
                    if (denied.equals(DENIED_VALUE_ERROR)) {
                        throw e;
                    }
                }
            }
        }
        catch (Exception e) {
            Debug.logError(e, "Unexpected exception in ProjectShare SDL tag.");
            return false;
        }

        return (share != null);
    }
}
