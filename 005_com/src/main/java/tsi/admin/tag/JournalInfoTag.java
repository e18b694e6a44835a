/*
 * Server-admin scope tag that looks up a journal by its configuration name in inspection mode and,
 * when it can be found and used, stores it as current.JournalInfo for JournalInfoProvider to read.
 */
package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.TestResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

/**
 * Scope tag to inspect journal data and store as configuration.
 * 
 */
public final class JournalInfoTag extends BooleanScopeTag {

    public static final String ATTR_CONFIG_NAME = "config";
    
    @Override public final boolean isTrue(Scope s) {
        if (!s.getContext().getSecurityManager().checkServerAdminQ()) {
            return false;
        }
        // finds the JournalInfo based on the config attribute value
        final String value = this.getAttributeValue(ATTR_CONFIG_NAME, s, null);
        if (value==null) {
            return false;
        }
        JournalInfo<?> ji = ServerAdmin.getDbList().getJournalInfoByConfigurationName(value, JournalInfo.Mode.INSPECTION);
        if (ji == null) {
            return false;
        }
        // A failed check sets the error variable to the exception message and writes the stack
        // trace to the sdltag debug stream, so the page can report the cause.
        TestResult tr = ji.canFindAndUse();
        if (!tr.succeeded) {
            s.setVariable("error", tr.exception.getMessage());
            tr.exception.printStackTrace(Debug.sdltag);
            return false;
        }
        s.setVariable("current.JournalInfo", ji);
        return true;
    }
}
