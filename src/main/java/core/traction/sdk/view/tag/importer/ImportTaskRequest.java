/*
 * Resolves the importer named by the importer attribute and asks ImportTaskManager to create and
 * store an import task for it, answering true only when that succeeds. Errors are reported by
 * adding their message to the view and to the errorMessage scope variable, except that an
 * authentication failure on a request that is not self-induced prompts for login instead.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * ImportTaskRequest requests an import task for the named importer.
 *
 */
public final class ImportTaskRequest extends BooleanScopeTag {
  
  public final static String ATTR_IMPORTER = "importer";

  /**
   * @param configuration
   */
  public ImportTaskRequest(Configuration configuration) {
    super(configuration);
  }

  // (non-Javadoc)
  // @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
  @Override
  public final boolean isTrue(Scope scope) {

    String importerID = getAttributeValue(ATTR_IMPORTER, scope);
    // A blank or missing attribute answers false without looking anything up or reporting an
    // error.
    if (StringUtils.isBlank(importerID)) {
      return false;
    }

    Importer importer;
    Context context = scope.getContext();
    
    try {
      importer = ConfigurationManager.getImporters().getImporter(importerID);
      if (importer == null) {
        // Throwing here routes an unknown ID through the generic catch below, so it is reported
        // like any other failure.
        throw new ConfigurationException("No such Importer " + importerID);
      }
      
      // creates (and stores) the task
      ImportTaskManager.requestImportTask(context, importer);
      
    } catch(AuthenticationException e) {
      // a self-induced request reports the error, otherwise prompt for login
      if (context.getRequest().isSelfInduced()) {
        scope.getContext().getTractionView().addErrorMessage(e.getMessage());
        scope.setVariable("errorMessage", e.getMessage());
        
      } else {
       TractionSecurityException.sendLoginPrompt(e, context);
      }
      return false;

    } catch(Exception e) {
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
      scope.setVariable("errorMessage", e.getMessage());
      return false;
    }
    
    return true;
  }

}
