package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * Test if the Enable Restart option of server settings is set to true.
 * 
 *
 */
public final class ServerEnableRestart extends BooleanTag {

    @Override public final boolean isTrue(Scope scope) {
        // Reads the server setting and ignores the scope.
        return ServerAdmin.getServerDataInterpreter().getEnableRestart();
    }

}
