package tsi.sdk.gwt.setup.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxOptions;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.HashMap;

/**
 * The search suggest box
 * <h3>HTML Configuration</h3>
 * <p>The element with id="gwt-setup-search" is used to configure the search suggest box.
 * The following attributes can be configured there:</p>
 * <ul>
 * <li><code>data-sources</code> (optional): Comma delimited list of search sources</li>
 * <li><code>data-resultsPerSource</code> (optional): Number of results per source (default 3. Ignored if maxResults is set)</li>
 * <li><code>data-maxResults</code> (optional): Maximum number of results to show (If this parameter is set, then resultsPerSource is ignored)</li>
 * <li><code>data-placeholder</code> (optional): The placeholder text.</li>
 * </ul>
 */
public class SetupSearch extends SimpleSuggestBox<Options,TractionSuggestOracle<Options>> {
    /**
     * Base options for the setup search box: Escape hides the list, closing the popup does not
     * accept a suggestion, and focusing the field shows suggestions right away.
     */
    public static abstract class Configuration extends SimpleSuggestBoxOptions {
        public Configuration() {
            setHideSuggestionsOnEscape(true);
            setAcceptOnAutoClose(false);
            setShowSuggestionsOnFocus(true);
        }

        /**
         * Return the search sources
         * @return
         */
        public abstract String getSources();

        /**
         * Return the number of results per source
         * @return
         */
        public abstract String getResultsPerSource();

        /**
         * Return the maximum number of results
         * @return
         */
        public abstract String getMaxResults();

        /**
         * Return the 'Loading ...'
         * @return
         */
        public abstract String getLoadingText();

        /**
         * Indicate whether auto-completion is enabled
         * @return
         */
        public boolean isCompletionEnabled(String query) {
            // Returning true for every query keeps completion on; subclasses can switch it off for
            // particular queries.
            return true;
        }

        /**
         * Indicate whether showAll and showAllByRegExp links should be returned, defaults to true.
         * @return
         */
        public boolean includeShowAllLinks() {
            return true;
        }

        /**
         * Set any additional variables needed to query the template.
         * The query, sources, resultsPerSource, maxResults and includeShowAllLinks variables
         * are already filled in from the getters in this class when this is called.
         *
         * @param query
         * @param variables
         */
        public abstract void setVariables(String query, HashMap<String, String> variables);

        /**
         * The SDL entrypoint to use to search.
         *
         * The following parameters are passed:
         * <ul>
         * <li>query - the query to search for</li>
         * <li>sources - the search sources in a comma delimited list</li>
         * <li>resultsPerSource - The number of results per source (only when maxResults is not set)</li>
         * <li>maxResults - Stop showing results after this number is reached.</li>
         * <li>includeShowAllLinks - whether the show all links should be returned</li>
         * <li>any variables added by setVariables, such as resultLinkTargetType</li>
         * </ul>
         *
         * @return The entry point to use (Module#entryPoint).
         */
        public String getSdlEntryPoint() {
            // Default SDL entry point that receives the variables built in
            // SetupSearchOracle.getSuggestions.
            return "com.bralatix.sdl.all.unifiedsearch_#rpc";
        }

        public boolean focusSearchFieldByDefault() {
            // the search control in setup defaults to getting the focus
            return true;
        }
    }

    /**
     * An oracle to bind the 'simple' unified search ajax call and the suggest box
     */
    public static class SetupSearchOracle extends TractionSuggestOracle<Options> {
        private final Configuration config;

        /**
         * The oracle reads every value from this configuration on each request, so changes to what
         * the getters return show up on the next keystroke.
         */
        public SetupSearchOracle(Configuration config) {
            this.config = config;
        }

        @Override
        public void getSuggestions(String query, int limit) {
            // The current list is hidden first so stale results from the previous query do not
            // stay on screen while the new request is running.
            control.hideSuggestionList();

            HashMap<String, String> variables = new HashMap<String, String>();
            variables.put("query", query);
            String sources = config.getSources();
            // Sources are only sent when the configuration gives a non-null value; an empty string
            // is still sent as-is.
            if (sources != null)
                variables.put("sources", sources);
            String max = config.getMaxResults();
            // maxResults and resultsPerSource are mutually exclusive: when maxResults is non-null,
            // resultsPerSource is never sent, even if it is configured.
            if (max != null) {
                variables.put("maxResults", max);
            } else {
                String resultsPerSource = config.getResultsPerSource();
                if (resultsPerSource != null)
                    variables.put("resultsPerSource", resultsPerSource);
            }
            // Always sent as the text "true" or "false".
            variables.put("includeShowAllLinks", String.valueOf(config.includeShowAllLinks()));
            // Called last, so setVariables can overwrite any key already filled in above.
            config.setVariables(query, variables);

            // Each request gets its own callback that carries its query, so results are reported
            // against the query that produced them.
            ServiceFactory.getSdkService().evalSdlTemplate(config.getSdlEntryPoint(),
                variables, config.getCurrentViewState(), config.getCurrentSkinName(), new ResultsAsyncCallback(query));
        }

        public final class ResultsAsyncCallback implements AsyncCallback<String> {
            private final String query;

            public ResultsAsyncCallback(String query) {
                this.query = query;
            }

            public final void onSuccess(String result) {
                // parseStrict is applied to the raw server string; the suggestions are read from
                // its "results" list.
                Options options = Options.parseStrict(result);
                gotSuggestions(query, options.getOptionsList("results"));
            }

            /**
             * Failures are dropped: the list stays hidden and no error is shown.
             */
            public final void onFailure(Throwable caught) {
            }
        }

        @Override
        public String getResultName(String query, Options result) {
            return result.getString("html");
        }

        @Override
        public String getResultValue(Options result) {
            // Falls back to the loading text when a result has no "value" field.
            return result.getString("value", config.getLoadingText());
        }
    }

    public SetupSearch(Configuration config) {
        super(new SetupSearchOracle(config), config);
    }
}
