package core.traction.sdk.iter;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;

import core.traction.journal.RequestModerationParameters;

import java.util.function.Predicate;

/*
 * Tests to see if the RequestModerationParameters will grant visibility to the given
 * record.
 */
public abstract class RequestContextStatusFilter<E>
  implements Predicate<E>
{
  
  
  private final RequestModerationParameters reqc;
  

  public RequestContextStatusFilter(RequestModerationParameters reqc)
  {
    this.reqc = reqc;
  }
  
  @Override
  public final boolean test(E ret)
  {
    boolean shouldInclude;
    int status = getStatus(ret);
    if (reqc.isDraftPreviewMode(getProject(ret), getTractionId(ret))) {
      shouldInclude = 
          (!Status.HIDDEN.isInStatus(status) || 
            reqc.includeHiddenArticles());
    }
    else {
      shouldInclude = 
          (Status.PUBLISHED.isInStatus(status) && 
            (!Status.HIDDEN.isInStatus(status) || reqc.includeHiddenArticles()));
    }
    return shouldInclude;
  }
  
  
  protected abstract int getStatus(E ret);
  protected abstract TractionId getTractionId(E ret);
  
  protected Project getProject(E ret)
  {
    return this.getTractionId(ret).getProject();
  }
  
}
