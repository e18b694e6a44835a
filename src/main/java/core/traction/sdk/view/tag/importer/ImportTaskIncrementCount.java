package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.util.ImportTaskManager;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * ImportTaskIncrementCount increases the processed count for a particular named
 * value on the current importer's current running task or throws an error if there
 * is no running task for the current importer.
 *
 */
public final class ImportTaskIncrementCount extends Tag {

  private final static String ATTR_NAME = "name";
  
	public ImportTaskIncrementCount(Configuration config) {
		super(config);
	}

  /**
   * No try/catch here, so when the importer has no running task the exception from
   * incrementProcessedCount propagates out of eval. Without a name attribute, the count named
   * "total" is incremented.
   */
  @Override
  public final void eval(Scope scope, PrintWriter writer) 
      throws IOException {  

    // default the name if not specified
    String name = getAttributeValue(ATTR_NAME, scope, "total");
    
    // just increment (will throw if there is no running task)
    ImportTaskManager.incrementProcessedCount(scope.getContext(), name);
    
  }
	
}
