package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/** ViewActionHandler implementation to support the action to manage server settings */
class ServerSetupHandler
  extends ViewActionHandler
{
public ServerSetupHandler()
  { }

/** Execute the action by redirect to the ServerSetup page in the
    current view */
public void execute()
  throws IOException
{ TractionResponse res = context.getResponse();
  // The redirect ignores the target entry; every run lands on the same server setup page.
  res.sendRedirect(context.getUrl().getUrlGenerator().serverSetup()); }
}
