package com.bralatix.view.action;

import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

class MyAccountHandler extends ViewActionHandler
{

  @Override
  public void execute() throws IOException
  {
    HttpResponse res = context.getHttpResponse();
    // Sends the same preferences URL that the display's window link uses.
    res.sendRedirect(context.getUrl().getUrlGenerator().userPreferences(context.getUser()));
  }

}
