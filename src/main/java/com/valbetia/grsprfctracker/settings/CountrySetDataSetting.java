/*
 * Provides an uploadable-file setting for a custom countries CSV kept at one fixed URI. Its inner
 * editor supplies the hooks of the inherited upload flow. Before an install it passes the uploaded
 * temp file to CountrySet.testX. After an install or a removal it calls
 * CountrySet.onUpdateOrRemoveCustom and sets the inherited mainConfirmationMessage.
 */
package com.valbetia.grsprfctracker.settings;

import com.valbetia.grsprfctracker.CountrySet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.settings.UploadedFileSetting;

/**
 * a {@link Setting} resource to upload a custom set of country data if required.
 */
public final class CountrySetDataSetting extends UploadedFileSetting {

    private final class Editor extends UploadedFileSetting.Editor {

        private Editor(SettingContainer container, Setting settings) {
            super(container, settings);
        }

        protected final void onBeforeSetupInstallFile(GetPutProperty uploadAttributes, TempFile csvFile)
                throws AuthenticationException, TractionRuntimeException {
            // The check runs on the uploaded temp file before it is installed.
            CountrySet.testX(csvFile);
        }

        /**
         * Nothing is checked before a removal, so this hook is left empty.
         */
        protected final void onBeforeSetupRemoveFile(GetPutProperty settings)
                throws AuthenticationException, TractionRuntimeException {
        }

        protected final void onInstallFile(String uri) {
            // Install and removal both call the same CountrySet hook, so it learns of a change to
            // the custom file in either direction.
            CountrySet.onUpdateOrRemoveCustom();
            mainConfirmationMessage = "Updated countries CSV file.";
        }

        protected final void onRemovedFile() {
            CountrySet.onUpdateOrRemoveCustom();
            mainConfirmationMessage = "Custom countries file removed.";
        }
    }

    public CountrySetDataSetting(Configuration configuration) {
        super(configuration);
    }

    public final SettingEditor getEditor(SettingContainer settings) {
        return new Editor(settings, this);
    }

    /**
     * The context is ignored, so every context maps to the same file URI.
     */
    protected final String getFileUri(Context context) {
        return "/settings/countries.csv";
    }

    /**
     * Both overloads return true, whether the check comes from a setting container or from a
     * context.
     */
    protected final boolean checkAllowedOtherQ(SettingContainer settings) {
        return true;
    }

    protected final boolean checkAllowedOtherQ(Context context) {
        return true;
    }
}
