/*
 * Runs the account action by redirecting to the current user's preferences URL, the same URL
 * MyAccountDisplay opens.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class MyAccountHandler extends ViewActionHandler
{

  @Override
  public void execute() throws IOException
  {
    TractionResponse res = context.getResponse();
    res.sendRedirect(context.getUrl().getUrlGenerator().userPreferences(context.getUser()));
  }

}
