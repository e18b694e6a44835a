/*
 * Boots the live blog page in the browser. onModuleLoad first sets up the view engine with an
 * initializer that registers the Proteus views and a reduced component set. It then creates the
 * LiveBlog widget from the page options, builds a tab list from those options and attaches the
 * widget to the content panel. Finally it exposes a window function that refreshes the widget, and
 * starts it. LiveBlog2ViewComponents forwards a few calls to DefaultViewComponents and leaves most
 * others empty. The widget is held in a static field so the window function, which calls a static
 * method, can reach it.
 */
package com.bralatix.gwt.liveblog2.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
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
import com.bralatix.gwt.view.client.controls.LoadingIndicatorManager;
import com.bralatix.gwt.view.client.liveblog.LiveBlog;

public class Main implements EntryPoint {
	
	/**
	 * Gives the view engine its views, components and starting view state; simpleMode comes from
	 * the page option of that name and is passed on to view registration.
	 */
	private static final class LiveBlogViewEngineInitializer implements ViewEngine.Initializer {
		private final boolean simpleMode;

		private LiveBlogViewEngineInitializer(final boolean simpleMode)
		{
			this.simpleMode = simpleMode;
			
			// Runs as soon as the initializer is constructed, which is before it is handed to
			// ViewEngine.init.
			Proteus.setupJavascript();
		}
		
		@Override
		public void registerViews(final ViewRegistry views) {
			ViewEngine.registerViewsForProteus(views, this.simpleMode);
		}

		@Override
		public void setupComponents(final ViewComponents components) {
			ViewEngine.setupSecure();

			ViewEngine.setupEntryManagerJavascript();
			ViewEngine.setupOpenGwtEditFormJavascript();
			
			// With LiveBlog2ViewComponents, setupViewportEvents and setupPersonalDrafts below do
			// nothing, and setupFormManager only initialises FormManager with these factories.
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
		public ViewComponents getViewComponents(final ViewRegistry views) {
			return new LiveBlog2ViewComponents(views);
		}

		@Override
		public boolean shouldAutoLoadInitialState() {
			return false;
		}

		@Override
		public String getDefaultViewState() {
			return "window/status";
		}
		
	}
	
	/**
	 * Wraps a DefaultViewComponents built on the same registry and delegates to it only the live
	 * region updater, entry, action, clipboard, file drop and image managers. Apart from
	 * setupFormManager, every other setup and update method is empty.
	 */
	private static final class LiveBlog2ViewComponents implements ViewComponents {
		private final DefaultViewComponents components;
		
		private final LoadingIndicatorManager loading;
		
		private LiveBlog2ViewComponents(final ViewRegistry views) {
			this.components = new DefaultViewComponents(views);
			
			// getLoadingIndicatorManager returns this no-op manager, and setupLoadingIndicator
			// does nothing.
			this.loading = LoadingIndicatorManager.createNoOp();
		}
		
		@Override
		public final LoadingIndicatorManager getLoadingIndicatorManager() {
			return loading;
		}

		@Override
		public final void setCommentVolume(final char cvol) {
		}

		@Override
		public final void showItemHoverOnFeedExpand(final FeedRegion feed) {
		}

		@Override
		public final void showItemHoverAtItem(final ItemRegion item) {
		}

		@Override
		public final void hideItemHover() {
		}

		@Override
		public final void setHomeIconStyleCurrent(final boolean isCurrent) {
		}

		@Override
		public final void setupLiveRegionUpdater() {
			this.components.setupLiveRegionUpdater();
		}

		@Override
		public final void setupEntryManager() {
			this.components.setupEntryManager();
		}

		@Override
		public final void setupActionManager() {
			this.components.setupActionManager();
		}

		@Override
		public final void setupLabelAndTasksManager() {
		}

		@Override
		public final void setupExpandManager() {
		}

		@Override
		public final void setupCommentManager() {
		}

		@Override
		public final void setupClipboardManager() {
			this.components.setupClipboardManager();
		}

		@Override
		public final void setupFeedManager() {
		}

		@Override
		public final void setupHelpManager() {
		}

		@Override
		public final void setupUserCardDialog() {
		}

		@Override
		public final void setupItemHover() {
		}

		@Override
		public final void setupFileDrop() {
			this.components.setupFileDrop();
		}

