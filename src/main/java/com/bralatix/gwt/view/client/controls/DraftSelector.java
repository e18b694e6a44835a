/*
 * Switches the view between published and draft content: each click handler navigates to the
 * current state with draft mode set on or off, and setDraftMode gives exactly one of the draft and
 * publish widgets the "selected" style.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;

public class DraftSelector
  extends AbstractDraftSelector
{

  public void setDraftMode(boolean isDraftMode)
  {
    Widget add = isDraftMode ? draft : publish;
    Widget rem = isDraftMode ? publish : draft;
    add.addStyleName("selected");
    rem.removeStyleName("selected");
  }

  @Override
  public void publishClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toDraftMode(false));
  }

  @Override
  public void draftClick(ClickEvent event)
  {
    ViewEngine.navigate(ViewEngine.state.toDraftMode(true));
  }

}
