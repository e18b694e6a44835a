/*
 * Template boolean tag whose test ignores the scope and returns the restart-enabled flag from
 * ServerAdmin's server data interpreter.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

public final class ServerRestartEnabled extends BooleanTag {
    public ServerRestartEnabled(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return ServerAdmin.getServerDataInterpreter().getEnableRestart();
    }
}
