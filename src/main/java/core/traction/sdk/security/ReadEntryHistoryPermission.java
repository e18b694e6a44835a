package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;

import core.traction.Engine;

import java.util.EnumSet;

import tsi.sdk.TractionSecurityManager_;

/** DETERMINE IF THE REQUESTING USER CAN READ THE HISTORY OF A GIVEN TARGET ENTRY,
 * or in the case of a NULL target entry, if the user can read history in ANY active project.
 */
public final class ReadEntryHistoryPermission {

	
  // FIELDS //
  private final TractionSecurityManager_ security;
  private final TractionId targetId;


    // CHECKING //
    
    public static final boolean checkQ(TractionSecurityManager_ security, TractionId targetId) {
        return createInstance(security, targetId).checkQ();
    }

    public static final void checkX(TractionSecurityManager_ security, TractionId targetId) throws AuthenticationException, MessageException {
        createInstance(security, targetId).checkX();
    }
    
  
  // CONSTRUCT //
  private static final ReadEntryHistoryPermission createInstance(TractionSecurityManager_ security, TractionId targetId) {
    return new ReadEntryHistoryPermission(security, targetId);
  }
  private ReadEntryHistoryPermission(TractionSecurityManager_ security, TractionId targetId) {
    this.security = security;
    this.targetId = targetId;
  }
  

  // HELPERS //
  private final boolean checkQ() {
      return getStatus().isAllowed();
  }
  private final void checkX() throws AuthenticationException, MessageException {
      getStatus().throwException(this.security.getUser(), targetId);
  }

  
  // STATUS //
  
  /** Determine if the history of the target entry can be read.
   */
  private final ReadEntryHistoryPermissionStatus getStatus() {
    // (1) check entry history access on a null target id

    if ( targetId == null ) {
      // test if user has permission in ANY active project
      if ( security.hasAnyActiveProjectQ( EnumSet.of(Permission.READ_HISTORY) ) ) {
        return ReadEntryHistoryPermissionStatus.ALLOWED;
      }
      return ReadEntryHistoryPermissionStatus.NO_READ_HISTORY_PERMISSION_ANY_ACTIVE_PROJECTS;
    }
    
    // (2) target id is invalid
    if ( !targetId.isValid() ) {
      return ReadEntryHistoryPermissionStatus.NO_SUCH_TARGET_ENTRY;
    }
    
    // (3) must be able to read entry to read its history
    final TractionId originalId = targetId.getOriginal();
    if ( !security.checkReadQ(originalId, PermissionsTestModerationMode.PERMISSION) ) {
      if ( security.checkAccessQ( originalId.getProject() ) ) {
        // project visible, entry not readable
        return ReadEntryHistoryPermissionStatus.NO_READ_ENTRY_PERMISSION;
      }
      // project hidden from user -> treat entry as invisible
      return ReadEntryHistoryPermissionStatus.INVISIBLE_OR_INVALID_ENTRY;
    }

    // (4) test read history permission or self view
    if ( !security.checkPermissionQ( targetId.getProject(), Permission.READ_HISTORY ) && ! isOriginalAuthorWithEditOwn() ) {
      return ReadEntryHistoryPermissionStatus.NO_READ_ENTRY_HISTORY_PERMISSION;
    }

    return ReadEntryHistoryPermissionStatus.ALLOWED;
  }
  
  
  // SPECIAL CASES //
  private final boolean isOriginalAuthorWithEditOwn() {
    final User user = security.getUser();
    // Visitors are never treated as authors, so their id is never compared to an author id.
    if ( user.isVisitor() ) {
      return false;
    }
    try {
      final int authorId = Engine.meta.getAuthorId(targetId.getOriginal().getFqid());
      if (( authorId == security.getUser().getId() ) && ( security.checkPermissionQ(targetId.getProject(), Permission.EDIT_OWN)) ) {
        return true;
      }
      return false;
    } catch ( EntryOutOfRangeException ex ) {
      // author of the entry can't be resolved
      return false;
    }
  }

}
