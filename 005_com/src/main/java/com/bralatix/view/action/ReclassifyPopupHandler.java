package com.bralatix.view.action;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/** ViewActionHandler to process this Popup action. There is no
    server-side processing here, just a forward to the dynamic page. */
class ReclassifyPopupHandler
  extends ViewActionHandler
{
public ReclassifyPopupHandler()
  { }

/** Forward to reclassifydialog. */
public void execute()
  throws IOException
{ TractionUrl add = forwardActionToTractionView("reclassifydialog");
  TractionResponse res = context.getResponse();
  res.sendRedirect(add.toString()); }

}
