package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

public enum ReadEntryHistoryPermissionStatus {


    ALLOWED,
    NO_READ_HISTORY_PERMISSION_ANY_ACTIVE_PROJECTS,
    INVISIBLE_OR_INVALID_ENTRY,
    NO_READ_ENTRY_PERMISSION,
    NO_READ_ENTRY_HISTORY_PERMISSION,
    NO_SUCH_TARGET_ENTRY;
    
 
    public final boolean isAllowed() {
        if ( this == ALLOWED ) {
            return true;
        }
        return false;
    }
    
    
    /**
     * THROW EXCEPTION IF NOT ALLOWED. You can check by calling isAllowed() beforehand.
     */
    public final void throwException(User user, TractionId targetId) throws AuthenticationException, MessageException {
        switch ( this ) {
            // Only a null or invalid target id gives the no-target error; hidden entries get
            // access denied instead.
            case NO_SUCH_TARGET_ENTRY:
                // no such entry
                throw SecurityExceptionUtil.genericNoTargetException();
            case ALLOWED:
                // allowed case
                return;
            // A hidden entry gives the same error as having no history permission anywhere, so its
            // existence is not revealed.
            case NO_READ_HISTORY_PERMISSION_ANY_ACTIVE_PROJECTS:
            case INVISIBLE_OR_INVALID_ENTRY:
                // generic access denied
                throw SecurityExceptionUtil.accessDeniedException(user);
            case NO_READ_ENTRY_PERMISSION:
                // user can see project but not entry
                throw SecurityExceptionUtil.entryAccessDeniedException(user, targetId);
            case NO_READ_ENTRY_HISTORY_PERMISSION:
                // user can see and read entry but cannot view its history
                throw SecurityExceptionUtil.entryHistoryAccessDeniedException(user, targetId);
            default:
                return;
        }
    }

    
}
