package core.traction.sdk.live.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.live.ActivityRegistry_;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Exposes all active activity records as the "livedata" variable to server administrators.
 */
public final class LiveData extends Tag {

    @Override
    public final void eval( final Scope scope, final PrintWriter out ) throws IOException {
        /*
         * security check:
         */
        if( scope.getContext().getSecurityManager().checkServerAdminQ() ) {
            scope.setVariable( "livedata", ActivityRegistry_.getInstance().getAllActiveActivityRecords() );
            evalChildren( scope, out );
        }
    }
}
