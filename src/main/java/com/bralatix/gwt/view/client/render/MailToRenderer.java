/*
 * Renders a side box holding a mailto link built from the view's "email", "subject", "display" and
 * "note" properties, and hides the box when no email is given. The constructor sets an empty
 * default title and the DOM id "sect-proj-email". createControl supplies a new MailTo for the box,
 * and renderControl fills it on each render.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.controls.MailTo;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class MailToRenderer extends SideBoxWidgetRenderer<MailTo> {
  public static final String getLink(String email, String subject) {
    String ret = "mailto:"+ViewState.encode(email);
    // The address and subject are both encoded with ViewState.encode. The "?Subject=" part is
    // added only for a non-empty subject, so an empty subject yields "mailto:" followed by the
    // encoded address alone.
    if (!subject.isEmpty())
      ret += "?Subject="+ViewState.encode(subject);
    return ret;
  }

  public MailToRenderer() {
    super("", "sect-proj-email");
  }

  @Override
  public MailTo createControl(ViewRequest request, ViewData view, Panel container) {
    return new MailTo();
  }

  @Override
  public void renderControl(SideBoxWidget<MailTo> box, MailTo mailto, ViewRequest request, ViewData view, Panel container) {
    String email = view.getProperty("email", "").trim();
    if (email.isEmpty()) {
      box.setVisible(false);
      return;
    }

    String displayHtml = view.getProperty("display");
    // A "display" property is inserted as HTML exactly as given; only the fallback built from the
    // email is escaped.
    if (displayHtml == null) displayHtml = SafeHtmlUtils.htmlEscape(email); // default

    String href = getLink(email, view.getProperty("subject", "").trim());
    mailto.a.setHref(href);
    mailto.a.getElement().setInnerHTML("<i></i>" + displayHtml);
    mailto.note.getElement().setInnerHTML(view.getProperty("note"));
    box.setVisible(true);
  }
}
