package com.bralatix.sdk.feed.output.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.XmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.tag.ViewSearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <rss_setup> and <atom_setup>
 *
 */
public abstract class AbstractXmlSyndicationFormatSetupTag extends Tag {
    
    /**
     * Decides how entries are chosen. EXTSEARCH uses a configured search engine, SECTION limits
     * entries to a target section, and DEFAULT uses the journal request's own settings.
     */
    protected enum ResultsType {
        DEFAULT,
        SECTION,
        EXTSEARCH;
    }
    
    /**
     * Utility method -- loads a boolean from the URL parameter first, then from the user agent configuration, 
     * or using the default value if neither load.
     * 
     * @param pScope Scope to use
     * @param paramName Parameter name to use when fetching from the URL
     * @param propName Property name to use when fetching the parameter from the user agent
     *            configuration
     * @param defaultValue Default value
     * @return The first non-null boolean loaded, or the default value.
     */
    protected static final boolean loadUrlParameterOrUaConfigBoolean(final Scope pScope, final String paramName, final String propName,
            final boolean defaultValue) {

        // The inner call supplies the fallback value, so a URL parameter takes precedence over the
        // user agent configuration, which takes precedence over the default.
        return SimpleProperties.loadBoolean(pScope.getContext().getUrl(), paramName,
                SimpleProperties.loadBoolean(pScope.getContext().getUserAgent(), propName, defaultValue));
    }
    
    /**
     * Utility method -- loads an int from the URL parameter first, then from the skin configuration, 
     * or using the default value if neither load.
     * 
     * @param pScope Scope to use
     * @param paramName Parameter name to use when fetching from the URL
     * @param propName Property name to use when fetching the parameter from the skin
     *            configuration
     * @param defaultValue Default value
     * @return The first non-null int loaded, or the default value.
     */
    protected static final int loadUrlParameterOrSkinConfigInt(final Scope pScope, final String paramName, final String propName, final int defaultValue) {
        // Same precedence as the boolean helper, with skin configuration in place of the user
        // agent.
        return SimpleProperties.loadInt(pScope.getContext().getUrl(), paramName,
                SimpleProperties.loadInt(
                        pScope.getContext().getViewAssembly().getSkin().getConfiguration(), propName, defaultValue));
    }

    @Override
    public final void eval(Scope originalScope, PrintWriter out) throws IOException {
        // Create a new scope and fall through...
        Scope localScope = originalScope.create(this);
        // The scope must be fully set up before the children are evaluated, because they read the
        // values saved here.
        modifyScope(localScope);

        // The writer wraps output for XML-safe writing, for use on a single thread.
        PrintWriter safeWriter = SingleThreadPrintWriter.createInstance(XmlUtil.createSafeWriter(out));
        try {
            evalChildren(localScope, safeWriter);
        } finally {
            // The flush runs in the finally block, so buffered output is written even if a child
            // throws.
            safeWriter.flush();
        }
    }
    
    private final static String EXT_SEARCH = "extsearch";

    /**
     * Returns the effective view type for the given configuration (which is used to
     * generate the output).
     * 
     * @param configName
     *            Configuration name, may be null
     * @param jrequest
     *            JournalRequest
     * @return The highest-level 'parent' view when the entries of the given type would be shown,
     *         or null if the configuration name is null.
     */
    protected final String getEffectiveViewType(final String configName, final CJournalRequest jrequest) {
        if (configName == null) {
            // We can't determine this
            return null;
        }

        // Any configuration name ending in "search", for example "extsearch", is mapped to the
        // external search view.
        if (configName.endsWith("search")) {
            return EXT_SEARCH;
        }

        final String result;
        switch (configName) {
        case "np":
        case "dashboard":
        case "home":
            // With no target sections these views end up as the reverse-chronological view. With
            // target sections they keep their own name.
            if (CollectionsUtil.isNullOrEmpty(jrequest.getTargetSections())) {
                // End up in 'rchron'
                result = "rchron";
            }
            else {
                result = configName;
            }
            break;
        case "userprofile":
            // Profile pages without target sections show the entries authored by the user.
            if (CollectionsUtil.isNullOrEmpty(jrequest.getTargetSections())) {
                // End up in 'authoredby'
                result = "authoredby";
            }
            else {
                result = configName;
            }
            break;
        default:
            result = configName;
        }
        return result;
    }
    
