package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/** ViewActionHandler implementation to allow this action to be executed server-side. */
class ShowCollectorHandler
  extends ViewActionHandler
{
public ShowCollectorHandler()
  { }

/** Execute the action by redirect to the collector form */
public void execute()
  throws IOException
{ TractionResponse res = context.getResponse();
  // The same URL the display opens, so running it server-side reaches the same form.
  res.sendRedirect(CollectAdd.COLLECTOR_URL); }

}
