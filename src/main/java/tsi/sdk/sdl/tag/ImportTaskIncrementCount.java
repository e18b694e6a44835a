/*
 * Tag that, when evaluated, increments a processed count for the current context through
 * ImportTaskManager and writes nothing to the output.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.util.ImportTaskManager;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Increment a processed count in an {@link Importer}'s {@link ImportTaskManager.Progress}.
 */
public final class ImportTaskIncrementCount extends Tag {

  public ImportTaskIncrementCount(Configuration config) {
    super(config);
  }

    private static final String ATTR_NAME = "name";
    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The count's key is the name attribute, with "total" passed as its default value.
        ImportTaskManager.incrementProcessedCount(scope.getContext(), getAttributeValue(ATTR_NAME, scope, "total"));
    }

}
