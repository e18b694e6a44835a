/*
 * Decides whether the current user may move an entry out of its project, optionally into a given
 * destination project, returning a boolean from checkQ or throwing from checkX. Each static call
 * builds a short-lived instance and asks getMovePermissionStatus. That method validates the source
 * side first and returns its first refusal unchanged. Only when the source side allows the move
 * does it check the destination, or, with a null destination, the user's AUTHOR right alone. The
 * resulting MovePermissionStatus throws its refusal using the user, the entry and the destination.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.PageName_;

import tsi.sdk.TractionSecurityManager_;

/**
 * Class to centralize rules for entry movement.
 */
public final class MovePermission
{
  private final TractionSecurityManager_ security;
  private final TractionId sourceEntry;
  private final Project destination;
  
  public static final boolean checkQ(
      TractionSecurityManager_ security, 
      TractionId sourceEntry, 
      Project destination)
  {
    return getInstance(security, sourceEntry, destination).checkQ();
  }
  
  public static final void checkX(
      TractionSecurityManager_ security, 
      TractionId sourceEntry, 
      Project destination) throws AuthenticationException, MessageException
  {
    getInstance(security, sourceEntry, destination).checkX();
  }
  
  private static final MovePermission getInstance(
      TractionSecurityManager_ security, 
      TractionId sourceEntry, 
      Project destination)
  {
    return new MovePermission(security, sourceEntry, destination);
  }

  private MovePermission(
      TractionSecurityManager_ security, 
      TractionId sourceEntry, 
      Project destination) 
  {
    // No argument is null-checked; a null destination is the intended no-target case.
    this.security = security;
    this.sourceEntry = sourceEntry;
    this.destination = destination;
  }
  
  private final boolean checkQ()
  {
    return getMovePermissionStatus().isAllowed();
  }
  
  private final void checkX() throws AuthenticationException, MessageException
  {
    getMovePermissionStatus().throwException(security.getUser(), sourceEntry, destination);
  }
  
  private final MovePermissionStatus getMovePermissionStatus()
  {
    MovePermissionStatus status = getMovePermissionStatusForSource();
    
    if (!status.isAllowed())
    {
      return status;
    } else if (destination == null)
    {
      return getMovePermissionStatusForNoDestinationProject();
    } else
    {
      return getMovePermissionStatusForDestinationProject();
    }
  }
  
  private final MovePermissionStatus getMovePermissionStatusForSource()
  {
    Project sourceProject = sourceEntry.getProject();
    // Project access is tested before entry readability, so an unreachable project reports
    // INVALID_OR_INVISIBLE_SOURCE_PROJECT even if the entry is also unreadable.
    if (!security.checkAccessQ(sourceEntry.getProject()))
    {
      return MovePermissionStatus.INVALID_OR_INVISIBLE_SOURCE_PROJECT;
    } else if (!security.checkReadQ(sourceEntry))
    {
      return MovePermissionStatus.INVALID_OR_INVISIBLE_ENTRY;
    }
    try
    {
      // Metadata is read through the original id's fully qualified id; an EntryOutOfRangeException
      // anywhere in this block becomes NO_SUCH_SOURCE_ENTRY.
      EntryInfo<?,?,?,?,?,?,?> entry = Engine.meta.getEntryInfo(sourceEntry.getOriginal().getFqid());
      if (entry.isErased())
      {
        return MovePermissionStatus.ENTRY_ERASED;
      } else if (Entry.Type.requiresAdministratorToErase(entry.getType()))
      {
        return MovePermissionStatus.IMMOVABLE_RECORD_TYPE;
      }
      if (!sourceProject.isActive())
      {
        return MovePermissionStatus.INACTIVE_SOURCE_PROJECT;
      } else if (sourceProject.equals(destination))
      {
        return MovePermissionStatus.SAME_SOURCE_AND_DESTINATION_PROJECTS;
      }
      /**
       * Check the source entry's page names for global or foreign names, and
       * for obvious collisions with names already current in the destination
       * project.
       */
      for (PageName_ name : entry.getPageNames(ModerationMode.DRAFT, RequestModerationParameters.SHOW_ALL, true))
      {
        // A global name refuses the move whatever the destination. With no destination, non-global
        // names get no further checks.
        if (name.isGlobal())
        {
          return MovePermissionStatus.NAMES_FROM_OTHER_PROJECT_OR_GLOBAL;
        } else if (destination != null)
        {
          Project nameProject = name.getProject();
          // Example: an entry in project A moves to B. A name owned by C refuses the move, a name
          // owned by B passes without a lookup, and a name owned by A is looked up by its current
          // text in B.
          if (!nameProject.equals(destination) && !nameProject.equals(sourceProject))
          {
            return MovePermissionStatus.NAMES_FROM_OTHER_PROJECT_OR_GLOBAL;
          }
          if (nameProject.equals(sourceProject))
          {
            PageName movedName = Engine.atoms.getCurrentName(destination.getId(), name.getCurrentName(), RequestModerationParameters.SHOW_ALL);
            // A name already assigned in the destination under the same text would clash after the
            // move.
            if (movedName.isAssigned())
            {
              return MovePermissionStatus.NAME_COLLISION;
            }
          }
        }
      }
    } catch (EntryOutOfRangeException eore)
    {
      return MovePermissionStatus.NO_SUCH_SOURCE_ENTRY;
    }
    // Erase rights in the source are checked last. A user without full erase rights but holding
    // ERASE_OWN gets the more specific ERASE_OWN_ONLY_NOT_ORIGINAL_AUTHOR status.
    if (!security.checkEraseAllQ(sourceEntry))
    {
      if (security.checkPermissionQ(sourceEntry.getProject(), Permission.ERASE_OWN))
      {
        return MovePermissionStatus.ERASE_OWN_ONLY_NOT_ORIGINAL_AUTHOR;
      } else
      {
        return MovePermissionStatus.NO_ERASE_PERMISSION_IN_SOURCE_PROJECT;
      }
    }
    return MovePermissionStatus.ALLOWED;
  }
  
  /**
   * Verify that the user has AUTHOR in any active project.
   * <p>
   * {@code destination} == {@code null}
   * @return the status for the case without a destination project.
   */
  private final MovePermissionStatus getMovePermissionStatusForNoDestinationProject()
  {
    if (!security.checkPermissionQ(destination, Permission.AUTHOR))
    { // Does not have AUTHOR permission in ANY active project:
      return MovePermissionStatus.NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
    } else
    { // Has AUTHOR permission in at least one active project:
      return MovePermissionStatus.ALLOWED;
    }
  }
  
  private final MovePermissionStatus getMovePermissionStatusForDestinationProject()
  {
    // The order decides which refusal is reported: an invisible destination comes before a missing
    // AUTHOR right, which comes before an inactive destination.
    if (!security.checkAccessQ(destination))
    {
      return MovePermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT;
    } else if (!security.checkPermissionQ(destination, Permission.AUTHOR))
    {
      return MovePermissionStatus.NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT;
    } else if (!destination.isActive())
    { // Project is not active:
      return MovePermissionStatus.INACTIVE_DESTINATION_PROJECT;
    } else
    { // Has AUTHOR permission in the single active project being inspected:
      return MovePermissionStatus.ALLOWED;
    }
  }
}
