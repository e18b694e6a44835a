/*
 * Handles a license upload setting that stores only an install flag, never the license itself.
 * modifyScope uses first-upload label and description texts when no license exists and the
 * setting's own texts otherwise. It also sets hadError from whether the scope already holds an
 * error or errorMessage variable. process reads the activated checkbox. Unchecked saves install as
 * false. Checked tests the files uploaded with the request and saves install as true only if that
 * test throws nothing.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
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

/**
 * A licence upload is a branch point, first if you have a license,
 * this will really only show that fact, unless you click the checkbox
 * and choose the file.  Then it will show the upload window.
 *
 * This value never actually is stored, only processed if the upload is valid.
 *
 */
public final class LicenseFile extends Setting {

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        Editor ret = new Editor(container.getContext());
        ret.init(this);
        return ret;
    }

    /** only an editor. */
    private static final class Editor extends AbstractSettingEditor {

        /**
         * Taken from the container at construction so that process can reach the current request's
         * uploaded files.
         */
        private final Context context;

        private Editor(Context context){
            this.context = context;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            } else {
                if (ServerAdmin.getLicenseInfo().isMissing()) {
                    scope.setVariable("setting.label", i18n.core("ssetup_license_upload_first_label"));
                    scope.setVariable("setting.description", i18n.core("ssetup_license_upload_first_description"));
                } else {
                    scope.setVariable("setting.label", label);
                    scope.setVariable("setting.description", desc);
                }
                // hadError is stored as the string true or false. It is true when either an error
                // or an errorMessage variable is already in the scope.
                if ((scope.getVariable("error") == null) &&
                    (scope.getVariable("errorMessage") == null)) {
                    scope.setVariable("hadError", "false");
                } else {
                    scope.setVariable("hadError", "true");
                }
                return true;
            }
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            if (!SimpleProperties.loadBoolean(form, "activated", false)) {
                SimpleProperties.saveBoolean(store, "install", false);
                return true;

            } else {
                 try {
                     CLicenseInfo.testUploadedLicenseFile(context.getRequest().getFiles());
                     SimpleProperties.saveBoolean(store, "install", true);
                     return true;
                 }
                 catch(Exception e) {
                     mainErrorMessage = e.getMessage();
                     SimpleProperties.saveBoolean(store, "install", false);
                     return false;
                 }
            }
        }
    }
}
