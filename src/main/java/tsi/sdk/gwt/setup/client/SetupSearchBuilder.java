/*
 * Enhances the element with id "gwt-setup-search" into a search suggest box and handles the
 * suggestion the user picks. enhance builds a SetupSearch.Configuration whose getters read the
 * element's data attributes on each call, mounts a SetupSearchControl, and attaches
 * suggestionHandler. A picked result is rejected if it carries an "rg" token; if it carries a
 * "url", it is either opened in a dialog using its "window" options or loaded in place of the
 * current page. The view state sent with each search comes from the current URL, plus parameters
 * taken from the page's form fields.
 */
package tsi.sdk.gwt.setup.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.progressive.Enhancement;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.HTMLAttributes;

import java.util.HashMap;

/**
 * Make it possible to enhance the top-level search
 * <p>Use {@link tsi.sdk.gwt.setup.client.SetupSearch} to configure this via the HTML.</p>
 */
public class SetupSearchBuilder implements Enhancement {
    /**
     * Set only in enhance; the selection handler reads it to clear the box, so it is non-null only
     * once enhance has found the element.
     */
    private SetupSearchControl searchControl;

    private final SelectionHandler<Options> suggestionHandler = new SelectionHandler<Options>() {
        public final void onSelection(SelectionEvent<Options> event) {
            Options options = event.getSelectedItem();
            // The "rg" check comes first, so a result with both "rg" and "url" throws and never
            // navigates.
            String actionRegionToken = options.getString("rg");
            if (actionRegionToken != null)
                throw new UnsupportedOperationException("This result cannot be handled in this context.");

            String url = options.getString("url");
            if (url != null) {
                if (options.containsKey("window"))
                    handleResultUrlInWindow(url, options.getOptions("window"));
                else
                    handleResultUrlNormal(url);
            }
        }

        private final void handleResultUrlNormal(String url) {
            // Uses location.replace, so the search page is not left behind in the browser history.
            SetupSearchBuilder.redirect(url);
        }

        private final void handleResultUrlInWindow(String url, Options options) {
            Dialogs.openDialogWithUrl(url,
                    options.getString("name", ""),
                    options.getString("features"),
                    options.getString("width"),
                    options.getString("height"));
            // The page stays in place when a dialog opens, so the query text is cleared here.
            searchControl.search.setText("");
        }

    };

    public void enhance(ViewState state, EventBus events) {
        RootPanel setupSearch = RootPanel.get("gwt-setup-search");
        if (setupSearch != null) {
            searchControl = new SetupSearchControl(getSearchConfiguration(setupSearch));
            setupSearch.add(searchControl);
            // The box takes focus unless the page URL has a "setting" parameter.
            searchControl.search.setFocus(state.getParameter("setting") == null);
            searchControl.search.addSelectionHandler(suggestionHandler);
        }
    }

    private final SetupSearch.Configuration getSearchConfiguration(final Widget setupSearch) {
        final Element elm = setupSearch.getElement();
        final HTMLAttributes attrs = new HTMLAttributes(elm);
        SetupSearch.Configuration config = new SetupSearch.Configuration() {

            @Override
            public final String getSources() {
                // Defaults to "", never null, so the oracle always sends a "sources" variable.
                return ParseProperty.asString(attrs, "data-sources", "");
            }

            @Override
            public final String getResultsPerSource() {
                return ParseProperty.asString(attrs, "data-resultsPerSource", "3");
            }

            @Override
            public final String getMaxResults() {
                // A null default lets the oracle fall back to resultsPerSource; with no attributes
                // set it sends resultsPerSource=3.
                return ParseProperty.asString(attrs, "data-maxResults", null);
            }

            @Override
            public final String getPlaceholderText() {
                return ParseProperty.asString(attrs, "data-placeholder", null);
            }

            @Override
            public boolean includeShowAllLinks() {
                // With no attribute this returns false, not the base class default of true.
                return ParseProperty.asBoolean(attrs, "data-includeShowAllLinks", false);
            }

            @Override
            public final void setVariables(String query, HashMap<String, String> variables) {
                variables.put("resultLinkTargetType", "ParallelOrSetup");
            }

            @Override
            public final ViewState getCurrentViewState() {
                // A fresh view state is built on every search from the current URL, so it follows
                // any change to the location.
                ViewState state = ViewState.fromUrl(Window.Location.getHref());
                fillInMissingViewStateParameters(state);
                return state;
            }

            @Override
            public final String getCurrentSkinName() {
                return "simple";
            }

            @Override
            public final String getLoadingText() {
                return i18n.core.contextmenu_loading_placholder_text();
            }

            @Override
            public boolean focusSearchFieldByDefault() {
                return ParseProperty.asBoolean(attrs, "data-focusSearchFieldByDefault", super.focusSearchFieldByDefault());
            }
        };
        return config;
    }

    /**
     * Fill in some form fields that should be in the view state
     * 
     * @param state
     */
    private final void fillInMissingViewStateParameters(ViewState state) {
        // Only "proj" has a default: getFormFieldValue returns "*" when no such form field exists,
        // so proj is always filled unless the URL already has it.
        setUrlParamFromFormField("h_referer", state, null);
        setUrlParamFromFormField("proj", state, "*");
        setUrlParamFromFormField("userid", state, null);
        setUrlParamFromFormField("rec", state, null);
        setUrlParamFromFormField("type", state, null);
        setUrlParamFromFormField("handler", state, null);
        setUrlParamFromFormField("page", state, null);
    }

    /**
     * Retrieve the value from a form element
     * @param name
     * @param defaultValue
     * @return The value if found otherwise the default value
     */
    private static native String getFormFieldValue(String name, String defaultValue) /*-{
		var elm = $doc[name];
		if (!elm) return defaultValue;
		return elm.value || defaultValue;
    }-*/;

    /**
     * Replace this location with this url
     * @param url
     */
    private static native void redirect(String url) /*-{
		$doc.location.replace(url);
    }-*/;

    /**
     * A parameter already in the state is kept. Otherwise the value comes from the form field with
     * the plain name, then from the encoded name. The result is stored under the plain name.
     */
    private static final void setUrlParamFromFormField(String paramName, ViewState state, String defaultValue) {
        if (state.getParameter(paramName) != null)
            return;

        String encodedParamName = ViewState.encode(paramName);
        if (!paramName.equals(encodedParamName)) {
            if (state.getParameter(encodedParamName) == null)
                return;
        }

        // With a non-null default this never returns null, so the encoded-name lookup only runs
        // for parameters whose default is null.
        String value = getFormFieldValue(paramName, defaultValue);
        if (value == null) {
            value = getFormFieldValue(encodedParamName, defaultValue);
        }
        if (value == null)
            return;

        // put the parameter in a non-encoded form
        state.setParameter(paramName, value);
    }
}
