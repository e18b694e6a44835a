/*
 * Conditional tag that resolves a named importer, registers the current context as running that
 * importer's task, and makes the importer the current Importer for nested tags. Any failure, an
 * unknown name included, is reported and makes the condition false.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskReady extends BooleanScopeTag {

    @Override
    public final boolean isTrue(Scope scope) {

        String importerName = getAttributeValue("importer", scope);
        if(StringUtils.isBlank(importerName)) {
            return false;
        }

        Context context = scope.getContext();
        try {
            Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
            if(importer == null) {
                throw new ConfigurationException("No such Importer " + importerName);
            }
            // Registration comes first, so if it throws, the importer is never placed in scope.
            ImportTaskManager.registerRunningTask(context, importer);
            // Set on the context's current scope rather than on the scope argument.
            context.getCurrentScope().setCurrent(Importer.class, importer);

        } catch(Exception e) {
            scope.getContext().getTractionView().addErrorMessage(e.getMessage());
            scope.setVariable("errorMessage", e.getMessage());
            return false;
        }

        return true;
    }

}
