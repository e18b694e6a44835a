/*
 * Runs the view task as the super user, bypassing the user attributes and configuration that
 * TaskTag would read.
 */
package core.traction.util.task.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;

public class SuperuserTaskTag extends TaskTag {
    
    /** {@inheritDoc} **/
    @Override
    protected final User getUser(Scope scope) {
        // If this returns null, getTaskable records an error and the task is skipped.
        return Engine.atoms.getSuperUser();
    }
}
