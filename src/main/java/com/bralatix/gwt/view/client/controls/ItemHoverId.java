/*
 * Shows an item's id in a hover as an anchor that copies the id to the clipboard on click and
 * carries it in drag data when dragged. ItemHoverId wraps a single CopyIdAnchor in two flow
 * panels. update() passes the id down, and the anchor's boolean result decides whether the whole
 * widget is visible, so a null id both hides it and turns dragging off.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.view.client.ViewEngine;

public final class ItemHoverId extends Composite {
  
  
  /**
   * Anchor whose element carries the copy text and confirmation attributes and whose drag and
   * click handlers read the current itemId field.
   */
  private static final class CopyIdAnchor extends FocusWidget {
    
    private final ClickHandler onClick = new ClickHandler() {
      public final void onClick(ClickEvent event) {
        // The anchor element itself is handed over, since it holds the data-copytext and data-conf
        // attributes set in updateImpl().
        ClipboardManager.copyToClipboard(getElement());
      }
    };

    // Invoked when item id drag starts; sets the id on data transfer
    private final DragStartHandler onDragStart = new DragStartHandler() {
      public final void onDragStart(DragStartEvent event) {
        // With no id the drag is cancelled, so a cleared anchor never puts empty data on the
        // transfer.
        if (itemId == null) {
          event.preventDefault();
          return;
        }
        // Only the id's name is passed; the remaining entry fields are left null.
        ViewEngine.transferEntryInfoData(
          event.getDataTransfer(), itemId.getName(), null, null, null
        );
      }
    };
   
    
    private final Element idDisplay;
    
    private TractionId itemId;

    private CopyIdAnchor() {
      super(DOM.createAnchor());
      addStyleName("copy-to-clipboard");
      Element elm = getElement();
      // Turning off text selection keeps a drag on the anchor from starting a text selection
      // instead.
      elm.getStyle().setProperty("userSelect", "none");
      elm.appendChild(DOM.createElement("I"));
      idDisplay = DOM.createSpan();
      idDisplay.addClassName("text");
      elm.appendChild(idDisplay);
      
      addClickHandler(onClick);
      addDragStartHandler(onDragStart);
    }
    
    /** @param itemId set to null to clear */
    public final boolean update(TractionId itemId) {
      // A null id clears the field and makes the element non-draggable; false tells the caller to
      // hide the widget.
      if (itemId == null) {
        this.itemId = null;
        getElement().setAttribute("draggable", "false");
        return false;
      }
      updateImpl(itemId);
      getElement().setAttribute("draggable", "true");
      return true;
    }
    
    private final void updateImpl(TractionId itemId) {
      // Activate the anchor
      setTitle(i18n.core.copytoclipboard_link_title_id());
      Element elm = getElement();
      this.itemId = itemId;
      String itemIdStr = this.itemId.getName();
      // data-copytext holds the id name and data-conf the escaped confirmation message naming that
      // id.
      elm.setAttribute("data-copytext", itemIdStr);
      elm.setAttribute("data-conf", SafeHtmlUtils.htmlEscape(i18nMsg.core.copy_clipboard_confirmation(i18nMsg.core.copy_target_item_id(String.valueOf(itemIdStr)))));
      // The visible text is "0" followed by the numeric id, escaped before it is set as HTML.
      idDisplay.setInnerHTML(SafeHtmlUtils.htmlEscape("0" + itemId.getId()));
    }
    
  }

  
  private final CopyIdAnchor copyId;
  
  public ItemHoverId() {
    
    FlowPanel container = new FlowPanel();
    FlowPanel inner = new FlowPanel();
    copyId = new CopyIdAnchor();
    inner.add(copyId);
    container.add(inner);
    
    initWidget(container);
    addStyleName("ihover itemid");
  }
  
  
  /**
   * Visibility follows whether the anchor accepted a non-null id.
   */
  public final void update(TractionId itemId) {
    if (copyId.update(itemId)) {
      setVisible(true);
    } else {
      setVisible(false);
    }
  }

}
