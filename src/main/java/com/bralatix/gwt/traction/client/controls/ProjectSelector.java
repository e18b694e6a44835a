/*
 * Shows the chosen project as a link and swaps it for a drop-down list when the link is hovered or
 * pressed, fetching the project list for the current permission code the first time. Picking an
 * item swaps back to the link and fires both a value change and a selection event carrying the
 * Project. While the list is visible the selection is read from it; otherwise the cached projectId
 * and link text are used. A "-1" item is the "choose" placeholder, read as no project. A loading
 * flag keeps concurrent fetches from starting, and the callback refetches if the permission
 * changed meanwhile.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.SingleSelect;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public class ProjectSelector extends Composite implements Focusable, HasValue<Project>, HasSelectionHandlers<Project> {
  
  /**
   * Permission code sent with each project fetch; changing it through setPermission clears the
   * list so the next open refetches.
   */
  private char permission;
  /**
   * Project id behind the link, used whenever the drop-down is hidden or empty.
   */
  private String projectId;
  private final Anchor project;
  private final SingleSelect select;
  /**
   * Options last given to setOptions, or one seeded by setValue; getValue looks Project objects up
   * here.
   */
  private ArrayList<Option> projectOptions;
  
  public interface Option {
    public Project getProject();
    public String getValue();
    public String getText();
  }
  
  public static final class ActualProjectOption implements Option {
    
    private final Project project;
    private final String text;
    
    public ActualProjectOption(Project project) {
      this(project, null);
    }
    
    public ActualProjectOption(Project project, String text) {
      this.project = project;
      this.text = text;
    }
    
    @Override
    public final Project getProject() {
      return project;
    }

    @Override
    public final String getValue() {
      return NativeTypeConversion.int2string(project.getId());
    }

    @Override
    public final String getText() {
      // Custom text wins when non-blank; otherwise the display name, falling back to the plain
      // name when that is null.
      if (text != null && !text.trim().isEmpty()) {
        return text;
      } else {
        String dispName = project.getDisplayName();
        if (dispName == null) {
          return project.getName();
        } else {
          return dispName;
        }
      }
    }
    
  }
  
  /**
   * Option with no Project, so getProjectFromId skips it and getValue falls back to building a
   * Project from its value.
   */
  public static final class DummyOption implements Option {
    
    private final String value;
    private final String text;
    
    public DummyOption(String value, String text) {
      this.value = value;
      this.text = text;
    }
    
    @Override
    public final Project getProject() {
      return null;
    }

    @Override
    public final String getValue() {
      return value;
    }

    @Override
    public final String getText() {
      return text;
    }
    
  }
  
  private final static SdkServiceAsync sdk() {
    return ServiceFactory.getSdkService();
  }

  public ProjectSelector() {
    this(Permission.AUTHOR.code);
  }
  
  public ProjectSelector(char permission) {
    ElementPanel span = new ElementPanel("SPAN");
    span.addStyleName("project-selector");
    this.project = new Anchor();
    this.select = new SingleSelect();
    this.select.setVisible(false);
    this.permission = permission;
    project.getElement().setAttribute("title", i18n.core.gwtctrl_project_selector_title_tip());
    // A choice collapses the list back to the link before firing, so getValue reads the cached id
    // the link just stored.
    this.select.addChangeHandler(new ChangeHandler() {
      public void onChange(ChangeEvent event) {
        showProjectLink();
        fireValueChangeEvent();
      }
    });
    // Hover opens the list without focus; a mouse press opens it and focuses it.
    this.project.addMouseOverHandler(new MouseOverHandler() {
      public void onMouseOver(MouseOverEvent event) {
        showProjectSelect(false);
      }
    });
    this.project.addMouseDownHandler(new MouseDownHandler() {
      public void onMouseDown(MouseDownEvent event) {
        showProjectSelect(true);
      }
    });
    span.add(this.project);
    span.add(this.select);
    initWidget(span);
  }
  
  /**
   * Clearing the list here makes the next open fetch again with the new code; the current project
   * is dropped.
   */
  public void setPermission(char permission) {
    this.permission  = permission;
    reset(false);
  }
  
  @Override
  public void setVisible(boolean visible) {
    // Collapses the list first so the widget always reappears showing the link.
    showProjectLink();
    super.setVisible(visible);
  }
  
  public String getProjectId() {
    // The list is the source only when visible and filled; an empty visible list, for example just
    // after reset, falls back to the cache.
    if(select.isVisible() && select.getItemCount() > 0) {
      if (isChooseProjectSelected()) {
        return null;
      } else {
        return select.getValue();
      }
    } else {
      return projectId;
    }
  }
  
  public String getProjectDisplayName() {
    if(select.isVisible() && select.getItemCount() > 0) {
      if (isChooseProjectSelected()) {
        return null;
      } else {
        return select.getItemText(select.getSelectedIndex());
      }
    } else {
      return project.getText();
    }
  }
  
  public void setProject(String projectId, String projectDisplayName) {
    // Only fills an empty selector; with a project already chosen the call just logs a warning and
    // changes nothing.
    if (getProjectId() == null) {
      // A missing id or name opens the list so the user can choose.
      if (projectId == null || projectId.isEmpty() || projectDisplayName == null) {
        showProjectSelect(false);
      } else {
        setAndShowProjectLink(projectId, projectDisplayName);
      }
    } else {
      GwtUtil.consoleWarn("ProjectSelector setProject no-op for projectId = " + projectId + "; getProjectId = " + getProjectId());
    }
  }
  
  private final Project getProjectFromId(String id) {
    if (projectOptions != null) {
      for (Option o : projectOptions) {
        Project p = o.getProject();
        if (p != null) {
          // Options are matched by their string value; id is never null here because getValue
          // checks it first.
          if (id.equals(String.valueOf(o.getValue()))) {
            return p;
          }
        }
      }
    }
    return null;
  }
  
  @Override
  public Project getValue() {
    String id = getProjectId();
    if (id != null) {
      Project ret = getProjectFromId(id);
      if (ret != null) {
        return ret;
      } else {
        // No matching option, so a Project is built from the id and shown name, with -1 as the
        // fallback id if the string is not a number.
        return Project.fromIdDisplayName(NativeTypeConversion.string2int(id, -1), getProjectDisplayName());
      }
    } else {
      return null;
    }
  }

  @Override
  public void setValue(Project project) {
    setValue(project, false);
  }

  @Override
  public void setValue(Project project, boolean fireEvents) {
    // Seeds the options with this project when none are loaded, so getValue hands back the same
    // Project object.
    if (projectOptions == null && project != null) {
      projectOptions = new ArrayList<ProjectSelector.Option>();
      projectOptions.add(new ActualProjectOption(project));
    }
    if (project == null) {
      setProject(null, null);
    } else {
      setProject(String.valueOf(project.getId()), project.getDisplayName());
    }
    if (fireEvents) {
      fireValueChangeEvent();
    }
  }
  
  public void fireValueChangeEvent() {
    Project value = getValue();
    ValueChangeEvent.fire(ProjectSelector.this, value);
    SelectionEvent.fire(ProjectSelector.this, value);
  }
  
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Project> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }
  
  @Override
  public HandlerRegistration addSelectionHandler(SelectionHandler<Project> handler) {
    return addHandler(handler, SelectionEvent.getType());
  }
  
  /**
   * keepProject true keeps the id and collapses an open list to the link; false forgets the id and
   * opens the list, which refetches since it is now empty.
   */
  public void reset(boolean keepProject) {
    select.clear();
    if(keepProject) {
      if(select.isVisible()) {
        showProjectLink();
      } 
    } else {
      projectId = null;
      showProjectSelect(false);
    }
  }
  
  public void setProjects(ArrayList<Project> projects) {
    ArrayList<Option> asOptions = new ArrayList<Option>();
    for (Project project : projects) {
      asOptions.add(new ActualProjectOption(project));
    }
    setOptions(asOptions);
  }
  
  /**
   * Items are appended to the list as is, so a caller wanting a fresh list calls reset first.
   */
  public void setOptions(ArrayList<Option> options) {
    this.projectOptions = options;
    for (Option o : options) {
      select.addItem(o.getText(), o.getValue());
    }
  }
  
  /**
   * With the placeholder chosen there is no project to show, so the list stays open.
   */
  private void showProjectLink() {
    if(isChooseProjectSelected()) {
      showProjectSelect(false);
    } else {
      setAndShowProjectLink(getProjectId(),getProjectDisplayName());
    }
  }
  
  /**
   * True between starting a fetch and its result, so hovering again does not fire a second
   * request.
   */
  private boolean isLoadingProjects = false;

  private final class GetProjectsCallback extends AsyncSuccessCallback<ArrayList<Project>> {
    private final boolean focus;
    private char requestedPermission;

    private GetProjectsCallback(boolean focus) {
      this.focus = focus;
      // Remembers the code the request was made with, to compare when the result arrives.
      this.requestedPermission = permission;
    }

    @Override
    public final void onSuccess(ArrayList<Project> projects) {
      // The callback reuses itself, so the loading flag stays set until a result matching the
      // current code arrives.
      if (requestedPermission != permission) {
        // The permission changed while loading, so load again for the current one
        requestedPermission = permission;
        sdk().getProjects(permission, this);
        return;
      }
      isLoadingProjects = false;
      // A list already filled by setOptions during the fetch is kept and the fetched one dropped.
      if (select.getItemCount() == 0) {
        setProjects(projects);
      }
      // The current project, or the placeholder when there is none, is selected and the drop-down
      // is shown.
      selectAndShowProjectSelect();
      if(focus) {
        focusSelector();
      }
    }

    @Override
    public void onFailure(Throwable caught) {
      // Clearing the flag lets the next hover try the fetch again.
      isLoadingProjects = false;
      super.onFailure(caught);
    }
  }

  private void showProjectSelect(final boolean focus) {
    if (isLoadingProjects) {
      if (focus) {
        // The list is not filled yet; focusing still swaps it in so the callback's result appears
        // where the user is.
        focusSelector();
      }
    } else {
      if(select.getItemCount() != 0) {
        selectAndShowProjectSelect();
        if(focus) {
          focusSelector();
        }
      } else {
        // Load the projects first; the callback shows the select
        isLoadingProjects = true;
        sdk().getProjects(permission, new GetProjectsCallback(focus));
      }
    }
  }
  
  private void selectAndShowProjectSelect() {
    this.selectCurrentProject();
    this.project.setVisible(false);
    this.select.setVisible(true);
  }
  
  // Selects the current project in the drop-down.
  public void selectCurrentProject() {
    selectProject(getProjectId(), getProjectDisplayName());
  }
  
  private void setAndShowProjectLink(String projectId, String projectDisplayName) {
    this.projectId = projectId;
    this.project.setText(projectDisplayName);
    this.select.setVisible(false);
    this.project.setVisible(true);
  }
  
  /**
   * An empty id selects the placeholder at index 0; an id not in the list is appended with its
   * name and selected, so a project outside the fetched set still shows.
   */
  private void selectProject(String projectId, String projectDisplayName) {
    if (projectId == null || projectId.isEmpty()) {
      ensureChooseProjectExists();
      select.setSelectedIndex(0);
    } else {
      int index = select.findValueIndex(projectId);
      if (index != -1) {
        select.setSelectedIndex(index);
      } else {
        select.addItem(projectDisplayName, projectId);
        select.setSelectedIndex(select.getItemCount() - 1);
      }
    }
  }
  
  private boolean isChooseProjectSelected() {
    // The placeholder value marks "no project"; ensureChooseProjectExists inserts it with the same
    // value.
    return "-1".equals(select.getValue());
  }
  
  private void ensureChooseProjectExists() {
    // Inserts the placeholder at the top unless it is already there, so repeated calls add it at
    // most once.
    if(select.getItemCount() == 0 || !"-1".equals(select.getValue(0))) {
      select.insertItem("-- " + i18n.core.Choose_a_Space() + " --", "-1", 0);
    }
  }
  
  @Override
  public void setTabIndex(int index) {
    select.setTabIndex(index);
    project.setTabIndex(index);
  }
  
  @Override
  public int getTabIndex() {
    return select.getTabIndex();
  }
  
  @Override
  public void setAccessKey(char key) {
    project.setAccessKey(key);
    select.setAccessKey(key);
  }
  
  @Override
  public void setFocus(boolean focused) {
    // Focusing opens the list, loading it if needed; losing focus blurs the list and collapses it
    // to the link.
    if(focused) {
      showProjectSelect(true);
    } else {
      select.setFocus(false);
      showProjectLink();
    }
  }
  
  private final void focusSelector() {
    project.setVisible(false);
    select.setVisible(true);
    select.setFocus(true);
  }
}
