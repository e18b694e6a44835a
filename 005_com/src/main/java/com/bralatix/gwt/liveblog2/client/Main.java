/*
 * Starts the second live blog page: it initializes the view engine with a reduced set of
 * components, creates the LiveBlog widget from page options, builds a tab list from those options,
 * and starts the blog. LiveBlogViewEngineInitializer chooses the views and components, and
 * LiveBlog2ViewComponents wraps DefaultViewComponents, forwarding only the managers this page uses
 * and turning the rest into empty methods or null getters. In onModuleLoad the engine is
 * initialized before the LiveBlog is created, and the refresh function is exported only once
 * liveblog is set, just before start.
 */
package com.bralatix.gwt.liveblog2.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.fields.DefaultFieldFactorySet;
import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.traction.client.GwtTractionRuntimeException;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.DefaultViewComponents;
import com.bralatix.gwt.view.client.ViewComponents;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.ViewRegistry;
import com.bralatix.gwt.view.client.controls.ActionManager;
import com.bralatix.gwt.view.client.controls.BodyColumn;
import com.bralatix.gwt.view.client.controls.CalendarManager;
import com.bralatix.gwt.view.client.controls.EntryManager;
import com.bralatix.gwt.view.client.controls.FeedManager;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.ListManager;
import com.bralatix.gwt.view.client.liveblog.LiveBlog;

public class Main implements EntryPoint {

    /**
     * Static so that the exported refresh function can reach it; null until onModuleLoad assigns
     * it.
     */
    private static LiveBlog liveblog;

    private final static class LiveBlogViewEngineInitializer implements ViewEngine.Initializer {
        private LiveBlogViewEngineInitializer() {
            // Proteus JavaScript is set up as soon as the initializer is constructed, which
            // happens before ViewEngine.init receives it.
            Proteus.setupJavascript();
        }
        @Override
        public void registerViews(ViewRegistry views) {
            ViewEngine.registerViewsForProteus(views);
        }
        @Override
        public void setupComponents(ViewComponents components) {
            // Several of the calls below reach empty methods in LiveBlog2ViewComponents, such as
            // setupViewportEvents and setupPersonalDrafts. Only the form, clipboard, action, entry
            // and image managers actually get set up here.
            ViewEngine.setupSecure();
            ViewEngine.setupEntryManagerJavascript();
            ViewEngine.setupOpenGwtEditFormJavascript();
            components.setupFormManager(new DefaultFieldFactorySet());
            components.setupViewportEvents();
            components.setupClipboardManager();
            components.setupActionManager();
            components.setupEntryManager();
            components.setupImageManager();
            components.setupPersonalDrafts();
        }
        @Override
        public ViewRegistry getViewRegistry() {
            return new ViewRegistry();
        }
        @Override
        public ViewComponents getViewComponents(ViewRegistry views) {
            return new LiveBlog2ViewComponents(views);
        }
        @Override
        public boolean shouldAutoLoadInitialState() {
            // Tells the engine not to load an initial view state by itself.
            return false;
        }
        @Override
        public String getDefaultViewState() {
            return "window/status";
        }
    }

    /**
     * Wraps DefaultViewComponents and forwards only live region updates, entry, action, clipboard,
     * file drop and image setup plus the action and entry getters. Everything else is an empty
     * method or returns null.
     */
    private final static class LiveBlog2ViewComponents implements ViewComponents {

        private final DefaultViewComponents components;

        private LiveBlog2ViewComponents(ViewRegistry views) {
            components = new DefaultViewComponents(views);
        }
        /**
         * Loading-indicator, comment-volume and hover callbacks do nothing on this page.
         */
        @Override
        public final void showLoading() {}
        @Override
        public final void hideLoading() {}
        @Override
        public final void setLoadingEnabled(boolean enabled) {}
        @Override
        public final void showLoadingSlow() {}
        @Override
        public final void setCommentVolume(char cvol) {}
        @Override
        public final void showItemHoverOnFeedExpand(final FeedRegion feed) {}
        @Override
        public final void showItemHoverAtItem(final ItemRegion item) {}
        @Override
        public final void hideItemHover() {}
        @Override
        public final void setHomeIconStyleCurrent(boolean isCurrent) {}

