/*
 * Renders a side box of checkboxes for content types and turns the checked set into the "tf"
 * parameter of a new navigation state. render rebuilds the box from the "primary" and optional
 * "secondary" content of a view, and hides the secondary types behind a toggle. Every checkbox
 * created is also kept in typeCheckBoxes, which the Apply link reads in display order.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

/**
 * #sect-typefilter widget.
 *
 * The selected types are passed as a comma-separated "tf" query parameter of the current state.
 */
public class TypeFilterBox extends SideBox {

    /**
     * Kept across renders, so the secondary types stay open or closed after the box is rebuilt.
     */
    private boolean showMore;

    /**
     * Reset at the start of render so Apply reads only the checkboxes currently shown.
     */
    private final ArrayList<CheckBox> typeCheckBoxes = new ArrayList<CheckBox>();

    public TypeFilterBox() {
        DOM.setElementProperty(getElement(), "id", "sect-typefilter");
        content.setStyleName("content clear");
    }

    public void render(ViewData view)
    {
        typeCheckBoxes.clear();
        title.getElement().setInnerHTML(view.getProperty("title", i18n.core.sidebox_typefilter_title()));
        content.clear();
        FlowPanel filterPanel = new FlowPanel();
        ArrayList<ViewContent> primaryTypes = view.getContent("primary");
        // Without primary types the box shows a message and no Apply link, so no filter can be
        // applied from it.
        if (primaryTypes == null) {
            GWT.log("Required view content 'primary' missing for TypeFilterBox!");
            filterPanel.add(new HTML(i18n.core.gwtctrl_typefilter_no_filters_message()));
            content.add(filterPanel);
            return;
        }
        for (ViewContent viewContent : primaryTypes) {
            filterPanel.add(filterCheckBox((ViewData) viewContent));
        }
        ArrayList<ViewContent> secondaryTypes = view.getContent("secondary");
        // The more toggle appears only when there is at least one secondary type.
        if (secondaryTypes != null && !secondaryTypes.isEmpty()) {
            Anchor moreButton = new Anchor(i18n.core.more(), true);
            final FlowPanel moreSubPanel = new FlowPanel();
            moreButton.addClickHandler(new ClickHandler() {
                @Override public void onClick(ClickEvent event) {
                    showMore = !showMore;
                    moreSubPanel.setVisible(showMore);
                }
            });
            moreButton.addStyleName("more");
            filterPanel.add(moreButton);
            moreSubPanel.setVisible(showMore);
            moreSubPanel.addStyleName("m");
            for (ViewContent viewContent : secondaryTypes) {
                moreSubPanel.add(filterCheckBox((ViewData) viewContent));
            }
            filterPanel.add(moreSubPanel);
        }
        Anchor applyButton = new Anchor(i18n.core.Apply(), true);
        applyButton.addStyleName("button");
        applyButton.addClickHandler(new ClickHandler() {
            @Override public void onClick(ClickEvent event) {
                navigateWithNewFilter();
            }
        });
        FlowPanel applyButtonPanel = new FlowPanel();
        applyButtonPanel.addStyleName("apply-button-container");
        applyButtonPanel.add(applyButton);
        filterPanel.add(applyButtonPanel);
        content.add(filterPanel);
    }

    /**
     * The label comes from "display", the submitted value from "value", and the initial check
     * state from "active", which defaults to unchecked.
     */
    private final CheckBox filterCheckBox(ViewData type) {
        CheckBox ck = new CheckBox(type.getProperty("display"));
        ck.setFormValue(type.getProperty("value"));
        ck.setStyleName("c");
        ck.setValue(type.getPropertyBoolean("active", false));
        typeCheckBoxes.add(ck);
        return ck;
    }

    /**
     * Works on a copy so the current state keeps its old filter. When nothing is checked, "tf" is
     * set to an empty string rather than removed.
     */
    private final void navigateWithNewFilter() {
        ViewState newState = ViewEngine.state.copy();
        newState.setParameter("tf", getTypeFilterParameterValue());
        ViewEngine.navigate(newState);
    }

    /**
     * Values are joined with commas in checkbox order, primary types before secondary ones. For
     * example, checking types with values "a" and "c" gives "a,c"; with none checked the result is
     * "".
     */
    private final String getTypeFilterParameterValue() {
        StringBuilder newFilterParam = new StringBuilder();
        boolean none = true;
        for (CheckBox ck : typeCheckBoxes) {
            if (ck.getValue()) {
                if (none) { none = false; }
                else { newFilterParam.append(','); }
                newFilterParam.append(ck.getFormValue());
            }
        }
        if (none) { return ""; }
        return newFilterParam.toString();
    }
}
