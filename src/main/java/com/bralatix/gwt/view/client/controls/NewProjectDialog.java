/*
 * Builds the new-project form inside a glass-backed dialog and creates the project through the
 * admin service. Each show refills the template and locale lists from getProjectCreationInfo,
 * wires the display-name echo once, then centers the dialog and focuses the display name. Until
 * the user types in the name field, the name is derived from the display name by stripping the
 * characters in ILLEGAL_PROJ_NAME_CHARS_PATTERN. The create click sends the form values. On
 * success the dialog closes and the view navigates to the new project. Choosing a project instead
 * of a template as the source swaps the settings panels and adds a project search box once.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectCreationInfo;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncThrobberCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import tsi.sdk.gwt.traction.client.TsiServiceFactory;

public class NewProjectDialog extends AbstractNewProjectDialog
{

  public TractionDialogBox dialog = new TractionDialogBox(false, false);
  
  /**
   * Stays null until source_projectClick first calls addProjectCompleter; getProjectTemplateName
   * reads it when the project source is selected.
   */
  private LocalProjectSearchBox projectCompleter;
  
  // Set once the user edits the name directly; stops echoing the display name into it.
  private boolean nameDirty = false; 
  
  // Set once the key-up handlers are registered, so later shows do not add them again.
  private boolean echoSetUp = false;
  
  /**
   * Characters stripped from the display name when deriving the project name:
   * whitespace, quotes, punctuation, brackets and other URL-unfriendly characters.
   */
  private final static String ILLEGAL_PROJ_NAME_CHARS_PATTERN = 
        "[\\s \\\"_?\\,\\.!#;:@\\$%^&\\*\\=\\~\\/\\\\|\\(\\)\\[\\]\\{\\}\\'\\`\\<\\>\\+\\-;]+";
  
  /**
   * Makes this form the dialog's content and sets the localized title, the style names, the glass
   * overlay behind the dialog and a fixed 430px width.
   */
  public NewProjectDialog()
  {
    dialog.setWidget(this);
    dialog.setHTML("<div class=\"hd\">"+i18n.core.gwtctrl_new_space_dialog_title()+"</div>");
    dialog.addStyleName("newspacedialog");
    dialog.addStyleName("gwt-Proteus");
    dialog.setGlassEnabled(true);
    dialog.setWidth("430px");
  }
  
    public void show()
    {
      // Runs asynchronously on every show, so the template and locale lists are cleared and
      // refilled each time.
      loadProjectCreationInfo();
      // The key-up handlers are added on the first show only; later shows reuse them.
      setupDisplayNameEcho();
      dialog.center();
      GwtUtil.deferSetFocus(displayname, true);
    }

    /**
     * Removes every run of listed characters, for example "My Project (2)" becomes "MyProject2".
     */
    private final String sanitizeName(String name)
    {
      return name.replaceAll(ILLEGAL_PROJ_NAME_CHARS_PATTERN, "");
    }
    
    /**
     * nameDirty is never reset in this class, so once the user types in the name field the echo
     * stops for the rest of this dialog's life.
     */
    public void setupDisplayNameEcho()
    {
      if(echoSetUp) return;
      echoSetUp = true;
      
      name.addKeyUpHandler(new KeyUpHandler() {
        @Override public void onKeyUp(KeyUpEvent event)
        {
          // Any key released in the name field marks it dirty, even one that leaves the text
          // unchanged.
          nameDirty = true;
        }
      });
      displayname.addKeyUpHandler(new KeyUpHandler() {
        @Override public void onKeyUp(KeyUpEvent event)
        {
          if(nameDirty) return;
          // The whole name is recomputed from the full display name on each key-up and replaces
          // whatever the name field held.
          name.setValue(sanitizeName(displayname.getValue()));
        }
      });
      
    }
    
    public void hide()
    {
      dialog.hide();
    }
    
    @Override
    protected void cancelClick(ClickEvent event)
    {
      hide();
    }

    /**
     * Arguments are read through the getters at the bottom and passed positionally, so their order
     * must match the service method's parameters.
     */
    @Override protected void createprojClick(ClickEvent event)
    {
      TsiServiceFactory.getAdminService().createNewProject(
          getName(),
          getDisplayName(),
          getActive(),
          getProjectTemplateName(),
          getProjectTemplateLocale(),
          getUseTemplateSections(),
          getUseTemplatePerms(), 
          createprojCallback());
    }
    
    @Override
    protected void morelinkClick(ClickEvent event)
    {
      more.setVisible(true);
      morelink.setVisible(false);
    }
    
    protected void managetemplatesClick(ClickEvent event)
    {
      
      
    }
    
    
    private final AsyncCallback<Project> createprojCallback()
    {
      return new AsyncThrobberCallback<Project>(throbber, true)
      {
        public void onSuccess(Project newProject)
        {
          GWT.log("Successfully created new project "+newProject + ": "+newProject.getName(), null); 
          // Runs the inherited no-argument onSuccess, then closes the dialog and navigates to the
          // returned project's page.
          onSuccess();
          hide();
          ViewEngine.navigate(ViewEngine.state.toProject(newProject));
        };
      };
    }
    
    private final void loadProjectCreationInfo()
    {
      TsiServiceFactory.getAdminService().getProjectCreationInfo(loadProjectCreationInfoCallback());
    }  
    
    private final AsyncCallback<ProjectCreationInfo> loadProjectCreationInfoCallback()
    {
      return new AsyncThrobberCallback<ProjectCreationInfo>(throbber, false) 
      {
        public void onSuccess(ProjectCreationInfo info)
        {
          // Each list is cleared, filled with the server's options and set to the server's
          // default.
          GwtUtil.clearPopulateAndSelect(template, info.templates, info.defaultTemplate);
          GwtUtil.clearPopulateAndSelect(locale, info.locales, info.defaultLocale);
          onSuccess();
        }
      };
    } 
    

    @Override protected void source_projectClick(ClickEvent event)
    {
      templateSourceSettings.setVisible(false);
      projectSourceSettings.setVisible(true);
      addProjectCompleter();
    }
    
    /**
     * The null check makes repeated clicks on the project source reuse one search box instead of
     * adding another.
     */
    private final void addProjectCompleter()
    {
      if(projectCompleter != null) return;
      projectCompleter = new LocalProjectSearchBox();
      projectCompleter.setVisible(true);
      projectSourceSettings.add(projectCompleter);
    }
    
    @Override protected void source_templateClick(ClickEvent event)
    {
      templateSourceSettings.setVisible(true);
      projectSourceSettings.setVisible(false);
    }
    
    private static final class LocalProjectSearchBox extends AbstractProjectSearchBox
    {

      @Override public void onSelection(SelectionEvent<Project> event)
      {
 
      }
      
    }
    
    
    // Getters for data contents.
    private final String getName()               { return name.getValue(); }
    private final String getDisplayName()        { return displayname.getValue(); }
    private final boolean getActive()            { return active.getValue(); }
    /**
     * Expects projectCompleter to exist when the project source is checked, which
     * source_projectClick ensures. A chosen project is sent as "::" plus the search text, for
     * example "::alpha". Otherwise the selected template value is sent unchanged.
     */
    private final String getProjectTemplateName()
    {
      if(source_project.getValue())
      {
        String ret = "::"+projectCompleter.getBox().getSuggestBox().getTextBox().getText();
        GWT.log("Using project "+ret);
        return ret;
      }
      String templateVal = template.getValue();
      GWT.log("Using template "+templateVal+" as the template." );
      return templateVal;
    }
    private final String getProjectTemplateLocale() { return locale.getValue(); }
    private final boolean getUseTemplateSections()   { return templatesections.getValue(); }
    private final boolean getUseTemplatePerms()      { return templateperms.getValue(); }
    
  
  
}
