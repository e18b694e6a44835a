/*
 * A text setting holding the logo's URL or path, whose default can come from the logo images found
 * by LogoImageUtil. The editor's getDefaultValue reads the store's defaults layer and falls back
 * to LogoImageUtil.getDefaultLogoImage with the editor's logo list. It then substitutes the
 * "__inactivevalue" entry when the result equals the inactive marker.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import core.traction.sdk.util.LogoImageUtil;

import java.util.List;

/**
 * A setting for holding a string that will be used when printing the logo for
 * the journal.
 *
 */
public class LogoImageURL extends TextInput {

    public static class Editor extends TextArea.Editor {
        /**
         * Captured once when the editor is created and used only when computing the default.
         */
        private final List<String> logolist = LogoImageUtil.getLogoFilePaths();

        protected Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public String getDefaultValue(GetProperty store) {
            GetProperty defStore = store.getDefaults();

            // With no defaults layer the result is null, and the logo-list fallback is never
            // tried.
            if (defStore == null) {
                return null;
            }

            String defValue = SimpleProperties.loadString(defStore, null);

            if (defValue == null) {
                defValue = LogoImageUtil.getDefaultLogoImage(setting, getContext(), logolist);
            }

            // Runs after the fallback, so a computed default equal to the inactive marker is
            // replaced too.
            if (defValue != null && defValue.equals(defaultValueInactive_)){
                defValue = SimpleProperties.loadString(defStore, "__inactivevalue", defaultValueActive_);
            }

            return defValue;
        }
    }

    public LogoImageURL(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }

}
