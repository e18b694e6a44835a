/*
 * Supplies tag configuration by returning the export settings that ExportUtil resolves for the
 * given scope.
 */
package com.bralatix.sdk.export.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ExportUtil;

/**
 * Loads configuration settings used when exporting data.
 */
public final class ExportSettingsConfigProvider implements ConfigProvider {

    
    @Override
    public final GetProperty getConfig(Tag tagTemplate, Scope scope) {
        // The tag template is ignored, so only the scope decides the result.
        return ExportUtil.getExportSettings(scope);
    }

}
