package com.bralatix.settings.special;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.io.File;

/**
 * A <code>Select</code> whose options are selected from a list of <code>File</code>
 * objects.
 * 
 * 
 */
public abstract class AbstractFileSelect extends Select {
    
    /**
     * Returns the files in the directory.
     * 
     * @param container The settings container.
     * @return The files in the directory.
     */
    protected abstract Iterable<File> getFiles(SettingContainer container);

    /**
     * Returns the single selection editor to work with.
     * 
     * @param container The settings container.
     * @return The single selection editor to work with.
     */
    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        // The editor is initialised before options are added, so the file options follow any
        // options set up by init.
        SingleSelectEditor editor = getSelectEditor(container);
        editor.init(this);
        // Options keep the order getFiles returns; no sorting is done here.
        for (File file : getFiles(container)) {
            editor.addOptionWithDescription(getOptionValue(file), getOptionText(file), getDescription(file));
        }
        return editor;
    }
    
    /**
     * Returns the option value for the given <code>File</code>.  The default is
     * the file name.
     * 
     * @param file The file to get the option value for.
     * @return the option value for the given <code>File</code>.
     */
    protected String getOptionValue(File file) {
        // Only the name is used, so files with the same name in different directories would give
        // duplicate option values.
        return file.getName();
    }
    
    /**
     * Returns the user-readable text for the given <code>File</code>.  The 
     * default is the file name.
     * 
     * @param file The file to get the option value for.
     * @return The user-readable text for the given <code>File</code>.
     */
    protected String getOptionText(File file) {
        return file.getName();
    }
    
    /**
     * Returns the user-readable description for the given <code>File</code>.  
     * Default is null.
     * 
     * @param file The file to get the option value for.
     * @return The user-readable description for the given <code>File</code>.
     */
    protected String getDescription(File file) {
        // Null means the option has no description.
        return null;
    }
}
