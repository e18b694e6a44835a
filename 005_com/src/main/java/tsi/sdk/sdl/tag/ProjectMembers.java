/*
 * User list tag that supplies the members of the project found from the scope or its journal
 * request, wrapped as a UserSet for the inherited user listing logic.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.sdl.tag.UsersTag;

import java.util.Arrays;

public final class ProjectMembers
    extends UsersTag
{

  public ProjectMembers(Configuration config) {
    super(config);
  }

    protected final UserSet getUserSet(Scope scope) {
        // Return the members as a UserSet.
        Project proj = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
        // A null or invalid project gives the shared empty set instead of an error, so the tag
        // lists nobody.
        if (proj != null && proj.isValid()) {
            // The members array comes from the project for this context and is wrapped as a list
            // without copying.
            return new CollectionUserSet(Arrays.asList(proj.getMembers(scope.getContext())));
        } else {
            return AbstractUserSet.EMPTY;
        }
    }

} /* end class ProjectMembers */
