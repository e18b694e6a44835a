/*
 * Builds the file drop view: a cancel link, a message, a progress track holding a bar, and a
 * status line. Subclasses handle the cancel click and drive the public fields.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.i18n;

/**
 * An abstract file drop widget, designed to be extended for custom usage.
 * Contains everything about the view.  All logic must be provided in subclasses.
 */
public abstract class AbstractFileDrop extends Composite {

  public Anchor close;
  public HTML status;
  public FlowPanel progress;
  /**
   * progressdiv is the outer track; progress is the inner bar whose width subclasses set.
   */
  public FlowPanel progressdiv;

  public AbstractFileDrop() {
    final FlowPanel container = new FlowPanel();

    // The true flag makes the text render as HTML, so the icon and span markup appear as elements.
    close = new Anchor("<i></i><span>" + i18n.core.Cancel() + "</span>", true);
    close.addStyleName("filedrop-close");
    close.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        closeClick(event);
      }
    });
    container.add(close);

    HTML x;

    x = new HTML("");
    x.addStyleName("filedrop-message");
    x.getElement().setInnerHTML("" + i18n.core.gwtrpc_filedrop_message());
    container.add(x);

    progressdiv = new FlowPanel();
    progressdiv.addStyleName("filedrop-progress");
    progress = new FlowPanel();
    progressdiv.add(progress);
    container.add(progressdiv);

    FlowPanel x2 = new FlowPanel();

    x2.addStyleName("filedrop-status");
    status = new HTML("");
    x2.add(status);
    container.add(x2);
    // initWidget must come before addStyleName, because a Composite's style calls act on the
    // wrapped widget.
    initWidget(container);

    addStyleName("filedrop");
  }

  protected abstract void closeClick(ClickEvent event);
}
