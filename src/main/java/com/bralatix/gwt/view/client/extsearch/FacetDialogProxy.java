/*
 * Holds one default facet dialog and one generic dialog, and routes each toggle to one of them by
 * dialog name. Only the name "default" selects the built-in dialog. The choice is remembered, so
 * later adjustArrow and hide calls reach the same dialog. For the generic dialog, toggle computes
 * the event arguments before opening it, so the show and hide events fired by its open and close
 * handlers carry the arguments of the latest toggle.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.view.client.rpc.ViewData;

/**
 * Class to switch between the default facet dialog and the generic dialog.
 * 
 */
public class FacetDialogProxy {

    private FacetDialog facetDialog = new FacetDialog();
    private SearchGenericDialog genericDialog = new SearchGenericDialog();
    private boolean isGeneric;
    /**
     * Set on each generic toggle and read by the open and close handlers registered in the
     * constructor.
     */
    private JavaScriptObject proteusEventArgs;

    public FacetDialogProxy() {
        // Only the generic dialog fires these events; the default dialog has no open or close
        // handlers here.
        genericDialog.dialog.addOpenHandler(new OpenHandler() {
            @Override
            public void onOpen(OpenEvent event) {
                Proteus.fireEvent(Proteus.StandardEventType.FACET_DIALOG_SHOW, proteusEventArgs);
            }
        });
        genericDialog.dialog.addCloseHandler(new CloseHandler() {
            @Override
            public void onClose(CloseEvent event) {
                Proteus.fireEvent(Proteus.StandardEventType.FACET_DIALOG_HIDE, proteusEventArgs);
            }
        });
    }
    
    public void toggle(String dialogName, ViewData view, Facet facet,
            Element relativeToTarget, Element toggleSource) {
        // Any name other than "default" selects the generic dialog, whose view is looked up in the
        // view's content under that name.
        isGeneric = !"default".equals(dialogName);
        if (isGeneric) {
            ViewData dialogView = (ViewData) view.getSingleContent(dialogName);
            proteusEventArgs = FacetFilters.convertViewToJavascript(dialogName, genericDialog.getElement(), facet, dialogView);
            genericDialog.toggle(dialogName,dialogView, facet, toggleSource, toggleSource);
        }
        else {
            facetDialog.toggle(facet, relativeToTarget, toggleSource);
        }
    }

    public void adjustArrow() {
        if (isGeneric) {
            genericDialog.adjustArrow();
        }
        else {
            facetDialog.adjustArrow();
        }
    }

    public void hide() {
        if (isGeneric) {
            genericDialog.hide();
        }
        else {
            facetDialog.hide();
        }
    }

    /**
     * Registered on both dialogs, so the handler runs whichever dialog closes.
     */
    public void addCloseHandler(CloseHandler closeHandler) {
        facetDialog.dialog.addCloseHandler(closeHandler);
        genericDialog.dialog.addCloseHandler(closeHandler);
    }
}
