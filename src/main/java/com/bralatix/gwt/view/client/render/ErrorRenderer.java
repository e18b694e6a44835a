/*
 * Shows an error carried by the view. A friendly error becomes a plain alert of the text-only
 * message. Any other error opens a feedback dialog with subject, message and stack, and no widget
 * is returned.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public final class ErrorRenderer extends ViewRenderer<Widget> {

  public ErrorRenderer() {
  }

  @Override
  public Widget render(ViewRequest request,
                       ViewData view,
                       Panel container)
  {
    String message =
      view.getProperty("messageTextOnly", null);

    if(ParseProperty.asBoolean(view, "friendly", false))
      GwtUtil.showAlertMessage(message);
    else {
      String stack =
        view.getProperty("stack", null);

      // The subject falls back to the message when absent, so the dialog heading repeats the
      // message in that case.
      String subject =
        view.getProperty("subject", message);

      SubmitFeedbackDialog.display(subject, message, stack);
    }

    return null;
  }

}