    /**
     * Returns the {@code ResultsType} for the given effective view type.  
     * 
     * @param viewType
     * @return DEFAULT for a null or unrecognized view type.
     * 
     * @see #getEffectiveViewType(String, CJournalRequest)
     */
    protected final ResultsType getResultsType(final String viewType) {
        if (viewType == null) {
            return ResultsType.DEFAULT;
        }
        final ResultsType result;
        switch (viewType) {
        // Not us -- jrequest doesn't apply
        case EXT_SEARCH:
            result = ResultsType.EXTSEARCH;
            break;
        case "np": 
        case "dashboard": 
        case "home": 
        case "userprofile":
            result = ResultsType.SECTION;
            break;
        default:
            result = ResultsType.DEFAULT;
        }
        return result;
    }

    /**
     * Modifies the scope to setup how the RSS feed will be generated.
     * 
     * @param localScope
     *            Scope
     * @throws MessageException
     *             If the selected search engine is missing or unavailable.
     */
    private final void modifyScope(final Scope localScope) {

        // The request is copied so that changes here do not leak into the enclosing scope's
        // journal request.
        JournalRequest jreq = localScope.getCurrentJournalRequest().copy();
        
        // Map view type to configuration views.
        final Context context = localScope.getContext();
        Configuration viewConfig = context.getViewAssembly().getConfiguration();
        String viewType = getEffectiveViewType(viewConfig.getName(), jreq);
        final ResultsType resultsType = getResultsType(viewType);

        // Assemble the JournalRequest
        jreq.setRenderer(getPreferredRenderer(localScope));
        
        // The "feed" view uses volume 'f'.
        if ("feed".equals(viewType)) {
            jreq.setVolume('f');
        }

        if (resultsType == ResultsType.SECTION) {
            List<Section> targets = jreq.getTargetSections();
            // Only the first section is used. With no targets, the current section is left
            // unchanged.
            if (!CollectionsUtil.isNullOrEmpty(targets)){
                // Only use the first section
                localScope.setCurrentSection(targets.getFirst());
            }
        }

        // Stored in lower case, for example "section" or "extsearch", so templates can compare
        // against plain strings.
        localScope.setVariable("resultsType", resultsType.name().toLowerCase());
        
        // Use a copy of the current URL that generates fully qualified URLs
        CTractionUrl currentUrl = localScope.getCurrentUrlGenerator().getUrl(context);
        TractionUrl url = currentUrl.copy();
        // Mode 2 makes the URLs fully qualified. This matters because feed readers resolve links
        // outside the site.
        url.setFullyQualifyMode(2);
        localScope.setCurrentUrlGenerator(url.getUrlGenerator());
        
        // This runs as a side effect on the context rather than on the local scope.
        setAncestorDepth(context);

        // URL parameters override UA Configuration values.
        SimpleProperties.saveBoolean(localScope, "showlabels", showLabels(localScope));
        SimpleProperties.saveBoolean(localScope, "showtitle", showTitles(localScope));
        SimpleProperties.saveBoolean(localScope, "showdetails", showDetails(localScope));
        SimpleProperties.saveInt(localScope, "entriesMin", getMin(localScope));
        SimpleProperties.saveInt(localScope, "entriesMax", getMax(localScope));
        // This may save null when the configuration has no name.
        SimpleProperties.saveString(localScope, "viewtype", viewType);
        
        // The viewtype from the configuration: f.e. 'np', 'dashboard' or 'home' instead of 'rchron', 'authoredby',
        // and 'dateby'.  
        SimpleProperties.saveString(localScope, "sdlviewtype",
                SimpleProperties.loadString(viewConfig, "viewtype", viewType));

        if (resultsType == ResultsType.EXTSEARCH) {
            // Retrieve configured search engine
            SearchEngineTag.SelectedSearchEngine selectedEngine = ViewSearchEngine.getSelectedSearchEngineForViewType(context);
            SearchEngine<?, ?> engine = selectedEngine.getEngine();
            // Both a missing engine and an unavailable engine abort setup with a MessageException.
            if (engine == null) {
                throw new MessageException(); 
            }
            if (!engine.isAvailable()) {
                throw new MessageException();
            }
            
            SearchEngineTag.setCurrentSelectedSearchEngine(localScope, selectedEngine);
        }
        else {
            // Figure out the type of entries
            SimpleProperties.saveString(localScope, "entriesType", 
                    SimpleProperties.loadString(viewConfig, "entries_type", viewType));
            // Now apply the entries_find
            SearchExpression search = getSearchExpression(jreq);
            // A null expression, from a blank spec or an invalid search, leaves the request's
            // existing search unchanged.
            if (search != null) {
                jreq.setSearch(search);
                jreq.setSearchActive(true);
            }
        }

        // The modified copy is installed only in the local scope.
        localScope.setCurrentJournalRequest(jreq);
    }

