/*
 * A setting for uploading and testing a license file, which records in its store whether the
 * upload should be installed. While the server has no license, the editor replaces its label and
 * description with "upload first" texts. It also sets a "hadError" flag in the scope for the
 * template. On submit, when the "activated" flag is set, it tests the request's uploaded files
 * with CLicenseInfo. The stored boolean "install" is true only when that test passed.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

public final class LicenseFile extends Setting {

    private static final class Editor extends AbstractSettingEditor {

        private Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        protected String getLabel(Scope scope) {
            // While no license is present, localized "upload first" text replaces the configured
            // label; getDescription below follows the same rule.
            if (ServerAdmin.getLicenseInfo().isMissing()) {
                return i18n.core("ssetup_license_upload_first_label");
            }

            return super.getLabel(scope);
        }

        @Override
        protected String getDescription(Scope scope) {
            if (ServerAdmin.getLicenseInfo().isMissing()) {
                return i18n.core("ssetup_license_upload_first_description");
            }

            return super.getDescription(scope);
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (! super.modifyScope(scope, store)) {
                return false;
            }

            // "hadError" is the string "false" only when neither "error" nor "errorMessage" is set
            // in scope, so the template gets a single flag.
            if ((scope.getVariable("error") == null) && (scope.getVariable("errorMessage") == null)) {
                scope.setVariable("hadError", "false");
            } else {
                scope.setVariable("hadError", "true");
            }

            return true;
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            // Without "activated" the upload is ignored, and install is set to false so that an
            // earlier true is not left behind.
            if (!SimpleProperties.loadBoolean(form, "activated", false)) {
                SimpleProperties.saveBoolean(store, "install", false);
                return true;
            }

            try {
                // Any exception from the test, not only a license-specific one, becomes the
                // user-facing message and leaves install false.
                CLicenseInfo.testUploadedLicenseFile(getContext().getRequest().getFiles());
                SimpleProperties.saveBoolean(store, "install", true);
            } catch (Exception e) {
                mainErrorMessage = e.getMessage();
                SimpleProperties.saveBoolean(store, "install", false);
                return false;
            }

            return true;
        }
    }

    public LicenseFile(Configuration config) {
        super(config);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
