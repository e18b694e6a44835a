package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.io.File;

/**
 * A common superclass for "select" settings where the available options are obtained by listing
 * files from one or more directories.
 * <p>
 * Each file is used as a select option, using the filename as the value and display text, unless
 * those are overridden using the designated protected methods.
 */
public abstract class AbstractFileSelect extends Select {

    public AbstractFileSelect(Configuration config) {
        super(config);
    }

    /**
     * Final, so subclasses shape the options only through getFiles and the per-file hooks. Options
     * are added in the order getFiles yields them.
     */
    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        SingleSelectEditor ret = getSelectEditor(container);
        for (File file : getFiles(container)) {
            ret.addOptionWithDescription(getOptionValue(file), getOptionText(file), getDescription(file));
        }
        return ret;
    }

    protected abstract Iterable<File> getFiles(SettingContainer container);

    protected String getOptionValue(File file) {
        return file.getName();
    }

    protected String getOptionText(File file) {
        return file.getName();
    }

    /**
     * A null description adds the option with no description text.
     */
    protected String getDescription(File file) {
        return null;
    }
}
