/*
 * A select of logo images that also accepts a newly uploaded logo. The editor reads the logo file
 * paths once, when it is created. It uses them both as options, labelled without the logo
 * directory prefix, and to choose the hard-coded default. getEditor loads the options right after
 * construction. On submit, an uploaded file in the "newlogo" field takes priority and its direct
 * URL is stored. Otherwise the chosen option is stored, or null when a "def-val-" option was
 * picked.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.settings.Select;

import core.traction.sdk.util.LogoImageUtil;

import java.util.List;

import org.apache.commons.lang3.Strings;

/**
 * A select'q'ish setting that also allows uploading a new logo image.
 *
 */
public class LogoImageSelect extends Select {

    public static final String NEW_LOGO_INPUT_NAME = "newlogo";

    protected static class Editor extends Select.SingleSelectEditor {
        /**
         * Read once per editor, so the options and the hard-coded default use the same list.
         */
        private final List<String> logoFilePaths = LogoImageUtil.getLogoFilePaths();

        protected Editor(SettingContainer container, LogoImageSelect logoImageSelect) {
            super(container, logoImageSelect);
        }

        @Override
        public String getHardCodedDefault(GetProperty store) {
            return LogoImageUtil.getDefaultLogoImage(setting, getContext(), logoFilePaths);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            String curValue;
            // The upload field name is qualified the same way as the form's own fields before the
            // request is asked for the file.
            TempFile newLogo = getContext().getRequest().getFile(form.fullyQualify(NEW_LOGO_INPUT_NAME));
            if (newLogo != null) {
                curValue = newLogo.getDirectURL(null);
            } else {
                curValue = SimpleProperties.loadString(form, null);
                // Option values beginning with "def-val-" stand for the default and are saved as
                // null; Strings.CS.startsWith is case-sensitive and accepts null.
                if (Strings.CS.startsWith(curValue, "def-val-")) {
                    curValue = null;
                }
            }

            SimpleProperties.saveString(store, null, curValue);

            return true;
        }

        @Override
        public SingleSelectEditor loadOptions(GetProperty get, String property) {
            String basePath = LogoImageUtil.getPlatformIndependentLogoDirectoryPath();
            for (String logoFilePath : logoFilePaths) {
                options_.add(new SimplestSelectOption(logoFilePath, Strings.CS.removeStart(logoFilePath, basePath)));
            }

            return this;
        }
    }

    public LogoImageSelect(Configuration config) {
        super(config);
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        Editor editor = new Editor(container, this);
        // Options are filled here, after construction; the override does not use the configuration
        // or the "options" name.
        editor.loadOptions(getConfiguration(), "options");
        return editor;
    }
}
