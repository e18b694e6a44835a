/*
 * Provides a text input for a logo image URL whose default falls back to a logo computed from the
 * logo files on disk. init keeps the setting and fetches the logo file paths. getDefaultValue
 * later passes both, with the context, to LogoImageUtil.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import core.traction.sdk.util.LogoImageUtil;

import java.util.List;

public class LogoImageURL extends TextInput{
    @Override
    public SettingEditor getEditor(SettingContainer container) {
        LogoImageURL.Editor ret = new LogoImageURL.Editor(container.getContext());
        ret.init(this);
        return ret;
    }

    public static class Editor extends TextArea.Editor{
        private final Context context;
        private List<String> logolist;
        private Setting setting;

        protected Editor(Context context){
            this.context = context;
        }

        @Override
        public void init(Setting setting){
            super.init(setting);
            this.setting = setting;
            logolist = LogoImageUtil.getLogoFilePaths();
        }

        @Override
        public String getDefaultValue(GetProperty store){
            GetProperty defStore = store.getDefaults();
            // With no defaults store there is no default at all, and the computed logo is not
            // used.
            if (defStore == null) {
                return null;
            }

            String defValue = SimpleProperties.loadString(defStore, null);
            if (defValue == null){
                defValue = LogoImageUtil.getDefaultLogoImage(setting, context, logolist);
            }

            //a default equal to the inactive marker is replaced by the stored inactive value
            if ((defValue != null) && (defValue.equals(defaultValueInactive_))) {
                defValue = SimpleProperties.loadString(defStore,"__inactivevalue",defaultValueActive_);
            }

            return defValue;
        }
    }
}
