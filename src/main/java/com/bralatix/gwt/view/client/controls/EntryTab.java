/*
 * Builds one tab as an LI panel from a ViewData description and chooses its link from the view's
 * properties. A tab named "more" gets a localized anchor that, when clicked, hides the tab and
 * strips the "more" class from its sibling tabs. A tab with a state property becomes a history
 * Hyperlink to that token. Any other tab gets an anchor that re-navigates the current view state
 * with one extra parameter, without adding history. The click handler registration is kept so that
 * onUnload can remove it.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class EntryTab extends Composite
{
  private final Widget link;

  private final ElementPanel tab;

  private final HandlerRegistration clickHandlerRegistration;

  /**
   * Copies the shared view state before setting postName to postValue, so the live state is left
   * unchanged until navigation.
   */
  private static final class CustomNavigationLinkClickHandler implements
      ClickHandler
  {
    private final String postName;
    private final String postValue;

    private CustomNavigationLinkClickHandler(final String postName,
        final String postValue)
    {
      super();
      this.postName = postName;
      this.postValue = postValue;
    }

    public final void onClick(final ClickEvent event)
    {
      final ViewState state = ViewEngine.state.copy();
      state.setParameter(this.postName, this.postValue);
      ViewEngine.navigateWithoutHistory(state);
    }
  }

  private final class MoreClickHandler implements ClickHandler
  {
    public final void onClick(final ClickEvent event)
    {
      EntryTab.this.onMoreClick();
    }
  }

  public EntryTab(final ViewData view)
  {
    super();

    final boolean selected = view.getPropertyBoolean("selected", false);

    this.tab = new ElementPanel("LI");
    if (selected)
    {
      this.tab.addStyleName("selected");
    }
    final String className = view.getProperty("class", null);
    if (className != null)
    {
      this.tab.addStyleName(className);
    }

    // A tab named "more" ignores the view output and shows the localized More label.
    if ("more".equals(view.getProperty("name")))
    {
      final Anchor anchor = new Anchor(i18n.core.More(), false);
      this.clickHandlerRegistration = anchor
          .addClickHandler(new MoreClickHandler());
      this.link = anchor;
    }
    else
    {
      final String html = view.getOutput();
      final String state = view.getProperty("state", null);

      if (state == null)
      {
        final Anchor anchor = new Anchor(html, true);
        this.clickHandlerRegistration = anchor
            .addClickHandler(new CustomNavigationLinkClickHandler(view
                .getProperty("postname"), view.getProperty("postvalue")));
        this.link = anchor;
      }
      else
      {
        // A Hyperlink needs no click handler here, hence the null registration that onUnload
        // checks for.
        this.clickHandlerRegistration = null;
        // A leading '#' is stripped so the Hyperlink gets a bare history token: "#view=x" becomes
        // "view=x".
        this.link = new Hyperlink(html, true, state.startsWith("#") ? state
            .substring(1) : state);
      }

      if (view.getPropertyBoolean("more", false))
      {
        this.tab.addStyleName("more");
      }

    }

    this.tab.add(this.link);

    // initWidget must come last, after the link has been added to the LI panel.
    initWidget(this.tab);
  }

  public void setSelected(final boolean selected)
  {
    ElementPanel.toggleStyleName(this.tab.getElement(), "selected", selected);
  }

  @Override
  public final void onUnload()
  {
    super.onUnload();
    if (this.clickHandlerRegistration != null)
    {
      this.clickHandlerRegistration.removeHandler();
    }
  }

  /**
   * Hides this tab, then walks every element child of the parent, starting from the first, and
   * removes the "more" class from all but this tab. The parent always has at least one child
   * element, since this tab is one.
   */
  private final void onMoreClick()
  {
    this.tab.setVisible(false);
    final Element tabElement = this.tab.getElement();

    Element otherTabElement = tabElement.getParentElement()
        .getFirstChildElement();
    do
    {
      if (otherTabElement != tabElement)
      {
        otherTabElement.removeClassName("more");
      }
    }
    while ((otherTabElement = otherTabElement.getNextSiblingElement()) != null);
  }
}
