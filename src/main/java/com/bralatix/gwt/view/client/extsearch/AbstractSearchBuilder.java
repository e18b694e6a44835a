/*
 * Builds the query builder panel: a heading, an empty list for filter entries, a match-type
 * heading with Any, All and None buttons, and a Cancel link. Every click is forwarded to an
 * abstract hook, so a subclass decides what each action does. The list and buttons are public
 * fields, so a subclass can fill the filter list after construction. The root element gets a fixed
 * id, so only one instance per page keeps that id unique.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

/**
 * {@link Composite} representing the Query Builder.
 * 
 */
public abstract class AbstractSearchBuilder extends Composite {
    /**
     * Empty after construction; entries are added by a subclass or another caller.
     */
    public UnorderedList filters;
    
    public Button any;
    public Button all;
    public Button none;
    public Anchor cancel;

    /**
     * Hooks invoked by the button and link handlers created in the constructor.
     */
    protected abstract void anyClick(ClickEvent event);
    protected abstract void allClick(ClickEvent event);
    protected abstract void noneClick(ClickEvent event);
    protected abstract void cancelClick(ClickEvent event);
    
    public AbstractSearchBuilder() {
        final FlowPanel container = new FlowPanel();

        // ElementPanel with tag "H3" gives a real heading element whose text is set directly.
        final ElementPanel titleHeader = new ElementPanel("H3");
        titleHeader.getElement().setInnerText(
                "" + i18n.core.gwtctrl_extsearch_search_builder_title());
        container.add(titleHeader);

        // add the UL list for the filter list
        filters = new UnorderedList();
        filters.addStyleName("filters list");
        container.add(filters);

        final ElementPanel matchLabel = new ElementPanel("H3");
        matchLabel.getElement().setInnerText(
                "" + i18n.core.extsearch_navigators_match_type_label());
        container.add(matchLabel);

        final FlowPanel matchPanel = new FlowPanel();
        matchPanel.addStyleName("match");
        // Each match button takes its handler in the constructor, unlike the Cancel anchor, which
        // gets one through addClickHandler.
        any = new Button("" + i18n.core.Any(), new ClickHandler() {
            public void onClick(ClickEvent event) {
                anyClick(event);
            }
        });
        matchPanel.add(any);

        all = new Button("" + i18n.core.All(), new ClickHandler() {
            public void onClick(ClickEvent event) {
                allClick(event);
            }
        });
        matchPanel.add(all);

        none = new Button("" + i18n.core.None(), new ClickHandler() {
            public void onClick(ClickEvent event) {
                noneClick(event);
            }
        });
        matchPanel.add(none);

        container.add(matchPanel);

        final FlowPanel buttonsPanel = new FlowPanel();
        buttonsPanel.addStyleName("but");

        cancel = new Anchor("" + i18n.core.Cancel(), true);
        cancel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                cancelClick(event);
            }
        });
        buttonsPanel.add(cancel);
        container.add(buttonsPanel);

        // The element id can only be set after initWidget, since getElement needs the wrapped
        // widget.
        initWidget(container);
        getElement().setId("search-builder");
    }
}
