/*
 * Template tag that bumps a processed-items counter for the import tracked in the current context,
 * through ImportTaskManager.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.util.ImportTaskManager;

import java.io.IOException;
import java.io.PrintWriter;

public final class ImportTaskIncrementCount extends Tag {

    private static final String ATTR_NAME = "name";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The "name" attribute picks the counter; "total" is passed as the fallback value for
        // getAttributeValue.
        ImportTaskManager.incrementProcessedCount(scope.getContext(), getAttributeValue(ATTR_NAME, scope, "total"));
    }

}
