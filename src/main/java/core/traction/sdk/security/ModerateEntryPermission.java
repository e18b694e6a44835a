package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.function.Predicate;

import tsi.sdk.TractionSecurityManager_;

/**
 * Class to centralize general entry moderation checks.
 * 
 * Checks that the entry's project is active and supports moderation, that the user has the right to publish in that
 * project, and that the specific entry may be moderated by the user.
 * 
 * @see Permission#PUBLISH
 */
public final class ModerateEntryPermission
{
  private final TractionSecurityManager_ security;
  private final TractionId id;
  private final Status desiredStatus;
  /**
   * Returns true when the entry must be refused, for example a comment whose parent is not
   * published. It runs only after the validity, erased and type checks have passed.
   */
  private final Predicate<? super EntryInfo<?,?,?,?,?,?,?>> publishedParentFailCheck;

  private ModerateEntryPermission(
      TractionSecurityManager_ security,
      TractionId id,
      Status desiredStatus,
      Predicate<? super EntryInfo<?,?,?,?,?,?,?>> publishedParentFailCheck)
  {
    this.security = security;
    this.id = id;
    this.desiredStatus = desiredStatus;
    this.publishedParentFailCheck = publishedParentFailCheck;
  }
  
  private static final ModerateEntryPermission getInstance(
      TractionSecurityManager_ security,
      TractionId id, 
      Status desiredStatus,
      Predicate<? super EntryInfo<?,?,?,?,?,?,?>> publishedParentFailCheck)
  {
    return new ModerateEntryPermission(security, id, desiredStatus, publishedParentFailCheck);
  }
  
  /**
   * Boolean form of the check. A missing or invalid entry gives false rather than an exception.
   */
  public static final boolean checkQ(
      TractionSecurityManager_ security,
      TractionId id,
      Status desiredStatus,
      Predicate<? super EntryInfo<?,?,?,?,?,?,?>> publishedParentFailCheck)
  {
    return getInstance(security, id, desiredStatus, publishedParentFailCheck).checkQ();
  }
  
  /**
   * Throwing form of the check. Rules run in the same order as in checkQ, so the first failing
   * rule picks the exception.
   */
  public static final void checkX(
      TractionSecurityManager_ security, 
      TractionId id,
      Status desiredStatus,
      Predicate<? super EntryInfo<?,?,?,?,?,?,?>> publishedParentFailCheck) throws AuthenticationException, MessageException
  {
    getInstance(security, id, desiredStatus, publishedParentFailCheck).checkX();
  }
  
  private final boolean checkQ()
  {
    if (checkPermissionAndSupportQ())
    {
      return true;
    } else {
      return false;
    }
  }
  
  private final void checkX() throws AuthenticationException, MessageException
  {
    checkPermissionAndSupportX();
  }
  
  /**
   * Checks to see if the entry's project supports moderation, then if the user has the right to publish in THIS
   * project, and then if they may moderate THIS entry.
   * @return true only if the entry can be published.
   */
  private final boolean checkPermissionAndSupportQ()
  {
    // An invalid id stops here, before getProject is called on it.
    if (!id.isValid())
    {
      return false;
    }
    Project project = id.getProject();
    if (!project.isActive())
    {
      return false;
    }
    if (!checkModerationSupportQ(project))
    {
      return false;
    }
    
    // Either flag is enough to go on. Which one is held decides the author rule below.
    boolean publish = security.checkPermissionQ(project, Permission.PUBLISH);
    boolean publishOwn = security.checkPermissionQ(project, Permission.PUBLISH_OWN);

    if (!publish && !publishOwn)
    {
      return false;
    }
    
    return checkModerationSupportQ(publish, publishOwn);
  }
  
