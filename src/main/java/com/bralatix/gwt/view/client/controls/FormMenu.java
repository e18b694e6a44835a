/*
 * Action menu that opens a form dialog. On render it keeps the view's properties and the
 * properties of its "defaults" child, or an empty map when that child is absent. A click passes
 * both maps to FormDialog.createFormDialog, so renderCustom must have run before a click.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.HashMap;

public final class FormMenu extends AbstractActionMenu {
    private HashMap<String, String> properties;
    private HashMap<String, String> defaultValues;

    @Override
    protected final void renderCustom(ViewRequest request, ViewData view, Panel container) {
        this.properties = view.getProperties();
        ViewData defaultsChild = view.getChildByName("defaults");
        if(defaultsChild == null) {
            this.defaultValues = new HashMap<String, String>();
        }
        else {
            this.defaultValues = defaultsChild.getProperties();
        }
        // For example, "form"="survey" adds "formmenu-survey"; a missing key gives
        // "formmenu-null".
        addStyleName("formmenu-" + properties.get("form"));
    }

    public void onClick(ClickEvent event) {
        FormDialog.createFormDialog(properties, defaultValues).render();
    }
}
