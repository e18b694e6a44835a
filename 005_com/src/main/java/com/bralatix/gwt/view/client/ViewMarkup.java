package com.bralatix.gwt.view.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * Finds or creates comment containers in the DOM using id suffixes: "ci" for the comment inner
 * div, "c" for the comment, "cs" for the comments list and "i" for the item.
 */
public final class ViewMarkup {

  /**
   * Create a commentInner div if it doesn't exist
   */
  public static final Element getCommentInner(String domid, String targetdomid,
      boolean create, String className) {

    // For domid "x", this looks up the element with id "xci".
    Element ci = DOM.getElementById(domid + "ci");

    // With create false, this only looks up the element and may return null.
    if (ci == null && create) {

      // create a div if we need to
      Element cs = getCommentsDiv(targetdomid, create);
      // When the comments div can't be found or created, nothing is built and null is returned.
      if (cs != null) {
        Element c = DOM.createDiv();
        c.setId(domid + "c");
        c.setClassName("comment clear cvol-e " + className);

        // set attributes
        c.setAttribute("rg", "c#" + domid);

        ci = DOM.createDiv();
        ci.setId(domid + "ci");
        ci.setClassName("comment-inner clear");

        c.appendChild(ci);

        // Appended as the last child, so a new comment goes after existing ones.
        cs.appendChild(c);

      }
    }

    return ci;
  }

  /**
   * Finds the comments div for the target, creating it after the item div
   * if requested.
   */
  public static final Element getCommentsDiv(String targetDomId, boolean create) {
    // Tries the raw id first.
    Element cs = DOM.getElementById(targetDomId + "cs");
    GwtUtil.consoleInfo("getCommentsDiv: " + targetDomId + "cs => " + cs);
    if (cs == null) {
      // Falls back to the encoded, lowercased id. The reassigned id is then used for any div
      // created below.
      targetDomId = ViewState.encode(targetDomId).toLowerCase();

      cs = DOM.getElementById(targetDomId + "cs");
      GwtUtil.consoleInfo("getCommentsDiv: " + targetDomId + "cs => " + cs);
    }

    if (cs == null && create) {
      // create a new div

      if (targetDomId.indexOf('.') >= 0) {
        Element itemDiv = getItemDiv(targetDomId);
        if (itemDiv == null) {
          ErrorHandler.handleError(new IllegalStateException(
              "Can't find container for comments on this item ("
                  + targetDomId + "cs)."), ErrorHandler.Level.MESSAGE);
        } else {
          cs = DOM.createDiv();
          cs.setId(targetDomId + "cs");
          cs.setClassName("comments cvol-e");

          cs.setAttribute("rg", "c#" + targetDomId + "&r=1");
          // Starts hidden.
          cs.getStyle().setProperty("display", "none");

          // insert right after the item div
          DOM.getParent(itemDiv).insertBefore(cs, itemDiv.getNextSibling());
        }
      } else {
        ErrorHandler.handleError(new IllegalStateException(
            "Can't find container for comments on this entry ("
                + targetDomId + "cs)."), ErrorHandler.Level.MESSAGE);
      }
    }

    return cs;
  }

  /**
   * Wrap a getElementById around the item div just to make sure that it isn't moved or changed at all.
   * 
   * @param domid
   * @return
   */
  public static final Element getItemDiv(String domid) {
    return DOM.getElementById(domid + "i");
  }

}
