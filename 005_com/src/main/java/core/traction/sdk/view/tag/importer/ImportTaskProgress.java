/*
 * Conditional template tag that resolves a configured importer by name and publishes its current
 * progress into the scope for the tag body. A blank name, an authentication failure or any lookup
 * error makes the condition false. On success, status, counts and elapsed time become scope
 * variables.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskProgress extends BooleanScopeTag {

    @Override
    public final boolean isTrue(Scope scope) {

        String importername = getAttributeValue("importer", scope);
        // A missing or blank attribute just skips the body, with no error message.
        if(StringUtils.isBlank(importername)) {
            return false;
        }

        ImportTaskManager.Progress progress;
        try {
            Importer importer = ConfigurationManager.getImporters().getImporter(importername);
            if(importer == null) {
                // Unknown names become an exception so the generic catch below reports them like
                // any other failure.
                throw new ConfigurationException("No such Importer " + importername);
            }
            progress = ImportTaskManager.getProgress(scope.getContext(), importer);
        } catch(AuthenticationException auth) {
            // Authentication failures send a login prompt instead of an error message.
            TractionSecurityException.sendLoginPrompt(auth, scope.getContext());
            return false;
        } catch(Exception e) {
            scope.getContext().getTractionView().addErrorMessage(e.getMessage());
            // The message goes both to the view and to the "errorMessage" variable, so templates
            // can render it themselves.
            scope.setVariable("errorMessage", e.getMessage());
            return false;
        }

        scope.setVariable("status", progress.getStatus());
        scope.setVariable("counts", progress.getCounts());
        // elapsedMs is kept as a long for numeric use, and elapsed holds the formatted text.
        scope.putLongProperty("elapsedMs", progress.getDuration());
        scope.setVariable("elapsed", progress.getFormattedDuration());

        return true;
    }

}
