package tsi.sdk.settings;

import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.special.AbstractSingleDirectoryFileSelect;

import core.traction.sdk.ViewGenUtil_;

import java.io.File;

/**
 * Allows selection of CSS files from the classic CSS directory.
 */
public final class ClassicStylesheet extends AbstractSingleDirectoryFileSelect {
    @Override
    protected final File getDirectory(SettingContainer container) {
        // The path is resolved as a plain File, so a relative path depends on the process working
        // directory.
        return new File(ViewGenUtil_.CLASSIC_CSS_DIRECTORY_PATH);
    }
} // end -- ClassicStylesheet Class
