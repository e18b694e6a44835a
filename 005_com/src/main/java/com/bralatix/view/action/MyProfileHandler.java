/*
 * Runs the profile action by redirecting to the current user's details URL, the same URL
 * MyProfileDisplay opens.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class MyProfileHandler extends ViewActionHandler
{

  @Override
  public void execute() throws IOException
  {
    TractionResponse res = context.getResponse();
    res.sendRedirect(context.getUrl().getUrlGenerator().userDetails(context.getUser()));
  }

}
