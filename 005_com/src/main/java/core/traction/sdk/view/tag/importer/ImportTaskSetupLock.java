/*
 * Supplies LockTag with the setup lock of a configured importer, looked up by name.
 */
package core.traction.sdk.view.tag.importer;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LockTag;

import core.traction.sdk.util.Importer;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskSetupLock extends LockTag {

    @Override
    protected final Lock getLock(Scope scope) {

        String importerName = getAttributeValue("importer", scope);
        if(StringUtils.isBlank(importerName)) {
            // A blank name gives null rather than an error; LockTag decides what null means.
            return null;
        }

        Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
        if(importer == null) {
            // Nothing catches this here, so an unknown name escapes getLock.
            throw new ConfigurationException("No such Importer " + importerName);
        }
        return importer.getSetupLock();
    }

}
