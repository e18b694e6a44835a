/*
 * Lays out a favourite-projects panel: an empty selector area, select-all and remove links, a
 * hidden toggle link for the current project, a search row with a project suggest box, and a
 * hidden error panel. Only the two list links get handlers, each forwarding to an abstract method.
 * The toggle link gets no text, no handler and no visibility here, so subclasses must wire it and
 * show it. initWidget runs last, after the container holds every part.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractFavoriteProjects extends Composite
{
    public FlowPanel selectdiv, controls;
    public Anchor selectAll, remove;

    public Anchor toggleCurrentProject;
    public FlowPanel toggleCurrentProjectContainer;
    public ProjectSearch search;
    public FlowPanel error;

    public AbstractFavoriteProjects()
    {
        FlowPanel container = new FlowPanel();

        selectdiv = new FlowPanel();
        container.add (selectdiv);

        controls = new FlowPanel();controls.addStyleName ("c");
        selectAll = new Anchor ("" + i18n.core.Collector_Select_All(), true);
        selectAll.addStyleName ("s");
        selectAll.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { selectAllClick (event); }});
        controls.add (selectAll);
        remove = new Anchor ("" + i18n.core.Collector_Remove_Selected(), true);
        remove.addStyleName ("r");
        remove.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { removeClick (event); }});
        controls.add (remove);
        container.add (controls);

        toggleCurrentProjectContainer = new FlowPanel();
        toggleCurrentProjectContainer.addStyleName ("toggleCurrentProject");
        toggleCurrentProjectContainer.setVisible (false);
        // Created blank and inside a hidden container; nothing in this class gives it a click
        // handler.
        toggleCurrentProject = new Anchor ("", true);
        toggleCurrentProject.addStyleName("button");
        toggleCurrentProject.setText ("");
        toggleCurrentProjectContainer.add (toggleCurrentProject);
        container.add (toggleCurrentProjectContainer);

        FlowPanel searchRow = new FlowPanel();
        searchRow.addStyleName ("h");
        FlowPanel placeholder = new FlowPanel();
        // Set as inner HTML, so markup in the message renders instead of being escaped.
        placeholder.getElement().setInnerHTML("" + i18n.core.gwtctrl_faveprojs_dialog_find_placeholder_text());
        searchRow.add (placeholder);
        // The placeholder panel and the search box share one row, with the placeholder first.
        search = SimpleSuggestBoxFactory.createForProject();
        searchRow.add (search);
        container.add (searchRow);

        error = new FlowPanel();
        error.addStyleName ("error");
        // Starts hidden; being added last, it appears below the search row.
        error.setVisible (false);
        container.add (error);

        initWidget (container);
    }

    protected abstract void selectAllClick (ClickEvent event);
    protected abstract void removeClick (ClickEvent event);
}
