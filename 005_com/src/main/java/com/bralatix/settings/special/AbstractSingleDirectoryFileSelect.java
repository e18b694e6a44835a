package com.bralatix.settings.special;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;

/**
 * A <code>Select</code> whose options are selected from a list of <code>File</code>
 * objects.
 * 
 * 
 */
public abstract class AbstractSingleDirectoryFileSelect extends AbstractFileSelect {
   
    //-- Constants --/
    /** The property name for the file extension. */
    private static final String PROP_NAME_EXTENSION = "extension";
    
    /**
     * Returns the directory where the files reside.
     * 
     * @param container The settings container.
     * @return The directory where the files reside.
     */
    protected abstract File getDirectory(SettingContainer container);
    
    /**
     * Returns the file filter to use.
     * 
     * @param container The settings container.
     * @return The file filter to use.
     */
    protected FileFilter getFilter(SettingContainer container) {
        // Without an "extension" property no filter is applied and every entry in the directory,
        // subdirectories included, becomes an option.
        String ext = SimpleProperties.loadString(getConfiguration(), PROP_NAME_EXTENSION);
        if (ext != null) {
            return JavaFileUtil.getFileFilterByExtension(ext);
        }
        return null;
    }

    /**
     * Returns the files in the directory, filtered by the configured filter.
     * 
     * @param container The settings container.
     * @return The files in the directory.
     */
    @Override
    public final Iterable<File> getFiles(SettingContainer container) {
        File directory = getDirectory(container);
        // A missing or non-directory location yields no options rather than an error.
        if (directory == null) {
            return Collections.emptyList();
        }
        
        if (!directory.isDirectory()) {
            return Collections.emptyList();
        }
        
        FileFilter filter = getFilter(container);
        File[] ret;
        if (filter != null) {
            ret = directory.listFiles(filter);
        } else {
            ret = directory.listFiles();
        }
        
        // File.listFiles returns null on an I/O error or when the path is not a directory, so this
        // also covers the directory vanishing after the check above.
        if (ret == null) {
            return Collections.emptyList();
        }
        
        return Arrays.asList(ret);
    }
}