		@Override
		public final void setupLoadingIndicator() {
		}

		@Override
		public final void setupHeader(final Header.Initializer initer) {
		}

		@Override
		public final void setupViewportEvents() {
		}

		@Override
		public final void setupInlineComments() {
		}

		/**
		 * Initialises FormManager directly, not through the wrapped DefaultViewComponents.
		 */
		@Override
		public final void setupFormManager(final FieldFactorySet fieldFactories) {
			FormManager.init(fieldFactories);
		}

		@Override
		public final void setupCustomizeDialogJavascript() {
		}

		@Override
		public final void setupPersonalDrafts() {
		}

		@Override
		public final void setupSubscriptions() {
		}

		@Override
		public final void setupCalendarManager() {
		}
		
		@Override
		public final void setupImageManager() {
			this.components.setupImageManager();
		}

		@Override
		public final void setupFolderManager() {
		}

		@Override
		public final void updateHeader(final ViewState state) {
		}

		/**
		 * This getter and the feed, list and calendar getters log to the browser console and
		 * return null, so callers must handle null.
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

		@Override
		public final ActionManager getActionManager() {
			return this.components.getActionManager();
		}

		@Override
		public final CalendarManager getCalendarManager() {
			GwtUtil.consoleInfo("This page does not support this feature (calendars).");
			return null;
		}

		@Override
		public final EntryManager getEntryManager() {
			return this.components.getEntryManager();
		}
		
	}
	

	/**
	 * Set once in onModuleLoad and read by refreshLiveBlogOnNewExternalPost.
	 */
	private static LiveBlog liveblog;
	
	
	public Main() {
	}
	
	private static final void refreshLiveBlogOnNewExternalPost() {
		Main.liveblog.refresh();
	}

	
	/**
	 * Defines refreshLiveBlogOnNewExternalPost on the host page window; calling it runs the static
	 * method of the same name, which refreshes the stored LiveBlog.
	 */
	public static native void setupJavascript() /*-{
		$wnd.refreshLiveBlogOnNewExternalPost = function() {
			@com.bralatix.gwt.liveblog2.client.Main::refreshLiveBlogOnNewExternalPost()();
		}
	}-*/;

	@Override
	public void onModuleLoad() {
		final Options options = Options.get();
		// simpleMode is false when the option is absent.
		ViewEngine.init(new LiveBlogViewEngineInitializer(options.getBoolean("simpleMode", false)));

		Main.liveblog = LiveBlog.createInstance(options);
		// A null widget stops module loading with an exception before the tabs, panel or window
		// function are set up.
		if (Main.liveblog == null) {
			throw new GwtTractionRuntimeException("Can't initilize LiveBlog2 client (missing options?).");
		}
		
		final Element ul = DOM.createElement("ul");
		// Each tab option becomes an li holding an anchor, in option order. A true x flag adds the
		// selected class, t becomes the anchor's inner HTML and l its href.
		for (final Options tab : options.getOptionsList("tabs")) {
			final Element li = DOM.createElement("li");
			final AnchorElement anchor = DOM.createAnchor().cast();
			if (tab.getBoolean("x")) {
				li.setClassName("selected");
			}
			anchor.setInnerHTML(tab.getString("t"));
			anchor.setHref(tab.getString("l"));
			li.appendChild(anchor);
			ul.appendChild(li);
		}
		final Element tabsElement = DOM.getElementById("ctrl");
		// The body's simple-mode class, not the simpleMode option, picks the layout. In simple
		// mode the list gets the page-tabs id and pill classes and is wrapped in a
		// page-tabs-container div; otherwise it goes straight into the ctrl element.
		if (Document.get().getBody().hasClassName("simple-mode")) {
			ul.setId("page-tabs");
			ul.setClassName("tabs tab-pills");
			
			final Element container = DOM.createDiv();
			container.setId("page-tabs-container");
			container.setClassName("page-tabs-container");
			container.appendChild(ul);
			
			tabsElement.appendChild(container);
		}
		else {
			tabsElement.appendChild(ul);
		}
		
		final RootPanel content = RootPanel.get("content");
		content.add(Main.liveblog);

		// The window function is defined only after liveblog has been assigned and attached, so by
		// the time it exists the field holds the widget; the widget is started last.
		setupJavascript();

		Main.liveblog.start();
	}

}
