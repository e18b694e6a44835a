/*
 * Offers the registered journal configurations as a single-select list and checks that a chosen
 * journal can be found and used before accepting it. getElements feeds the option list, and anyone
 * who fails the server-admin check gets an empty list. getSelectEditor supplies the Editor. Its
 * process hands the choice to the base editor, then calls testConnection unless the form's
 * skiptest flag is set. Failures are reported through mainErrorMessage.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.ConfiguredElementSelect;

import core.traction.journal.admin.JournalInfo;

import java.util.Collections;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.config.JournalConfig;

/**
 * A dropdown of journal configurations to allow the administrator to switch between alternate journals.
 */
public class JournalConfigSelect extends ConfiguredElementSelect<JournalConfig> {

    @Override
    protected List<? extends JournalConfig> getElements(Context context) {
        // Users who are not server admins see no options rather than an error.
        if (!context.getSecurityManager().checkServerAdminQ()){
            return Collections.emptyList();
        }
        return ServerAdmin.getDbList().getRegisteredConfigurations();
    }

    @Override
    protected Select.SingleSelectEditor getSelectEditor(SettingContainer container) {
        Select.SingleSelectEditor ret = new Editor();
        ret.init(this);
        return ret;
    }

    /**
     * Editor that tests the newly selected journal unless the test is skipped.
     */
    public static class Editor extends Select.SingleSelectEditor{
        public static final String FM_SKIP_TEST = "skiptest";

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            String configName = SimpleProperties.loadString(form, null, null);
            // A form with no value for this setting leaves the store alone and counts as success.
            if (configName == null){
                return true;
            }
            // The base editor processes the selection before the connection test runs, so the
            // selection has already been processed even when the test then returns false.
            boolean processed = super.process(form, store);
            if (!SimpleProperties.loadBoolean(form, FM_SKIP_TEST, false)) {
                if (!testConnection(configName)){
                    return false;
                }
            }
            return processed;
        }

        /**
         * Tests the connection to the selected journal before allowing the journal to be saved.
         * @param configName the name of the selected journal configuration
         * @return true if the journal can be found and used
         */
        private boolean testConnection(String configName) {
            if (configName==null) {
                mainErrorMessage = "There was no journal configuration specified to switch to.";
                return false;
            }
            else{
                // The journal is looked up in INSPECTION mode. A null result means no
                // configuration is registered under that name, and it gets the same message as a
                // missing name.
                JournalInfo<?> newJournalInfo = ServerAdmin.getDbList().getJournalInfoByConfigurationName(configName, JournalInfo.Mode.INSPECTION);
                if (newJournalInfo == null) {
                    mainErrorMessage = "There was no journal configuration specified to switch to.";
                    return false;
                }
                else{
                    TestResult result = newJournalInfo.canFindAndUse();
                    if (!result.succeeded) {
                        // The user sees only the exception message, while the full exception goes
                        // to the setup log.
                        mainErrorMessage = result.exception.getMessage();
                        Debug.logWarning(Debug.setup, result.exception,"The journal "+newJournalInfo.toString()+" could not be found or used");
                        return false;
                    }
                    return true;
                }
            }
        }
    }
}
