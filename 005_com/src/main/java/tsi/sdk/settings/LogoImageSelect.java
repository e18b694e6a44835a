/*
 * Provides a select of logo images whose options come from logo files found on disk, plus an
 * upload input for a new logo. getEditor builds the Editor and calls init, which fetches the logo
 * file paths. Only then does it call loadOptions, which iterates those paths, so reversing the
 * order would iterate a null list. process prefers an uploaded file and stores its direct URL;
 * otherwise it stores the selected value.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import core.traction.sdk.util.LogoImageUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogoImageSelect extends Select{
    public LogoImageSelect(){
        super();
    }

    /**
     * The form qualifies this input name, and a newly uploaded logo file is looked up in the
     * request under the result.
     */
    public static final String NEW_LOGO_INPUT_NAME = "newlogo";

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        Editor ret = new Editor(container.getContext(), this);
        ret.init(this);

        // Options are loaded after init() so that they come from the logo files rather than the xml.
        ret.loadOptions(getConfiguration(), "options");

        return ret;
    }

    protected class Editor extends SingleSelectEditor {
        private final Context context;
        private List<String> logoFilePaths;
        private LogoImageSelect logoImageSelect;

        protected Editor(Context context, LogoImageSelect logoImageSelect){
            this.context = context;
            this.logoImageSelect = logoImageSelect;
        }

        @Override
        public void init(Setting setting){
            super.init(setting);

            if(!(setting instanceof LogoImageSelect)){
                throw new IllegalArgumentException("LogoImageSelect.Editor requires a Setting of type LogoImageSelect.");
            }

            logoFilePaths = LogoImageUtil.getLogoFilePaths();
        }

        @Override
        public String getHardCodedDefault(GetProperty store){
            return LogoImageUtil.getDefaultLogoImage(logoImageSelect, context, logoFilePaths);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            TempFile newLogo = context.getRequest().getFile(form.fullyQualify(NEW_LOGO_INPUT_NAME));
            String curValue;
            if (newLogo != null){
                curValue = newLogo.getDirectURL(null);
            }
            else{
                curValue = SimpleProperties.loadString(form, null);
                // A selected value with the def-val- prefix becomes null, so null is saved in
                // place of that marker string.
                if (StringUtils.startsWith(curValue, "def-val-")){
                    curValue = null;
                }
            }
            SimpleProperties.saveString(store, null, curValue);

            return true;
        }

        /**
         * Note that with this override, the select's xml options are ignored; the options are
         * the logo file paths found by LogoImageUtil, labelled relative to the logo directory.
         */
        @Override
        public SingleSelectEditor loadOptions(GetProperty get, String property) {
            final String basePath = LogoImageUtil.getPlatformIndependentLogoDirectoryPath();
            // Each option keeps the full path as its value and shows it with the logo directory
            // prefix removed. With base /logos/, the path /logos/blue.png is labelled blue.png. A
            // path that does not start with the base keeps its full text as the label.
            for (String logoFilePath : logoFilePaths){
                options_.add(new Option(logoFilePath, StringUtils.removeStart(logoFilePath, basePath)));
            }

            return this;
        }
    }
}
