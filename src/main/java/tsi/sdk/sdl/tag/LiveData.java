/*
 * Wrapper tag that, for server admins only, puts every active activity record into the "livedata"
 * variable and then renders its body.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.live.ActivityRegistry_;

import java.io.IOException;
import java.io.PrintWriter;

public final class LiveData extends Tag {

  public LiveData(Configuration config) {
    super(config);
  }
    
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Non-admins get neither the variable nor any body output.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) return;
        
    	// The variable is set before evalChildren so that the body can read it.
    	scope.setVariable("livedata", ActivityRegistry_.getInstance().getAllActiveActivityRecords());
        evalChildren(scope, out);
    }
    
}
