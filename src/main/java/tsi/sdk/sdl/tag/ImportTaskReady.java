/*
 * Boolean scope tag that resolves the importer named by its importer attribute, registers it with
 * ImportTaskManager as a running task for the context, and sets it as the current Importer on the
 * context's current scope. It is true only when all of these succeed.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * Checks specified "importer" for readiness to execute.
 */
public final class ImportTaskReady extends BooleanScopeTag {

  public ImportTaskReady(Configuration config) {
    super(config);
  }

    @Override
    public final boolean isTrue(Scope scope) {
        String importerName = getAttributeValue("importer", scope);
        if (StringUtils.isBlank(importerName)) {
            return false;
        }
        
        Context context = scope.getContext();
        try {
            Importer importer = 
                ConfigurationManager.getImporters().getImporter(importerName);
            if (importer == null) {
                throw new ConfigurationException("No such Importer " + importerName);
            }
            // Any exception here, including from registration, ends in false with its message in
            // errorMessage, and the importer is then not made current.
            ImportTaskManager.registerRunningTask(context, importer);
            context.getCurrentScope().setCurrent(Importer.class, importer);
        } catch (Exception e) {
            scope.setVariable("errorMessage", e.getMessage());
            return false;
        }

        return true;
    }

}