        /**
         * Forwarded to the wrapped DefaultViewComponents, which was built with the same view
         * registry.
         */
        @Override
        public final void setupLiveRegionUpdater() {
            components.setupLiveRegionUpdater();
        }
        @Override
        public final void setupEntryManager() {
            components.setupEntryManager();
        }
        @Override
        public final void setupActionManager() {
            components.setupActionManager();
        }
        @Override
        public final void setupLabelAndTasksManager() {}
        @Override
        public final void setupExpandManager() {}
        @Override
        public final void setupCommentManager() {}
        @Override
        public final void setupClipboardManager() {
            components.setupClipboardManager();
        }
        @Override
        public final void setupFeedManager() {}
        @Override
        public final void setupHelpManager() {}
        @Override
        public final void setupUserCardDialog() {}
        @Override
        public final void setupItemHover() {}
        @Override
        public final void setupFileDrop() {
            components.setupFileDrop();
        }
        @Override
        public final void setupLoadingIndicator() {}
        @Override
        public final void setupHeader(Header.Initializer initer) {}
        @Override
        public final void setupViewportEvents() {}
        @Override
        public final void setupInlineComments() {}
        /**
         * Does not go through the wrapped components; it initializes FormManager directly with the
         * factories passed in, which in this page are DefaultFieldFactorySet.
         */
        @Override
        public final void setupFormManager(final FieldFactorySet fieldFactories) {
            FormManager.init(fieldFactories);
        }
        @Override
        public final void setupCustomizeDialogJavascript() {}
        @Override
        public final void setupPersonalDrafts() {}
        @Override
        public final void setupSubscriptions() {}
        @Override
        public final void setupCalendarManager() {}
        @Override
        public final void setupImageManager() {
            components.setupImageManager();
        }
        @Override
        public final void setupFolderManager() {}

        /**
         * Header updates are ignored because setupHeader also does nothing here.
         */
        @Override
        public final void updateHeader(ViewState state) {}

        /**
         * Unsupported features log a note to the browser console and return null, so callers on
         * this page receive null for body column, feeds, lists and calendars.
         */
        @Override
        public final BodyColumn getBodyColumn() {
            GwtUtil.consoleInfo("This page does not support this feature (body column).");
            return null;
        }
        @Override
        public final FeedManager getFeedManager() {
            GwtUtil.consoleInfo("This page does not support this feature (feeds).");
            return null;
        }
        @Override
        public final ListManager getListManager() {
            GwtUtil.consoleInfo("This page does not support this feature (lists).");
            return null;
        }
        /**
         * Returns the manager that setupActionManager created on the wrapped components.
         */
        @Override
        public final ActionManager getActionManager() {
            return components.getActionManager();
        }
        @Override
        public final CalendarManager getCalendarManager() {
            GwtUtil.consoleInfo("This page does not support this feature (calendars).");
            return null;
        }
        @Override
        public final EntryManager getEntryManager() {
            return components.getEntryManager();
        }
    }

    /**
     * Reached only through the global liveBlogRefresh function that setupJavascript exports.
     */
    private final static void refreshLiveBlogOnNewExternalPost() {
        liveblog.refresh();
    }

    // exports a global function the page can call to refresh the live blog
    public native static void setupJavascript() /*-{
        $wnd.liveBlogRefresh = function() {
            @com.bralatix.gwt.liveblog2.client.Main::refreshLiveBlogOnNewExternalPost()();
        }
    }-*/;


	@Override
	public void onModuleLoad() {

        Options options = Options.get();

        // initialize the ViewEngine with the views and components this page needs
        ViewEngine.init(new LiveBlogViewEngineInitializer());

        // A null result is turned into a runtime exception, which stops module load before the
        // tabs are built or the refresh function is exported.
        liveblog = LiveBlog.createInstance(options);
        if (liveblog == null) {
            throw new GwtTractionRuntimeException("Can't initilize LiveBlog2 client (missing options?).");
        }

        // setup the tabs
        Element ul = DOM.createElement("ul");

        // For each tab option, the x flag marks the li as selected, t becomes the anchor's inner
        // HTML (set as markup, not escaped text), and l becomes its href.
        for (Options tab : options.getOptionsList("tabs")) {

            Element li = DOM.createElement("li");
            AnchorElement a = DOM.createAnchor().cast();

            if (tab.getBoolean("x")) {
                li.setClassName("selected");
            }
            a.setInnerHTML(tab.getString("t"));
            a.setHref(tab.getString("l"));
            li.appendChild(a);

            ul.appendChild(li);
        }

        // patch in the ul to the ctrl element
        Element tabs = DOM.getElementById("ctrl");
        // Needs an element with id ctrl in the page; if it is missing, getElementById returns null
        // and this call fails.
        tabs.appendChild(ul);

        // add the liveblog to the page
        RootPanel content = RootPanel.get("content");
        // The widget is attached to the page before start is called.
        content.add(liveblog);

		// Exported only after liveblog has been assigned, so a refresh request cannot reach a null
		// field.
		setupJavascript();

        // Started last, once the tabs, widget and global function are all in place.
        liveblog.start();
    }

}
