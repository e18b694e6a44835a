package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

/**
 * Used to see if the journal specified in the config meets all of our
 * expectations for a journal. This requires a user with admin rights.
 * 
 * In addition, if there is an error, then the message is available as
 * as a variable named "error".
 * 
 *
 */
public final class JournalInfoTag extends BooleanScopeTag {
    /**
     * let callers tell us the configuration name that determines
     * which journal to look at
     */
    public static final String ATTR_CONFIG_NAME = "config";

    public JournalInfoTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        
        // make sure we are authorized before accessing any journal information
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            // The admin check comes first so nothing about the journal is looked up or exposed
            // without rights.
            return false;
        }
        
        // look for the attribute controlling what we're supposed to use
        String configName = getAttributeValue(ATTR_CONFIG_NAME,
                scope, null);
        if (configName == null) {
            // With no config attribute the answer is false and no error variable is set.
            return false;
        }
        
        // and use it to fetch the journal information
        JournalInfo<?> ji = ServerAdmin.getDbList().getJournalInfoByConfigurationName(configName, JournalInfo.Mode.INSPECTION);
        if (ji==null) {
            return false;
        }
        
        // if we can't find it and use it, then return false
        TestResult result = ji.canFindAndUse();
        if (!result.succeeded) {
            // expose the error message as a variable
            scope.setVariable("error", result.exception.getMessage());
            result.exception.printStackTrace(Debug.sdltag);
            return false;
        }

        // save the current journal info on the scope
        scope.setVariable("current.JournalInfo", ji);

        
        return true;
    }
}