  private final boolean checkModerationSupportQ(boolean publish, boolean publishOwn)
  {
    try
    {      
      EntryInfo<?,?,?,?,?,?,?> msg = Engine.meta.getEntryInfo(id.getFqid());
      
      if (msg == null || !msg.isValid())
      {
        return false;
      }
      if (msg.isErased())
      {
        return false;
      }
      if (!Entry.Type.typeCanBeModerated(msg.getType()))
      {
        return false;
      }
      if (publishedParentFailCheck.test(msg))
      {
        return false;
      }
      // With both flags, any author passes. With one flag, PUBLISH_OWN covers only entries the
      // current user wrote and PUBLISH only entries by others. For example, with only PUBLISH_OWN,
      // author 7 and user 7 give true, while author 8 gives false.
      if (publish && publishOwn)
      {
        return true;
      }
      
      // Only one of publish/publishOwn is held:
      return msg.getAuthorId() == security.getUser().getId() ? publishOwn : publish;
    } catch (EntryOutOfRangeException eore)
    {
      // An entry id out of range counts as not moderatable.
      return false;
    }
  }
  
  /**
   * This version throws exceptions if the rules aren't followed, rather than just returning false value. If the
   * project supports moderation in the first place, it will attempt to pinpoint a specific condition that caused the
   * {@link #checkX} failure.
   * @throws AuthenticationException
   */
  private final void checkPermissionAndSupportX() throws AuthenticationException
  {
    if (!id.isValid())
    {
      throw SecurityExceptionUtil.operationNotPermittedException(security.getUser());
    }
    
    Project project = id.getProject();
    // The security manager checks that the project is active and accessible before the explicit
    // active check and the moderation-support check.
    security.checkActiveAccessibleProjectX(project);

    if (!project.isActive())
    {
      throw SecurityExceptionUtil.genericTargetInactiveException(project);
    }
    checkModerationSupportX(project);

    boolean publish = security.checkPermissionQ(project, Permission.PUBLISH);
    boolean publishOwn = security.checkPermissionQ(project, Permission.PUBLISH_OWN);
    
    // With both flags, the entry checks run and then return before the author comparison.
    if (publish && publishOwn)
    {
      checkModerationSupportX(id, true, true);
    } else if (publish || publishOwn)
    {
      checkModerationSupportX(id, publish, publishOwn);
    } else
    {
      throw SecurityExceptionUtil.operationNotPermittedException(security.getUser());
    }
  }
  
  private final void checkModerationSupportX(Project project)
  {
    if (!checkModerationSupportQ(project))
    {
      // The message names the project so the user sees which space lacks the feature.
      throw SecurityExceptionUtil.customInvalidConditionFriendlyException("The " + project.getName() + " space is not configured to support the Publish/Draft feature.");
    }
  }
    
  public static final boolean checkModerationSupportQ(Project project)
  {
    // Casts to Project_. A Project of any other implementation throws ClassCastException.
    return ((Project_) project).getProjectDataInterpreter().isModerated();
  }

  private final void checkModerationSupportX(TractionId id, boolean publish, boolean publishOwn) 
          throws AuthenticationException 
  {
    try
    {      
      EntryInfo<?,?,?,?,?,?,?> msg = Engine.meta.getEntryInfo(id.getFqid());
      
      if (msg == null || !msg.isValid())
      {
        throw SecurityExceptionUtil.operationNotPermittedException(security.getUser());
      }
      if (msg.isErased())
      {
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException("Cannot publish erased entries.");
      }
      if (!Entry.Type.typeCanBeModerated(msg.getType()))
      {
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException("Cannot publish entries that are not normal articles.");
      }
      if (publishedParentFailCheck.test(msg))
      {
        throw SecurityExceptionUtil.customInvalidConditionFriendlyException("Cannot publish comments on unpublished entries.");
      }
      if (publish && publishOwn)
      {
        return;
      }
      
      User user = security.getUser();
      boolean isAuthor = msg.getAuthorId() == user.getId();
      /**
       * Only one of publish/publishOwn is held (if neither were, the over-all
       * fail would have already been triggered):
       */
      if (publishOwn && !isAuthor)
      {
        throw SecurityExceptionUtil.moderateOtherNotPermittedInProjectException(user, id.getProject());
      } else if (!publishOwn && isAuthor)
      {
        throw SecurityExceptionUtil.moderateOwnNotPermittedInProjectException(user, id.getProject());
      }
    } catch (EntryOutOfRangeException eore)
    {
      // Unlike the boolean form, a missing entry here becomes an unchecked
      // TractionRuntimeException.
      throw new TractionRuntimeException(eore);
    }
  }
}
