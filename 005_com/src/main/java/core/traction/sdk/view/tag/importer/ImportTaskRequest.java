/*
 * Looks up the importer named by the tag's "importer" attribute and asks ImportTaskManager to
 * request an import task for it in the current context, evaluating to true only if that call
 * returns normally. A blank name gives false with no lookup. Any failure is shown as an error
 * message on the view and stored in the scope variable "errorMessage", except authentication
 * failures on requests that are not self-induced, which send a login prompt instead.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskRequest extends BooleanScopeTag {

    public static final String ATTR_IMPORTER = "importer";

    @Override
    public final boolean isTrue(Scope scope) {

        String importerName = getAttributeValue(ATTR_IMPORTER, scope);
        if(StringUtils.isBlank(importerName)) {
            return false;
        }

        Context context = scope.getContext();

        try {

            Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
            if(importer == null) {
                // Thrown inside the try so that the generic catch below turns an unknown importer
                // name into an error message and a false result, not an exception escaping the
                // tag.
                throw new ConfigurationException("No such Importer " + importerName);
            }
            ImportTaskManager.requestImportTask(context, importer);

        } catch(AuthenticationException auth) {

            if(context.getRequest().isSelfInduced()) {
                scope.getContext().getTractionView().addErrorMessage(auth.getMessage());
                scope.setVariable("errorMessage", auth.getMessage());
            } else {
                TractionSecurityException.sendLoginPrompt(auth, context);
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
