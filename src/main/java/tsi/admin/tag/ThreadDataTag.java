/*
 * Template tag that, for server administrators only, stores data on all active threads in the
 * threaddata variable and then renders its children with it.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

public final class ThreadDataTag extends Tag {
    public ThreadDataTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Callers without server admin rights get no output, because the children are skipped
        // entirely.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return;
        }
        scope.setVariable("threaddata", ThreadUtil.getAllActiveThreadData());
        evalChildren(scope, out);
    }
}
