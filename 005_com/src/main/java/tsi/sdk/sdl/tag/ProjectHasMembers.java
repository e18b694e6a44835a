/*
 * Boolean SDL tag that is true only when three things hold: a project is found from the scope or
 * its journal request, that project is valid, and the caller passes the read check on it. In every
 * other case the tag yields false.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

import java.io.IOException;

public final class ProjectHasMembers
    extends BooleanTag
{

  public ProjectHasMembers(Configuration config) {
    super(config);
  }

    public final boolean isTrue(Scope scope)
        throws IOException
    {
        // Returns true if the current project has members.
        Project proj = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
        // Starts as false, so a missing project, an invalid project or a failed read check all
        // leave false as the answer.
        boolean rval = false;
        if (proj != null &&
            proj.isValid()
            )
        {
            // The read check is used as a condition here; when it returns false the members are
            // never looked at and the result stays false.
            if (scope.getContext().getSecurityManager().checkReadQ(proj))
            {
                rval = proj.getSettings(scope.getContext()).hasMembers();
            }
        }
        return rval;
    }

} /* end class ProjectHasMembers */
