/*
 * Gates a project event per recipient. The listener fires for a user only if that user's security
 * manager grants access to the target project; a refusal is logged when event debugging is on.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

final class ProjectPermissionsCheck implements NotifyConfirmationCheck
{
    private final String event;
    private final Project target;
    
    ProjectPermissionsCheck(String event, Project target)
    {
        this.event = event;
        this.target = target;
    }

    @Override
    public final boolean shouldFireForUser(User_ user)
    {
        if(!user.createSecurityManager().checkAccessQ(target))
        {
            // Checking enabled() first avoids building the message arguments when event debugging
            // is off.
            if(Debug.event.enabled())
                Debug.event.println(
                    "Not firing listener for ", event, " as user ", user.getName(), " (", Integer.valueOf(user.getId()), "):"
                    + " not allowed to access ",  target
                );
            return false; 
        }
        return true;   
    }
}
