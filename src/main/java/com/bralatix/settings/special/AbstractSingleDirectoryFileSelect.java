package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;

/**
 * A common superclass for "select" settings where the available options are obtained by filtering
 * the contents of a single directory. Each file in the directory is used as a select option,
 * using the filename as the value and display text, unless those are overridden using the
 * protected methods.
 */
public abstract class AbstractSingleDirectoryFileSelect extends AbstractFileSelect {

    /** If specified, this property contains a file extension to filter files by. */
    private static final String PROP_NAME_EXTENSION = "extension";

    public AbstractSingleDirectoryFileSelect(Configuration config) {
        super(config);
    }

    /**
     * Every failure case (no directory, a path that is not a directory, a listing error) yields an
     * empty list, so the select has no options and nothing throws.
     */
    @Override
    public final Iterable<File> getFiles(SettingContainer container) {
        File directory = getDirectory(container);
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
        // File.listFiles returns null on an I/O error even after the isDirectory check, for
        // example if the directory is removed in between.
        if (ret == null) {
            ret = new File[0];
        }
        return Arrays.asList(ret);
    }

    protected abstract File getDirectory(SettingContainer container);

    /**
     * With no "extension" property there is no filter, so every entry is listed, subdirectories
     * included.
     */
    protected FileFilter getFilter(SettingContainer container) {
        String ext = SimpleProperties.loadString(getConfiguration(), PROP_NAME_EXTENSION);
        if (ext == null) {
            return null;
        }
        return JavaFileUtil.getFileFilterByExtension(ext);
    }
}
