/*
 * Condition tag that finds the importer named by the "importer" attribute and asks
 * ImportTaskManager to request an import task for it. It answers true only when that request
 * returns without an exception. Failures are stored in the scope's "errorMessage" variable for the
 * page to show. The exception is an authentication failure on a request that is not self-induced,
 * which sends a login prompt instead.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskRequest extends BooleanScopeTag {

  public ImportTaskRequest(Configuration config) {
    super(config);
  }
    public final static String ATTR_IMPORTER = "importer";

    public final boolean isTrue(Scope scope) {
        String importerName = getAttributeValue(ATTR_IMPORTER, scope);
        // A blank or missing attribute gives false without setting errorMessage.
        if (StringUtils.isBlank(importerName)) return false;
        Context context = scope.getContext();
        try {
            Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
            // An unknown name is thrown here so that the generic catch below turns it into an
            // errorMessage and false.
            if (importer == null) throw new ConfigurationException("No such Importer " + importerName);
            ImportTaskManager.requestImportTask(context, importer);
        } catch (AuthenticationException e) {
            if (context.getRequest().isSelfInduced()) {
                scope.setVariable("errorMessage", e.getMessage());
            } else {
                TractionSecurityException.sendLoginPrompt(e, context);
            }
            return false;
        } catch (Exception e) {
            scope.setVariable("errorMessage", e.getMessage());
            return false;
        }
        return true;
    }
}
