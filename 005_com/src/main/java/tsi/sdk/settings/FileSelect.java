package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.settings.Select;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tsi.config.ConfigurationUtils;

/**
 * A file select providing by default a list of files with the ".properties" extension.
 * 
 * The following scope variables are also accessible in the widget:
 * <ul>
 *   <li><code>default_value</code>: the default value
 *   <li><code>directory</code>: the provided directory
 *   <li><code>extension</code>: the file provided extension
 * </ul>
 * 
 */
public class FileSelect extends Select {

	/** The directory of the files that must be listed. */
    protected String directory;
    /** The file extension of the files to be listed. */
    protected String extension;
    
    /** A custom description for the select element. */
    public static final String KEY_CUSTOM_DESC = "fileselect_description";

	@Override
	public String getDescription() {
		// The configured description pattern receives the directory as {0} and the extension as
		// {1}; with no pattern the description is empty.
		return MessageFormat.format(SimpleProperties.loadString(getConfiguration(), KEY_CUSTOM_DESC, ""), directory, extension);
	}

	public SettingEditor getEditor(SettingContainer container) {
    	// The directory and extension may depend on the container.
		directory = getDirectory(container);
		extension = getExtension(container);
		
		// The directory could be built using a platform independent path e.g. using '/'.
		String relativeDirectoryPath = JavaFileUtil.platformIndependentPath(directory);
		// Make sure the directory starts with a '/' and the relative path does not.
		if (relativeDirectoryPath.charAt(0) == '/') {
			// Remove the starting '/'.
			relativeDirectoryPath = relativeDirectoryPath.substring(1);
		}
		else {
			// Add the missing starting '/' to the directory.
			directory = "/" + directory;
		}

    	Editor editor = getEditor();
    	editor.init(this,
    			    directory,
    			    extension,

    			    ConfigurationUtils.listFilesSearchPlugins(JavaFileUtil.platformSpecificPath(relativeDirectoryPath),
            			                                      JavaFileUtil.getFileFilterByExtension(extension))
    			   );
    	return editor;
	}
	
	/** @return the directory of the files that must be listed. Override this method
	 * to set the directory to something else that what is configured for the select. */
	protected String getDirectory(SettingContainer container) {
		return SimpleProperties.loadString(getConfiguration(), "dir", null);
	}
	
	/** @return the file extension of the files to be listed. Override this method
	 * to set the extension to something else that what is configured for the select. */
	protected String getExtension(SettingContainer container) {
		// With no "ext" setting the extension defaults to "properties".
		return SimpleProperties.loadString(getConfiguration(), "ext", "properties");
	}
	
	protected Editor getEditor() {
		return new Editor();
	}
	
	/**
	 * A standard implementation of the file select editor.
	 */
    public static class Editor extends SingleSelectEditor {

    	/** The directory of the files that must be listed. */
    	protected String directory;
    	/** The file extension of the files to be listed. */
        protected String extension;
        /** A list of provided files in the provided directory. */
    	protected List<String> files;

    	public void init(Setting inSetting, String directory, String extension, Collection<String> files) {
            super.init(inSetting);
            
            this.directory = directory;
            this.extension = extension;
            // The file names are copied so later changes to the passed collection do not affect
            // the options.
            this.files = new ArrayList<String>(files);
    	}

        /** Overridden method to set up the select correctly... */
        public boolean modifyScope(Scope ioScope, GetProperty inStore) {
            // The default is read before options are added, and it is only published when the
            // parent accepts the scope.
            String defValue = getDefaultValue(inStore);

        	for (String fileName : files) {
				// Option values are full paths like "/conf/a.properties" while labels show only
				// the file name.
				String filePath = directory + "/" + fileName;
                addOption(filePath, fileName);
            }
            boolean ret = super.modifyScope(ioScope, inStore);
            if (ret) {
            	ioScope.setVariable("default_value", defValue);
            	ioScope.setVariable("directory", directory);
            	ioScope.setVariable("extension", extension);
            }
            return ret;
        }
	}
}
