/*
 * A select listing the registered journal configurations, whose editor can test the chosen
 * configuration before accepting it. getElements offers the options only to server administrators
 * and returns an empty list to anyone else. On submit, the editor passes the selection to the
 * single-select superclass. Then, unless the "skiptest" form flag is set, it looks up the named
 * configuration in inspection mode and checks that it can be found and used. Failures are reported
 * through mainErrorMessage and the setup log.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.ConfiguredElementSelect;

import core.traction.journal.admin.JournalInfo;

import java.util.Collection;
import java.util.Collections;

import tsi.admin.ServerAdmin;
import tsi.config.JournalConfig;

/**
 * A journal configuration select setting.
 *
 */
public class JournalConfigSelect
extends ConfiguredElementSelect<JournalConfig> {
    /**
     * The TMPL Editor.
     */
    public static class Editor extends Select.SingleSelectEditor {
        /**
         * Form field that, when true, skips the connection test after the selection is processed.
         */
        public static final String FM_SKIP_TEST = "skiptest";

        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            String configName = SimpleProperties.loadString(form, null, null);
            // No selection was submitted: nothing is stored or tested, and the call reports
            // success.
            if (configName == null) {
                return true;
            }

            // The selection is handed to super.process before the test runs, so a failed test
            // returns false after that processing has already happened.
            boolean processed = super.process(form, store);
            if ((! SimpleProperties.loadBoolean(form, FM_SKIP_TEST, false))
            && (! testConnection(configName))){
                return false;
            } else {
                return processed;
            }
        }

        private boolean testConnection(String configName) {
            // The same message covers a missing name and a name that matches no registered
            // configuration.
            if (configName == null) {
                mainErrorMessage = "There was no journal configuration specified to switch to.";
                return false;
            }

            JournalInfo<?> newJournalInfo = ServerAdmin.getDbList().getJournalInfoByConfigurationName(configName, JournalInfo.Mode.INSPECTION);
            if (newJournalInfo == null) {
                mainErrorMessage = "There was no journal configuration specified to switch to.";
                return false;
            }

            // canFindAndUse reports failure through a result object. Its exception supplies the
            // user-facing message and is logged as a warning together with the journal's
            // description.
            TestResult result = newJournalInfo.canFindAndUse();
            if (!result.succeeded) {
                mainErrorMessage = result.exception.getMessage();
                Debug.logWarning(Debug.setup, result.exception, "The journal " + newJournalInfo.toString() + " could not be found or used");
                return false;
            }

            return true;
        }

    }

    public JournalConfigSelect(Configuration config) {
        super(config);
    }

    @Override
    protected Collection<? extends JournalConfig> getElements(Context context) {
        // Non-administrators get an empty option list and so see no configurations.
        if (! context.getSecurityManager().checkServerAdminQ()) {
            return Collections.emptyList();
        }
        return ServerAdmin.getDbList().getRegisteredConfigurations();
    }

    @Override
    protected Select.SingleSelectEditor getSelectEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
