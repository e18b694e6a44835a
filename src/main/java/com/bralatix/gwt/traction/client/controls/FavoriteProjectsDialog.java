/*
 * Shows the inherited favorite-projects editor inside a bubble dialog and saves its list through
 * the SDK service. loadFavoritesThenShow fetches the saved favorites, fills the inherited
 * selector, records the current project and only then shows the dialog. saveFavorites sends the
 * selector's list back and, on success, hides the dialog and runs the stored onSave command. A
 * toggle button adds or removes the current project, and its label is refreshed after each such
 * change. Escape and Cancel close without saving, while Enter and Save save.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.BubbleDialogBox;

import java.util.ArrayList;

public class FavoriteProjectsDialog extends FavoriteProjects
{
    private BubbleDialogBox dialog = new BubbleDialogBox(false, false, BubbleDialogBox.BubbleStyle.TopLeft);

    private FavoriteProjectsDialogBody body = new FavoriteProjectsDialogBody();
    
    /**
     * Set by loadFavoritesThenShow and run by saveFavorites after a successful save, so the dialog
     * must be opened through that method before saving.
     */
    private Command onSave = null;
    
    private Project currentProject = null;

    public FavoriteProjectsDialog()
    {
        dialog.addStyleName("favprojects-dialog");
        dialog.addStyleName("gwt-Proteus");
        dialog.addStyleName("fm");
        // The editor itself goes inside the body's content panel, and the body becomes the
        // dialog's widget.
        body.div.add(this);
        dialog.setWidget(body);
        dialog.setText(i18n.core.gwtctrl_faveprojs_dialog_heading());
        body.cancel.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                dialog.hide();
            }
        });
        body.save.addClickHandler(new ClickHandler()
        {
            
            @Override
            public void onClick(ClickEvent event)
            {
                saveFavorites();
            }
        });
        search.addKeyActionHandler(new KeyActionHandler()
        {
            @Override
            public void onKeyAction(KeyActionEvent event)
            {
                if(event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE)
                {
                    dialog.hide();
                }
                else if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
                {
                    saveFavorites();
                }
            }
        });
        toggleCurrentProject.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                if(currentProject != null)
                {
                    // A negative index means the current project is not yet a favorite, so the
                    // click adds it; otherwise the click removes it.
                    int currentProjectIndex = (select.selector.indexOf(currentProject));
                    if(currentProjectIndex < 0)
                    {                    
                        addProject(currentProject);
                    }
                    else
                    {
                        // Removing directly on the selector skips the addProject override, so the
                        // label is refreshed explicitly here.
                        select.selector.remove(currentProjectIndex);
                        updateToggleCurrentProjectButton();
                    }
                }
            }
        });
    }
    
    /**
     * Overridden so each addition through this method also refreshes the toggle label, turning it
     * from add to remove once the current project is in the list.
     */
    @Override
    public void addProject(Project project)
    {
        super.addProject(project);
        updateToggleCurrentProjectButton();
    }
    
    private void setCurrentProject(Project currentProject)
    {
        this.currentProject = currentProject;
        updateToggleCurrentProjectButton();
    }
    
    /**
     * Uses the add label when the current project is absent from the selector and the remove label
     * when it is present. With no current project the label is left alone and its container is
     * hidden.
     */
    private void updateToggleCurrentProjectButton()
    {
        if(currentProject != null)
        {
            if(select.selector.indexOf(currentProject) < 0)
            {
                toggleCurrentProject.setHTML(i18n.core.gwtctrl_faveprojs_dialog_add_current_button_value());
            }
            else
            {
                toggleCurrentProject.setHTML(i18n.core.gwtctrl_faveprojs_dialog_remove_current_button_value());
            }
        }
        toggleCurrentProjectContainer.setVisible(currentProject != null);        
    }
    
    /**
     * Nothing is shown until the favorites arrive. On success the list is loaded, the toggle is
     * set up and the dialog is anchored at near before onLoadingComplete runs. On failure
     * onLoadingComplete still runs, before the inherited failure handling, but the dialog stays
     * hidden.
     */
    public final void loadFavoritesThenShow(final UIObject near, final Project currentProject, final Command onLoadingComplete, final Command onSave)
    {
        this.onSave = onSave;
        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        sdk.getFavoriteProjects(new AsyncSuccessCallback<ArrayList<Project>>()
        {
            @Override
            public void onSuccess(ArrayList<Project> projects)
            {
                select.selector.add(projects, false);                                
                setCurrentProject(currentProject);
                dialog.showAt(near.getElement());
                onLoadingComplete.execute();                
            }
            @Override
            public void onFailure(Throwable t)
            {
                onLoadingComplete.execute();
                super.onFailure(t);
            }
        });
    }
    
    public void saveFavorites()
    {
        SdkServiceAsync sdk = ServiceFactory.getSdkService();
        sdk.setFavoriteProjects(select.selector.getList(), new AsyncSuccessCallback<ArrayList<Project>>()
        {
            @Override
            public void onSuccess(ArrayList<Project> projects)
            {
                dialog.hide();
                onSave.execute();
            }
        });
    }
    
    public final void showAt(UIObject near)
    {
        dialog.showAt(near.getElement());
    }
    public final void hide()
    {
        dialog.hide();
    }
}
