package core.traction.sdk.iter;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

import core.traction.journal.RequestModerationParameters;

/*
 * Tests to see if the RequestModerationParameters will grant visibility to the given
 * entry.
 */
public class RequestContextEntryStatusFilter
  extends RequestContextStatusFilter<Entry>
{
  public RequestContextEntryStatusFilter(RequestModerationParameters rc)
  {
    super(rc);
  }
  
  @Override
  protected final int getStatus(Entry entry)
  {
    return entry.getStatus();
  }

  @Override
  protected final TractionId getTractionId(Entry entry)
  {
    return entry.getTractionId();
  }

}
