/*
 * Turns each entry of the "settings" option list into a widget chosen by its "type" and adds it to
 * the page element whose id equals the entry's "name". It also puts two functions on the browser
 * window so page script can hand over a newly created project or user as a JSON object. Each
 * hand-over adds a row to a table of new items, created on first use. It then resets the matching
 * browse table if enhance built one. The static table fields carry that link from enhance to the
 * window callbacks.
 */
package tsi.sdk.gwt.settings.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.controls.ChildrenEditor;
import com.bralatix.gwt.traction.client.controls.FavoriteProjects;
import com.bralatix.gwt.traction.client.progressive.Enhancement;

import java.util.ArrayList;

import tsi.sdk.gwt.settings.client.controls.NewProjectBrowseTable;
import tsi.sdk.gwt.settings.client.controls.NewUserBrowseTable;
import tsi.sdk.gwt.settings.client.controls.NotificationProfiles;
import tsi.sdk.gwt.settings.client.controls.PeopleBrowseTable;
import tsi.sdk.gwt.settings.client.controls.ProjectBrowseTable;

public class GwtSettings implements Enhancement
{
    @Override
    public void enhance(ViewState state, EventBus events)
    {
        // Runs before the settings loop, so both window callbacks are in place before any control
        // is built.
        setupJavascript();

        ArrayList<Options> settings = Options.get().getOptionsList("settings");
        for (Options setting : settings)
        {
            String name = setting.getString("name", null);
            // Entries without a name are skipped because the name is also the id of the element
            // the control is attached to.
            if (name != null)
            {
                String type = setting.getString("type", null);

                // Stays null for a type not matched below, and then nothing is attached for that
                // entry.
                Widget control = null;
                if (type.equals("notificationprofiles"))
                {
                    control = new NotificationProfiles(name, setting.getString("label"), setting.getOptions("data"));
                }
                else if (type.equals("roots"))
                {
                    ChildrenEditor children = new ChildrenEditor();
                    children.makeHidden(name, false);
                    children.addData(setting.getString("data"), false);
                    children.setProj(setting.getString("proj"));
                    control = children;
                }
                else if (type.equals("favorite_projects"))
                {
                    FavoriteProjects favs = new FavoriteProjects();
                    favs.makeHidden(name, false);
                    favs.setData(setting.getString("data"));
                    control = favs;
                }
                else if (type.equals("people_browse"))
                {
                    // Kept in a static field so a later addNewUser call can make this table
                    // refetch.
                    peopleTable = new PeopleBrowseTable(setting);
                    control = peopleTable;
                }
                else if (type.equals("projects_browse"))
                {
                    // Kept in a static field so a later addNewProject call can make this table
                    // refetch.
                    projectTable = new ProjectBrowseTable(setting);
                    control = projectTable;
                }

                if (control != null)
                {
                    // RootPanel.get wraps the existing page element with this id, so the control
                    // renders in place inside it.
                    RootPanel panel = RootPanel.get(name);
                    panel.add(control);
                }
            }
        }
    }

    /**
     * Assigns references to the static addNewProject and addNewUser methods to window properties,
     * so plain page JavaScript can call them with a JSON object.
     */
    private native void setupJavascript()
    /*-{
        $wnd.GwtSetttings_addNewProject = @tsi.sdk.gwt.settings.client.GwtSettings::addNewProject(Lcom/google/gwt/core/client/JavaScriptObject;);
        $wnd.GwtSetttings_addNewUser = @tsi.sdk.gwt.settings.client.GwtSettings::addNewUser(Lcom/google/gwt/core/client/JavaScriptObject;);
    }-*/;

    private static PeopleBrowseTable peopleTable = null;
    private static ProjectBrowseTable projectTable = null;
    private static NewUserBrowseTable newUserTable = null;
    private static NewProjectBrowseTable newProjectTable = null;

    /**
     * Builds the table only on the first call, attaches it to the container with this id and makes
     * that container visible. Later calls return the same instance and ignore containerId.
     */
    public static NewUserBrowseTable getNewUserTable(String containerId)
    {
        if (newUserTable == null)
        {
            newUserTable = new NewUserBrowseTable();
            RootPanel panel = RootPanel.get(containerId);
            panel.add(newUserTable);
            panel.setVisible(true);
        }
        return newUserTable;
    }

    public static NewProjectBrowseTable getNewProjectTable(String containerId)
    {
        if (newProjectTable == null)
        {
            newProjectTable = new NewProjectBrowseTable();
            RootPanel panel = RootPanel.get(containerId);
            panel.add(newProjectTable);
            panel.setVisible(true);
        }
        return newProjectTable;
    }

    /**
     * Wraps the JSON in Options and appends it to the "newprojectlist" table. It then resets the
     * projects browse table, if one was built, so it reloads from the server.
     */
    public static void addNewProject(JavaScriptObject json)
    {
        NewProjectBrowseTable table = getNewProjectTable("newprojectlist");
        table.addRow(new Options(json));

        if (projectTable != null)
        {
            projectTable.reset();
        }
    }

    /**
     * Same flow as addNewProject, using the "newuserlist" table and the people browse table.
     */
    public static void addNewUser(JavaScriptObject json)
    {
        NewUserBrowseTable table = getNewUserTable("newuserlist");
        table.addRow(new Options(json));

        if (peopleTable != null)
        {
            peopleTable.reset();
        }
    }
}
