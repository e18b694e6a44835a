/*
 * Builds a persistent generic menu. create sets the heading, opener and menu classes and autohide
 * from the view. render walks the item children, adding separators or items whose kind depends on
 * which property is present.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.GenericMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class GenericMenuRenderer extends PersistentRenderer<GenericMenu> {

  public GenericMenuRenderer() {
  }

  /**
   * A separator takes only display text and a class, with no action attached.
   */
  private static final void addSeparator(GenericMenu menu,
                                         ViewData separatorData)
  {
    String displayText = separatorData.getProperty("display");
    String className = separatorData.getProperty("class");

    menu.addSeparatorItemFromText(displayText, className);
  }

  private static final void addItem(GenericMenu menu,
                                    ViewData itemData)
  {
    String displayText = itemData.getProperty("display");
    String className = itemData.getProperty("class");

    // Properties are tested in a fixed order: javascript, then rg, then url. An item with several
    // of them gets only the first, so one with both rg and url becomes a region item.
    String javascript = itemData.getProperty("javascript");
    if(javascript != null) {
      // Case 1: javascript
      menu.addJavascriptItem(displayText, className, javascript);
      return;
    }

    String rg = itemData.getProperty("rg");
    if(rg != null) {
      // Case 2: link to region
      menu.addActionRegionItem(displayText, className, rg);
      return;
    }

    String url = itemData.getProperty("url");
    if(url != null) {
      // Case 3: link to URL
      menu.addLinkItem(displayText,
                       className,
                       url,
                       itemData.getProperty("target"));
      return;
    }

    // Case default: do nothing (but create a menu item to contain content).

    menu.addNoOpItem(displayText, className);
  }

  public final GenericMenu create(ViewRequest request,
                                  ViewData view,
                                  Panel container)
  {
    // heading defaults to empty and autohide to true; the two class properties are passed as
    // getProperty returns them when absent.
    return new GenericMenu(view.getProperty("heading", ""),
                           view.getProperty("openerClass"),
                           view.getProperty("menuClass"),
                           view.getPropertyBoolean("autohide", true));
  }

  public final void render(GenericMenu menu,
                           ViewRequest request,
                           ViewData view,
                           Panel container)
  {
    // Only children named item are read; their type property then decides how each is added.
    for(ViewData child : view.getChildrenByName("item")) {
      // type defaults to item and is lowercased, so Separator or SEPARATOR both match; any other
      // type is skipped without notice.
      switch(child.getProperty("type", "item").toLowerCase()) {
        case "separator":
          addSeparator(menu, child);
          break;
        case "item":
          addItem(menu, child);
          break;
      }
    }
  }

}
