/*
 * Starts the module by building a Proteus initializer and handing it to ViewEngine.init. The
 * initializer chooses simple or full mode once from the page options. It supplies the view
 * registry and component set, calls the component setup methods in a fixed order, and builds the
 * header's banners and navigation. It also names the default view state.
 */
package com.bralatix.gwt.view.client;

import com.google.gwt.core.client.EntryPoint;
import com.bralatix.gwt.forms.client.fields.DefaultFieldFactorySet;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.view.client.controls.AbstractTopNav;
import com.bralatix.gwt.view.client.controls.FileReplaceDialog;
import com.bralatix.gwt.view.client.controls.FileUploadDialog;
import com.bralatix.gwt.view.client.controls.FolderChooserDialog;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.PromptDialog;
import com.bralatix.gwt.view.client.controls.UserNav;
import com.bralatix.gwt.view.client.controls.UtilityNav;

/**
 * Proteus extensions to the ViewEngine are registered here.
 */
public class Main implements EntryPoint
{

    /**
     * Called by the platform to start the application.
     */
    @Override
    public void onModuleLoad()
    {
        // The simpleMode option defaults to false when it is absent, and the flag stays fixed for
        // the lifetime of the Proteus instance.
        ViewEngine.init(new Proteus(Options.get().getBoolean("simpleMode", false)));
    }




    /**
     * One instance serves both as the engine initializer and as the header initializer, so both
     * roles see the same simpleMode flag.
     */
    private static final class Proteus implements ViewEngine.Initializer,
        Header.Initializer
    {

        private final boolean simpleMode;

        public Proteus(boolean simpleMode)
        {
            this.simpleMode = simpleMode;
            // These static JavaScript hooks are installed in the constructor, so they exist before
            // ViewEngine.init receives this initializer.
            com.bralatix.gwt.traction.client.Proteus.setupJavascript();
            FileUploadDialog.setupJavascript();
            FileReplaceDialog.setupJavascript();
            PromptDialog.setupJavascript();
            FolderChooserDialog.setupJavascript();
        }

        @Override
        public final boolean isSimpleMode()
        {
            return simpleMode;
        }

        @Override
        public void registerViews(ViewRegistry views)
        {
            ViewEngine.registerViewsForProteus(views, simpleMode);
        }

        @Override
        public final void setupComponents(ViewComponents components)
        {
            // Security and the global JavaScript hooks are set up before any component is created.
            ViewEngine.setupSecure();

            ViewEngine.setupEntryManagerJavascript();
            ViewEngine.setupOpenGwtEditFormJavascript();
            ViewEngine.setupProfilePictureManagerJavascript();

            // The form manager is initialised before the header, and the loading indicator is
            // created early; DisableLoadingCallback requires setupLoadingIndicator to have run
            // before it is constructed.
            components.setupFormManager(new DefaultFieldFactorySet());
            components.setupInlineComments();
            components.setupViewportEvents();
            // Passes this object as the header's initializer, so the header is built with the
            // setup(Header) method below.
            components.setupHeader(this);
            components.setupLoadingIndicator();
            components.setupFileDrop();
            components.setupItemHover();
            components.setupUserCardDialog();

            // managers...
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

            // services...
            components.setupLiveRegionUpdater();
            components.setupCustomizeDialogJavascript();
            components.setupPersonalDrafts();
            components.setupSubscriptions();
        }

        @Override
        public final ViewRegistry getViewRegistry()
        {
            // Returns a new, empty registry on every call; views are added to it later through
            // registerViews.
            return new ViewRegistry();
        }

        @Override
        public final ViewComponents getViewComponents(ViewRegistry views)
        {
            // The components receive the registry the engine passes in, which is the one given to
            // the user hover manager and the header.
            return new DefaultViewComponents(views);
        }

        /**
         * Generate the header including Proteus-specific navigation.
         */
        @Override
        public final void setup(Header header)
        {
            header.addLogoBanner();
            header.addServerInfoBanner();

            if (simpleMode) {
            }

            // The utility nav, user nav, search box and section nav are added in both modes; only
            // the top nav depends on simpleMode.
            UtilityNav utilityNav = header.addUtilityNav();

            if (!simpleMode) {
                // In full mode, the home and space entries come before the user nav inside the
                // utility nav.
                AbstractTopNav<?> topnav = utilityNav.addTopNav();
                topnav.addHome();
                topnav.addSpace();
            }

            UserNav usernav = utilityNav.addUserNav();
            usernav.addHelpMenu();
            usernav.addAdminMenu();
            usernav.addInviteButton();
            // The notifications entry is the only user-nav item that receives the mode flag.
            usernav.addNotifications(simpleMode);
            usernav.addProfileMenu();
            usernav.addLoginLink();
            utilityNav.addSearchBox();
            header.addSectNav();
        }

        @Override
        public boolean shouldAutoLoadInitialState()
        {
            return true;
        }

        @Override
        public String getDefaultViewState()
        {
            return "docs/documents";
        }

    }




}
