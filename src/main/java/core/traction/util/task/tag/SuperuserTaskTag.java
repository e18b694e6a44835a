package core.traction.util.task.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;

/**
 * a task tag that will run as the superuser
 */
public class SuperuserTaskTag extends TaskTag {

    public SuperuserTaskTag(Configuration config) {
        super(config);
    }

    /**
     * Ignores any user attributes and configuration, so every task built by this tag runs as the
     * superuser.
     */
    @Override
    protected final User getUser(Scope scope) {
        return Engine.atoms.getSuperUser();
    }
}
