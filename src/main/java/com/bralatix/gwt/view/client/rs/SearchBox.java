/*
 * A search box widget that turns a chosen suggestion or an Enter keypress into navigation through
 * ViewEngine. A selected option runs a rapid selector request, a GWT action or its URL, in that
 * order of precedence. The widget listens for navigation starts on the global event bus so it can
 * cancel a suggestion request that is still pending, and it drops that listener when unloaded.
 * render shows any error carried by view data and redirects when the data carries a url.
 */
package com.bralatix.gwt.view.client.rs;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.HashMap;

import tsi.sdk.gwt.setup.client.SetupSearch;
import tsi.sdk.gwt.setup.client.SetupSearchControl;

public class SearchBox extends SetupSearchControl implements SelectionHandler<Options>, KeyActionHandler {

    private HandlerRegistration handlerRegistration;

    /**
     * Completion is turned off for queries that begin with "/" after trimming, so " /abc" gets no
     * suggestions. The view state and skin name are read from ViewEngine each time they are asked
     * for, not captured once.
     */
    private static final SetupSearch.Configuration getSearchConfiguration() {
        return new SetupSearch.Configuration() {

            @Override
            public final boolean isCompletionEnabled(String query) {
                return !query.trim().startsWith("/");
            }

            @Override
            public final String getSources() {
                return null;
            }

            @Override
            public final String getResultsPerSource() {
                return null;
            }

            @Override
            public final String getMaxResults() {
                return null;
            }

            @Override
            public final String getPlaceholderText() {
                return i18n.core.unified_search_placeholder();
            }

            @Override
            public final String getLoadingText() {
                return "";
            }

            @Override
            public final void setVariables(String query, HashMap<String, String> variables) {
            }

            @Override
            public final ViewState getCurrentViewState() {
                return ViewEngine.state;
            }

            @Override
            public final String getCurrentSkinName() {
                return ViewEngine.skinName;
            }

            @Override
            public final String getSdlEntryPoint() {
                return "com.bralatix.sdl.gwtrpc.shared#search-rpc";
            }
        };
    }

    /**
     * Kept in a field so the same instance is registered in the constructor and reached through
     * the stored registration in onUnload.
     */
    private final NavigationStartHandler navigationStartHandler = new NavigationStartHandler() {

        @Override
        public void onNavigationStart(NavigationStartEvent event) {
            search.oracle.cancelCurrentRequest(); // cancel any pending request
        }

    };

    public SearchBox() {
        super(getSearchConfiguration());
        search.addSelectionHandler(this); // we want to nav on selection
        search.addKeyActionHandler(this); // to capture enter keypresses
        // The registration is kept so onUnload can remove it; otherwise the global bus would keep
        // calling this widget after it leaves the page.
        handlerRegistration = Global.events.addHandler(NavigationStartEvent.getType(),
                navigationStartHandler);
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        // The registration is cleared after removal, so a repeated unload does nothing.
        if (handlerRegistration != null) {
            handlerRegistration.removeHandler();
            handlerRegistration = null;
        }
    }

    // enter submits the query as a search or rapid selector request
    @Override
    public void onKeyAction(KeyActionEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
            onEnterKeypress();
        }
    }

    private final void onEnterKeypress() {
        // Unlike isCompletionEnabled, the "/" test below uses the untrimmed text, so " /x" is sent
        // with a null project.
        String query = search.getText();
        // the current project only applies to rapid addresses starting with "/"
        String proj = ViewEngine.getProj();
        if (!query.startsWith("/")) {
            proj = null;
        }
        ViewEngine.makeSearchOrRapidSelectorRequest(proj, query);
    }

    public final void onSelection(SelectionEvent<Options> event) {
        clearError();
        Options options = event.getSelectedItem();
        // Precedence is "rs", then "rg", then "url". An option with none of these only clears the
        // error.
        String rs = options.getString("rs");
        if (rs != null) {
            ViewEngine.makeSearchOrRapidSelectorRequest(options.getString("proj"), rs);
            return;
        }
        else {
            String actionRegionToken = options.getString("rg");
            if (actionRegionToken != null) {
                ViewEngine.runGwtAction(actionRegionToken);
                return;
            }
        }
        // no result selector or action, so fall back to the url
        String url = options.getString("url");
        if (url != null) {
            // Only the presence of the "window" key is tested here; its value is then read as
            // nested options.
            if (options.containsKey("window")) {
                handleResultUrlInWindow(url, options.getOptions("window"));
            }
            else {
                handleResultUrlNormal(url);
            }
        }
    }

    private final void handleResultUrlNormal(String url) {
        ViewEngine.redirect(url);
    }

    private final void handleResultUrlInWindow(String url, Options windowOptions) {
        // The window name falls back to an empty string, while features, width and height are
        // passed on exactly as getString returns them.
        Dialogs.openDialogWithUrl(url, windowOptions.getString("name", ""),
                windowOptions.getString("features"), windowOptions.getString("width"),
                windowOptions.getString("height"));
    }

    public void clearError() {
        error.setVisible(false);
    }

    public void setError(String msg) {
        if (msg != null) {
            // SimpleHtmlSanitizer keeps only its simple formatting tags and escapes other markup
            // before the text is set as inner HTML.
            error.getElement().setInnerHTML(SimpleHtmlSanitizer.sanitizeHtml(msg).asString());
            error.setVisible(true);
        }
        else {
            // A null message hides the error element rather than showing an empty one.
            clearError();
        }
    }

    public void render(ViewData view) {
        // A view without an "error" property hides any earlier error, because setError treats null
        // as clear.
        setError(view.getProperty("error"));

        String url = view.getProperty("url"); // assume the view is a url block
        if (url != null) {
            search.selectAll();
            ViewEngine.redirect(url);
        }
    }

}
