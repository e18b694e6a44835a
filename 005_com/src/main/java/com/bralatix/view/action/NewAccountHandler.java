/*
 * Runs the new-account action by redirecting to the server setup page for "people".
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class NewAccountHandler extends ViewActionHandler
{

  @Override
  public void execute() throws IOException
  {
    TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
    TractionResponse res = context.getResponse();

    // The tab parameter is joined with "&", which relies on serverSetup returning a URL that
    // already has a query string.
    res.sendRedirect(gen.serverSetup("people") + "&people_tab=people-add");

  }

}
