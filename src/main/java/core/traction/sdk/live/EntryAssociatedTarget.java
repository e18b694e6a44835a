package core.traction.sdk.live;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.live.Target;

/**
 * Targets that are associated with some entry.
 */
public class EntryAssociatedTarget implements Target
{
  //Stored as the original id
  private final TractionId id;
  
  public static final EntryAssociatedTarget forTractionId(TractionId entryId)
  {
    return new EntryAssociatedTarget(entryId);
  }
  
  /**
   * Targets for which a reply was posted.
   * @param replyPostProject the project of the reply post (for display purposes) - may be null
   */
  public static final EntryAssociatedTarget forReplyToTractionId(
      TractionId entryId, Project replyPostProject)
  {
    return new EntryAssociatedReplyTarget(entryId, replyPostProject);
  }
  
  public static EntryAssociatedTarget forShareFile(TractionId entryId, String relativePath)
  {
    return new ShareFileTarget(entryId, relativePath);
  }
  
  protected EntryAssociatedTarget(TractionId id)
  {
    // Keeps the original id, so targets built from different forms of one id compare as equal.
    this.id = id.getOriginal();
  }
  
  public TractionId getTractionId()
  {
    return id;
  }

  @Override
  public String getId()
  {
    return ActivityRecordManager.getId(id);
  }
  
  @Override
  public final String getContainerId()
  {
    // The container is the id with its item part removed, so all items of one entry share a
    // container.
    return ActivityRecordManager.getId(id.removeItem());
  }
  
  @Override
  public final String toString()
  {
    return getId() + " (" + getContainerId() + ")";
  } 
  
  @Override
  public final boolean equals(Object other)
  {
    if (!(other instanceof EntryAssociatedTarget))
    {
      return false;
    }
    return getId().equals(((EntryAssociatedTarget) other).getId());
  }
  
  @Override
  public final int hashCode()
  {
    // Consistent with equals, which compares only getId().
    return (getId() + getId()).hashCode();
  }

  @Override
  public String getDisplayName()
  {
    return getTractionId().toString();
  }

  @Override
  public final String getContainerDisplayName()
  {
    //No differentiation needed for entries - the entry is what is important
    return getTractionId().toString();
  }
}
