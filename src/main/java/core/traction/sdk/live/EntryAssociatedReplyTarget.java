package core.traction.sdk.live;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

/**
 * Activity associated with a reply to some entry. 
 */
class EntryAssociatedReplyTarget extends EntryAssociatedTarget
{
  /**
   * May be null; the display name then leaves out the project.
   */
  private final Project replyPostProject;
  
  /**
   * Construct with the post project for display purposes 
   * (null can be supplied). 
   */
  public EntryAssociatedReplyTarget(TractionId entryId, Project replyPostProject)
  {
    super(entryId);
    this.replyPostProject = replyPostProject;
  }
  
  @Override
  public final String getDisplayName()
  {
    if (replyPostProject == null)
    {
      return getTractionId().toString() + " replied to";
    }
    return getTractionId().toString() + " replied to in " + replyPostProject;
  }
}
