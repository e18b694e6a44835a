/*
 * File-template select whose elements are ConfigFile objects, collected from the file templates
 * that match the prefix, suffix and source directory and narrowed by a configured filter request
 * for ConfigFile.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.List;

import tsi.config.ConfigFile;

public class DefaultFileTemplateSelect extends FileTemplateSelect<ConfigFile> {

    public DefaultFileTemplateSelect(Configuration con) {
        super(con);
    }

    @Override 
    protected final List<ConfigFile> getElements(SettingContainer sc, 
                                                   String filePrefix,
                                                   String fileSuffix, 
                                                   String sourceDirPath) {
        // The same four arguments both locate the templates and build the filter request, so
        // element lookup and filtering always agree on the template set.
        return getElementsFromFileTemplates(sc, filePrefix, fileSuffix, sourceDirPath,
            getConfiguredElementFilterRequest(ConfigFile.class, sc, filePrefix, fileSuffix, sourceDirPath));
    }
}
