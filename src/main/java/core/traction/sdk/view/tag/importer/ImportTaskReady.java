package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * True if the given import task has no conflict.
 *
 */
public final class ImportTaskReady extends BooleanScopeTag {
  
  /**
   * Construct with the given configuration.
   * 
   * @param configuration
   */
  public ImportTaskReady(Configuration configuration) {
    super(configuration);
  }

  // (non-Javadoc)
  // @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
  @Override
  public final boolean isTrue(Scope scope) {

    // A blank attribute gives false with no error message.
    String importerID = getAttributeValue("importer", scope);
    if (StringUtils.isBlank(importerID)) {
      return false;
    }
    
    Context context = scope.getContext();
    Importer importer;
    
    // Registration happens before the importer is stored, so it becomes current only once this
    // request holds the running task. An unknown importer or a conflict both end in errorMessage
    // and false.
    try {
      importer = ConfigurationManager.getImporters().getImporter(importerID);
      if (importer == null) {
        throw new ConfigurationException("No such Importer " + importerID);
      }
      
      // registers itself as having me as the running task. if there's a conflict throws
      ImportTaskManager.registerRunningTask(context, importer);

      // save this in the context so we can lookup on the next page
      context.getCurrentScope().setCurrent(Importer.class, importer);
      
    } catch(Exception e) {
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
      scope.setVariable("errorMessage", e.getMessage());
      return false;
    }

    return true;
  }

}
