/*
 * Editable list of favorite projects. Choosing a project in the inherited search box adds it to an
 * ordered select, the select-all and remove clicks act on that select, and setData replaces its
 * contents with projects loaded by id from the SDK service. Dirty tracking on the select is
 * switched on once that load finishes or fails.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;

public class FavoriteProjects extends AbstractFavoriteProjects
        implements SelectionHandler<Project>
{
    /**
     * Items are identified by the project id value.
     */
    public OrderedSelect<Project> select;

    public FavoriteProjects()
    {
        this.select = new OrderedSelect<Project>(Project.getIdAsValue());
        this.selectdiv.add(this.select);

        // This object handles the search box's selection events, which is how picked projects
        // reach addProject.
        search.addSelectionHandler(this);
        addStyleName("favorite-projects");
    }

    public void onSelection(SelectionEvent<Project> event)
    {
        Project value = event.getSelectedItem();
        addProject(value);
        // The search box is cleared so the next project can be typed.
        search.clear();
    }

    public void addProject(Project project)
    {
        // Any current selection is cleared before the project is added with the true flag.
        select.selector.selectNone();
        select.selector.add(project, true);
    }

    @Override
    public void selectAllClick(ClickEvent event) { this.select.selector.selectAll(); }
    @Override
    public void removeClick(ClickEvent event)    { this.select.selector.removeSelected(); }

    public void makeHidden(String hiddenInputName, boolean makeDirty)
    {
        select.makeHidden(hiddenInputName, makeDirty);
    }

    public void setData(String data)
    {
        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        // The id string is passed to the service as is; its format is not checked here.
        sdk.getProjectsFromIds(data, new AsyncCallback<ArrayList<Project>>()
        {
            @Override
            public void onSuccess(ArrayList<Project> metadata)
            {
                // The loaded list replaces the existing contents and is added with the false flag,
                // unlike addProject.
                select.selector.clear();
                select.selector.add(metadata, false);
                select.setEnableMakeDirty(true);
                error.setVisible(false);
            }

            @Override
            public void onFailure(Throwable t)
            {
                // Dirty tracking is switched on even when the load fails.
                select.setEnableMakeDirty(true);
                // setInnerText shows the failure message as plain text, not markup.
                error.getElement().setInnerText(t.getMessage());
                error.setVisible(true);
            }
        });
    }
}
