/*
 * File-select setting that always points at the fixed classic CSS directory path from
 * ViewGenUtil_, whatever container is passed in.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.special.AbstractSingleDirectoryFileSelect;

import core.traction.sdk.ViewGenUtil_;

import java.io.File;

public final class ClassicStylesheet extends AbstractSingleDirectoryFileSelect
{
    public ClassicStylesheet(Configuration config)
    {
        super(config);
    }
    
    @Override
    protected final File getDirectory(SettingContainer container)
    {
        return new File(ViewGenUtil_.CLASSIC_CSS_DIRECTORY_PATH);
    }
}
