/*
 * Template boolean tag that ignores the scope and is true exactly when ServerAdmin's server data
 * interpreter reports restart as enabled.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

public final class ServerEnableRestart extends BooleanTag {
    public ServerEnableRestart(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return ServerAdmin.getServerDataInterpreter().getEnableRestart();
    }
}
