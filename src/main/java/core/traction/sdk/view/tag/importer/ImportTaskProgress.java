package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * True if the progress of the named importer's task could be read; sets the
 * status, counts and elapsed time in the scope.
 */
public final class ImportTaskProgress extends BooleanScopeTag {

  public ImportTaskProgress(Configuration config) {
    super(config);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public final boolean isTrue(Scope scope) {

    // A blank or missing importer attribute gives false without setting errorMessage.
    String importerID = getAttributeValue("importer", scope);
    if (StringUtils.isBlank(importerID)) {
      return false;
    }

    Importer importer;
    ImportTaskManager.Progress progress;

    try {
      importer = ConfigurationManager.getImporters().getImporter(importerID);
      if (importer == null) {
        // Thrown inside the try, so an unknown importer is reported through errorMessage and a
        // false result rather than propagated.
        throw new ConfigurationException("No such Importer " + importerID);
      }

      // get the progress of this importer's task
      progress = ImportTaskManager.getProgress(scope.getContext(), importer);

    } catch(AuthenticationException e) {
      // This catch must stay ahead of the general one, or an authentication failure would show as
      // an error message instead of a login prompt.
      TractionSecurityException.sendLoginPrompt(e, scope.getContext());
      // doesn't matter, it's going to cause redirect
      return false;
    } catch(Exception e) {
      scope.getContext().getTractionView().addErrorMessage(e.getMessage());
      scope.setVariable("errorMessage", e.getMessage());
      return false;
    }

    // These variables are set only on success. elapsedMs holds the raw duration as a long and
    // elapsed the formatted text.
    scope.setVariable("status", progress.getStatus());
    scope.setVariable("counts", progress.getCounts());
    scope.putLongProperty("elapsedMs", progress.getDuration());
    scope.setVariable("elapsed", progress.getFormattedDuration());

    return true;
  }

}
