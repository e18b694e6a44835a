package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.settings.Select;

import java.text.MessageFormat;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationUtils;

/**
 * A gui_setting_tag that displays files from a specific directory. These files
 * are listed as options in a dropdown select box.
 */
public class FileSelect extends Select {
    
    public static final String KEY_CUSTOM_DESC = "fileselect_description";

    public FileSelect(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return getEditorImpl(
                container,
                getRelativeDirectoryPath(container),
                getExtension(container));
    }

    /**
     * @return The directory to be used to find entities of interest --- for example, images, info files, page definitions, and so on,
     * without a leading slash.
     */
    protected final String getRelativeDirectoryPath(SettingContainer container) {
        // Separators are normalised before the leading slash is removed, so "\\img" becomes "img".
        return StringUtils.removeStart(JavaFileUtil.platformIndependentPath(this.getDirectory(container)), '/');
    }


    /**
     * @return The directory to search.
     */
    protected String getDirectory(SettingContainer container) {
        return SimpleProperties.loadString(this.getConfiguration(), "dir");
    }


    /**
     * @return The extension of files to search for. This should always
     * include the dot/period. For example: '.properties', '.html', and
     * '.svg'.
     */
    protected String getExtension(SettingContainer container) {
        // Defaults to ".properties"; the value must include the dot.
        return SimpleProperties.loadString(this.getConfiguration(), "ext", ".properties");
    }

    /**
     * @param relativeDirectoryPath A relative directory
     * @param extension The extension of the files to display in the list.
     * @return A setting editor for choosing a file from the directory whose
     * files have the same extension as <code>extension</code>.
     */
    protected Editor getEditorImpl(
            SettingContainer container,
            String relativeDirectoryPath,
            String extension) {
        return new Editor(
                container,
                this,
                '/' + relativeDirectoryPath,
                extension,
                this.getFiles(container, relativeDirectoryPath, extension));
    }


    protected Collection<String> getFiles(SettingContainer container, String relativeDirectoryPath, String extension) {
        return ConfigurationUtils.listFilesSearchPlugins(
                JavaFileUtil.platformSpecificPath(relativeDirectoryPath),
                JavaFileUtil.getFileFilterByExtension(extension));
    }

    public static class Editor extends SingleSelectEditor {

        protected final String directory;
        protected final String extension;
        protected final Collection<String> files;

        public Editor(SettingContainer container, Setting setting, String directory, String extension, Collection<String> files) {
            super(container, setting);
            this.directory = directory;
            this.extension = extension;
            this.files = files;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            // The default is read before options are added so it can be published separately.
            String defValue = this.getDefaultValue(store);
            for (String fileName : this.files) {
                String filePath = this.directory + '/' + fileName;
                addOption(filePath, fileName);
            }
            boolean ret = super.modifyScope(scope, store);
            if (ret) {
                scope.setVariable("default_value", defValue);
                scope.setVariable("directory", this.directory);
                scope.setVariable("extension", this.extension);
            }
            return ret;
        }

        @Override
        protected String getDescription(Scope scope) {
            // In the description pattern, {0} is the directory and {1} the extension.
            return MessageFormat.format(SimpleProperties.loadString(getSettingConfiguration(), KEY_CUSTOM_DESC, ""), directory, extension);
        }
    }
}
