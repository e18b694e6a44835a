/*
 * Boolean scope tag that resolves the named importer, fetches its progress for the current
 * context, and on success puts status, counts and elapsed time into the scope; otherwise it is
 * false.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * Fetches the Progress status of an {@link Importer}
 * referenced by its <code>importer</code> attribute.
 */
public final class ImportTaskProgress extends BooleanScopeTag {

  public ImportTaskProgress(Configuration config) {
    super(config);
  }

    @Override
    public final boolean isTrue(Scope scope) {
        String importerName = getAttributeValue("importer", scope);
        if (StringUtils.isBlank(importerName)) {
            return false;
        }
        
        // Assigned only in the try block; every catch returns, so it is definitely set below.
        ImportTaskManager.Progress progress;
        try {
            Importer importer = 
                ConfigurationManager.getImporters().getImporter(importerName);
            if (importer == null) {
                // An unknown name is thrown so the general catch reports it through errorMessage
                // like any other failure.
                throw new ConfigurationException("No such Importer " + importerName);
            }
            progress = ImportTaskManager.getProgress(scope.getContext(), importer);
        } catch (AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
            return false;
        } catch (Exception e) {
            scope.setVariable("errorMessage", e.getMessage());
            return false;
        }
        if (progress == null) {
            return false;
        }

        scope.setVariable("status", progress.getStatus());
        scope.setVariable("counts", progress.getCounts());
        // Elapsed time is exposed twice: raw milliseconds as a long property and a formatted
        // string variable.
        scope.putLongProperty("elapsedMs", progress.getDuration());
        scope.setVariable("elapsed", progress.getFormattedDuration());
        return true;
    }


}
