/*
 * Finds or creates the DOM containers for comments. Element ids are built from a base id plus a
 * suffix: "ci" for a comment's inner div, "c" for its wrapper, "cs" for a comments container and
 * "i" for an item div. getCommentInner relies on getCommentsDiv for the container, and
 * getCommentsDiv relies on getItemDiv to place a new container.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/**
 * View-specific markup utilities.
 */
public final class ViewMarkup {

    public static final Element getCommentInner(String domid,
                                                String targetdomid,
                                                boolean create,
                                                String className)
    {
        // An existing inner div is returned as it is, even when create is true.
        Element ci = DOM.getElementById(domid + "ci");
        if (ci == null && create) {

            // The container is keyed by the target's id, not by the comment's own domid.
            Element cs = getCommentsDiv(targetdomid, create);

            if (cs != null) {

                Element c = DOM.createDiv();
                c.setId(domid + "c");
                // className like "un gbx"
                c.setClassName("comment clear cvol-e "+ className);
                // For domid "x", the wrapper gets id "xc", the inner div "xci" and rg "c#x".
                c.setAttribute("rg", "c#" + domid);

                ci = DOM.createDiv();
                ci.setId(domid + "ci");
                ci.setClassName("comment-inner clear");

                // The inner div is attached to its wrapper before the wrapper enters the document,
                // so the pair is inserted in one step.
                c.appendChild(ci);
                cs.appendChild(c);

            }
        }

        // The result is null when nothing is found and create is false, or when no container could
        // be found or created.
        return ci;
    }

    public static final Element getCommentsDiv(String targetDomId, boolean create)
    {
        Element cs = DOM.getElementById(targetDomId + "cs");
        GwtUtil.consoleInfo("getCommentsDiv: " + targetDomId + "cs"  + " => " + cs);
        if (cs == null) {
            // targetDomId is replaced by the encoded, lower-cased form, so any container created
            // below, and any error message, use that form.
            targetDomId = ViewState.encode(targetDomId).toLowerCase();
            cs = DOM.getElementById(targetDomId + "cs");
            GwtUtil.consoleInfo("getCommentsDiv: " + targetDomId + "cs"  + " => " + cs);
        }
        if (cs == null && create) {
            // default to hidden

            // only item ids (containing a ".") get a comments container
            // created next to the item's div
            if(targetDomId.indexOf(".") > -1) {
	            // get the sibling item
	            Element itemDiv = getItemDiv(targetDomId);
	            if (itemDiv != null) {

	                cs = DOM.createDiv();
	                cs.setId(targetDomId + "cs");
	                cs.setClassName("comments cvol-e");
	                cs.setAttribute("rg", "c#" + targetDomId + "&r=1");
	                // A newly created container starts hidden.
	                cs.getStyle().setProperty("display", "none");

	                // If the item div is the last child, getNextSibling is null and the DOM
	                // appends cs at the end, so the container always directly follows the item
	                // div.
	                DOM.getParent(itemDiv).insertBefore(cs, itemDiv.getNextSibling());
	            }
	            else {
	                // A missing item div is reported at MESSAGE level, and the method then returns
	                // null.
	                ErrorHandler.handleError(
	                        new IllegalStateException("Can't find container for comments on this item ("
	                            +targetDomId + "cs)."), ErrorHandler.Level.MESSAGE);
	            }
            }
            else {
                ErrorHandler.handleError(
                        new IllegalStateException("Can't find container for comments on this entry ("
                            +targetDomId + "cs)."), ErrorHandler.Level.MESSAGE);
            }
        }
        return cs;
    }

    public static final Element getItemDiv(String domid) {
        return DOM.getElementById(domid + "i");
    }

}
