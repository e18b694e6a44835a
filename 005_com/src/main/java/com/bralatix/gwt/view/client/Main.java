/*
 * GWT entry point that starts the view engine with a single Proteus object, which serves as both
 * the engine's initializer and the header's initializer. Constructing it installs the JavaScript
 * hooks for several dialogs. It supplies a fresh registry, a DefaultViewComponents built on that
 * registry, view registration, component setup, automatic loading of the initial state and
 * "docs/documents" as the default state. During component setup it passes itself to setupHeader,
 * so its setup(Header) method builds the banners and navigation.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.forms.client.fields.DefaultFieldFactorySet;
import com.bralatix.gwt.view.client.controls.FileReplaceDialog;
import com.bralatix.gwt.view.client.controls.FileUploadDialog;
import com.bralatix.gwt.view.client.controls.FolderChooserDialog;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.PromptDialog;
import com.bralatix.gwt.view.client.controls.TopNav;
import com.bralatix.gwt.view.client.controls.UserNav;
import com.bralatix.gwt.view.client.controls.UtilityNav;

/**
 * The main entry point of the app.
 * 
 */
public class Main implements EntryPoint {

  public void onModuleLoad() {
    ViewEngine.init(new Proteus());
  }

  private static final class Proteus implements ViewEngine.Initializer,
      Header.Initializer {

    public Proteus() {
      com.bralatix.gwt.traction.client.Proteus.setupJavascript();
      FileUploadDialog.setupJavascript();
      FileReplaceDialog.setupJavascript();
      PromptDialog.setupJavascript();
      FolderChooserDialog.setupJavascript();
    }
    
    public void registerViews(ViewRegistry views) {
      ViewEngine.registerViewsForProteus(views);
    }

    public void setupComponents(ViewComponents components) {

      ViewEngine.setupSecure();
      ViewEngine.setupEntryManagerJavascript();
      ViewEngine.setupOpenGwtEditFormJavascript();
      ViewEngine.setupProfilePictureManagerJavascript();
      components.setupFormManager(new DefaultFieldFactorySet());
      components.setupInlineComments();
      components.setupViewportEvents();
      // Passing this makes the Proteus object the Header.Initializer, so the header layout comes
      // from setup below.
      components.setupHeader(this);
      components.setupLoadingIndicator();
      components.setupFileDrop();
      components.setupItemHover();
      components.setupUserCardDialog();
      components.setupClipboardManager();
      components.setupFeedManager();
      components.setupCommentManager();
      components.setupExpandManager();
      components.setupLabelAndTasksManager();
      components.setupActionManager();
      components.setupEntryManager();
      components.setupCalendarManager();
      components.setupImageManager();
      components.setupHelpManager();
      components.setupFolderManager();
      components.setupLiveRegionUpdater();
      components.setupCustomizeDialogJavascript();
      components.setupPersonalDrafts();
      components.setupSubscriptions();
    }

    public ViewRegistry getViewRegistry() {
      ViewRegistry views = new ViewRegistry();
      return views;
    }

    public ViewComponents getViewComponents(ViewRegistry views) {
      // Each call builds a new components object bound to the given registry, which the header and
      // the user hover manager later receive.
      return new DefaultViewComponents(views);
    }

    public void setup(Header header) {
      // addBanner is called twice: the first banner carries the logo and the second carries the
      // server info.
      FlowPanel banner = header.addBanner();
      header.addLogoBanner(banner);
      banner = header.addBanner();
      header.addServerInfoBanner(banner);

      // The utility nav holds the top nav, the user nav and the search box; the section nav is
      // added to the header itself afterwards.
      UtilityNav utilityNav = header.addUtilityNav();
      
      TopNav topnav = utilityNav.addTopNav();
      topnav.addHome();
      topnav.addSpace();

      UserNav usernav = utilityNav.addUserNav();
      usernav.addHelpMenu();
      usernav.addAdminMenu();
      usernav.addInviteButton();
      usernav.addNotifications();
      usernav.addProfileMenu();
      usernav.addLoginLink();
      
      utilityNav.addSearchBox();

      header.addSectNav();
    }

    public boolean shouldAutoLoadInitialState() {
      return true;
    }

    public String getDefaultViewState() {
      return "docs/documents";
    }

  }

}