    /**
     * Sets the ancestor depth to the current user's preference (indicates how many
     * levels of response structure to render in HTML mode).
     * 
     * @param context
     *            Context to use.
     */
    protected final void setAncestorDepth(Context context) {
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context,
                "com.bralatix.sdl.modern.plain#setancestordepth");
        eval.setVariable("userpref", "newsfeed_comment_ancestry");

        // When the template is invalid, a warning is logged and the depth is left unchanged. No
        // exception is raised.
        if (eval.isValid()) {
            try {
                eval.evalIgoringOutput();
            } catch (IOException e) {
                Debug.logWarning(Debug.sdl, e,
                        "Failed to evaluate SDL template for ancestor depth preference (" + getName() + ")");
            }
        }
        else {
            Debug.logWarning("Failed to set ancestor depth for RSS feed generation (" + getName() + ").");
        }

    }

    /**
     * The preferred alternate renderer. Defaults to 'rsshtml'.
     */
    protected String getPreferredRenderer(Scope scope) {
        return SimpleProperties.loadString(scope.getContext().getViewAssembly().getSkin().getConfiguration(),
                "renderer", "rsshtml");
    }

    /**
     * Display labels in the feed's details?
     */
    protected boolean showLabels(Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showlabels", "newsfeed.show_labels", true);
    }

    /**
     * Show links out from the feed details?
     */
    protected boolean showTitles(Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showtitle", "newsfeed.show_title_in_item", true);
    }

    /**
     * Show details other than the body?
     */
    protected boolean showDetails(Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showdetails", "newsfeed.show_details", true);
    }

    /**
     * Min number of items to display (defaults to -1).
     */
    protected int getMin(Scope scope) {
        // -1 is the default when neither the URL nor the skin configuration gives a value.
        return loadUrlParameterOrSkinConfigInt(scope, "min", "rss.min.entries", -1);
    }

    /**
     * Max number of items to display (defaults to -1).
     */
    protected int getMax(Scope scope) {
        return loadUrlParameterOrSkinConfigInt(scope, "max", "rss.max.entries", -1);
    }

    /**
     * Returns a SearchExpression if the configuration requires one.
     * 
     * @param jrequest
     *            JournalRequest to use.
     */
    protected SearchExpression getSearchExpression(CJournalRequest jrequest) {
        Context context = jrequest.getContext();
        String findSpec = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),
                "entries_find", "");

        // The spec is a MessageFormat pattern with the target user's name as {0}, for example
        // "(author {0})" with user "ann" gives "(author ann)". Note that MessageFormat treats
        // single quotes specially.
        if (!StringUtils.isBlank(findSpec)) {
            User user = jrequest.getTargetUser();
            if (user != null) {
                findSpec = MessageFormat.format(findSpec, user.getName());
            }
            // An active search is combined with the spec using AND, so the feed is narrowed
            // further rather than replaced.
            if (jrequest.getSearchActive()) {
                // Combine search with the 'entries_find'
                findSpec = "(and " + findSpec + " " + jrequest.getSearch().getPrefixExpression() + ")";
                return createSearchExpression(jrequest, findSpec);
            }
            else {
                // Set search
                return createSearchExpression(jrequest, findSpec);
            }
        }
        return null;
    }

    private final SearchExpression createSearchExpression(CJournalRequest jrequest, String findSpec) {
        try {
            return jrequest.getContext().getSdkFactory().createPrefixExpression(findSpec, jrequest.getProjects(),
                    jrequest.getContext());
        } catch (InvalidSearchException e) {
            // An invalid spec is logged and yields null, so the caller applies no search.
            Debug.logWarning(Debug.sdl, e, "Failed to create prefix search expression from " + findSpec);
            return null;
        }
    }

}
