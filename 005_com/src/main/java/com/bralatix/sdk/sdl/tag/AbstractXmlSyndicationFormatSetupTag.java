package com.bralatix.sdk.sdl.tag;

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
import com.bralatix.sdk.util.XMLCharacterStringWriter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A base class for tags that setup the current scope for generating syndication
 * output in XML format.
 * 
 * Provides common functionality for adjusting preferences from the current view config.
 *
 */
public abstract class AbstractXmlSyndicationFormatSetupTag extends Tag {
    protected AbstractXmlSyndicationFormatSetupTag(Configuration config) {
        super(config);
    }


    /**
     * Attempt to load a boolean value stored in the specified URL parameter and
     * user agent configuration. In order of preference: the URL parameter takes precedence
     * over the user agent configuration, which takes precedence over the default value.
     * 
     * @param scope the current scope.
     * @param urlParamName the name of the URL parameter to check.
     * @param uaPropName the name of the user agent configuration property to check.
     * @param defaultValue the default value to return if the value is not configured elsewhere.
     * @return the configured boolean value (one of url parameter, user agent config property,
     *         default property).
     */
    protected static final boolean loadUrlParameterOrUaConfigBoolean(final Scope scope, final String urlParamName,
                    final String uaPropName, final boolean defaultValue) {
        // The user agent value is computed first and passed as the fallback, so the URL parameter
        // only wins when it is present; the default applies only when neither source holds the
        // property.
        return SimpleProperties.loadBoolean(scope.getContext().getUrl(), urlParamName,
                        SimpleProperties.loadBoolean(scope.getContext().getUserAgent(), uaPropName, defaultValue));
    }

    /**
     * Attempt to load an integer value stored in the specified URL parameter and
     * skin configuration. In order of preference: the URL parameter takes precedence
     * over the skin configuration, which takes precedence over the default value.
     * 
     * @param scope the current scope.
     * @param urlParamName the name of the URL parameter to check.
     * @param skinPropName the name of the skin configuration property to check.
     * @param defaultValue the default value to return if the value is not configured elsewhere.
     * @return the configured integer value (one of url parameter, skin config property, default
     *         property).
     */
    protected static final int loadUrlParameterOrSkinConfigInt(final Scope scope, final String urlParamName,
                    final String skinPropName, final int defaultValue) {
        // Same precedence as the boolean loader, but the middle layer is the skin configuration
        // rather than the user agent.
        return SimpleProperties.loadInt(scope.getContext().getUrl(), urlParamName,
                        SimpleProperties.loadInt(scope.getContext().getViewAssembly().getSkin().getConfiguration(),
                                        skinPropName, defaultValue));
    }

    /**
     * Modifies the current scope appropriately for processing the tag, then evaluates
     * tag body.
     * 
     * @param scope the scope to use for the evaluation.
     * @param out the output stream to write to.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // A child scope is created so the adjusted journal request, URL generator and saved
        // properties stay local to this tag's body and do not leak to siblings.
        Scope s = scope.create(this);
        modifyScope(s);
        // Children write through an XML-escaping wrapper, so body output is encoded for XML rather
        // than written raw.
        evalChildren(s, XMLCharacterStringWriter.createDefaultInstanceWithPrintWriterWrapper(out));
    }

    /**
     * Returns the effective view type for the specified configured view type. Usually returns the
     * same view type, but may return a different value depending on whether the journal request
     * targets any sections.
     * 
     * @param viewType the name of the configured view type.
     * @param jrequest the current journal request.
     * @return the effective view type.
     */
    protected final String getEffectiveViewType(final String viewType, final CJournalRequest jrequest) {
        String effectiveViewType = viewType;

        // Any view name ending in "search" maps to "extsearch", and this check runs before the
        // switch, so such names never reach the section cases.
        if (viewType.endsWith("search")) {
            effectiveViewType = "extsearch";
        } else {            
            switch (effectiveViewType) {
            case "np":
            case "dashboard":
            case "home":
                // Section-oriented views with no target sections fall back to a
                // reverse-chronological listing; with sections they keep their own name.
                if (CollectionsUtil.isNullOrEmpty(jrequest.getTargetSections())) {
                    effectiveViewType = "rchron";
                }
                break;
                
            case "userprofile":
                // A user profile without target sections becomes an authored-by listing.
                if (CollectionsUtil.isNullOrEmpty(jrequest.getTargetSections())) {
                    effectiveViewType = "authoredby";
                }
                break;

            }
        }

        return effectiveViewType;
    }

    /**
     * An enumeration of possible results types.
     */
    protected enum ResultsType {
        DEFAULT,
        SECTION,
        EXTSEARCH,
    }

    /**
     * Returns the results type for the specified view type.
     * 
     * @param viewType the name of the view type.
     * @return the results type for the view type.
     */
    protected final ResultsType getResultsType(final String viewType) {
        ResultsType resultsType = ResultsType.DEFAULT;

        // Only the effective view type should be passed here; for example "home" with no target
        // sections has already become "rchron" and so yields DEFAULT.
        switch (viewType) {
        case "extsearch":
            resultsType = ResultsType.EXTSEARCH;
            break;

        case "np":
        case "dashboard":
        case "home":
        case "userprofile":
            resultsType = ResultsType.SECTION;
            break;

        }
        return resultsType;
    }

    /**
     * Modifies the current scope appropriately for processing the tag.
     * 
     * @param scope the scope to use for the evaluation.
     */
    private final void modifyScope(final Scope scope) {
        // The journal request is copied so changes here stay out of the parent scope's request
        // until the copy is installed at the end.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        Context context = scope.getContext();
        Configuration viewConfig = context.getViewAssembly().getConfiguration();
        String viewType = getEffectiveViewType(viewConfig.getName(), jreq);
        ResultsType resultsType = getResultsType(viewType);

        jreq.setRenderer(getPreferredRenderer(scope));

        if ("feed".equals(viewType)) {
            // Feed views are forced to volume 'f'.
            jreq.setVolume('f');
        }

        // Ensure the current section is specified when a section-based results type is used
        if (resultsType == ResultsType.SECTION) {
            List<Section> sections = jreq.getTargetSections();
            if (!CollectionsUtil.isNullOrEmpty(sections)) {
                // Only the first target section becomes current; any others are ignored here.
                SectionsTag.setCurrentSection(scope, sections.get(0));
            }
        }

        // Store information about the results type that should be used.
        scope.setVariable("resultsType", resultsType.name().toLowerCase());

        // Use a copy of the current URL with a different fully-qualification mode for generated URLs
        final CTractionUrl currentUrl = scope.getCurrentUrlGenerator().getUrl(context);
        final TractionUrl url = currentUrl.copy();
        // Generated URLs use fully-qualify mode 2, on a copy, so the parent scope's URL generator
        // is left unchanged.
        url.setFullyQualifyMode(2);
        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        setAncestorDepth(context);

        SimpleProperties.saveBoolean(scope, "showlabels", showLabels(scope));
        SimpleProperties.saveBoolean(scope, "showtitle", showTitles(scope));
        SimpleProperties.saveBoolean(scope, "showdetails", showDetails(scope));
        SimpleProperties.saveInt(scope, "entriesMin", getMin(scope));
        SimpleProperties.saveInt(scope, "entriesMax", getMax(scope));

        SimpleProperties.saveString(scope, "viewtype", viewType);        
        // The SDL view type can be overridden by the view configuration's "viewtype" property,
        // while "viewtype" itself always holds the effective type.
        SimpleProperties.saveString(scope, "sdlviewtype",
                        SimpleProperties.loadString(viewConfig, "viewtype", viewType));

        if (resultsType == ResultsType.EXTSEARCH) {
            SearchEngine<?, ?> engine = ViewSearchEngine.getSearchEngineForViewType(context);

            // A missing or unavailable search engine aborts rendering with an exception instead of
            // producing an empty feed.
            if (engine == null) {
                throw new MessageException();
            }

            if (! engine.isAvailable()) {
                throw new MessageException();
            }

            SearchEngineTag.setCurrentSearchEngine(scope, engine);
        } else {
            SimpleProperties.saveString(scope, "entriesType", SimpleProperties.loadString(viewConfig, "entries_type", viewType));

            // For non-search views a view-configured find spec may replace or narrow the request's
            // search.
            SearchExpression search = getSearchExpression(jreq);
            if (search != null) {
                jreq.setSearch(search);
                jreq.setSearchActive(true);
            }
        }

        // Installed last, so every change above is applied before the body sees the request.
        scope.setCurrentJournalRequest(jreq);
    }

    /**
     * Evaluates SDL transformation (#setancestordepth) to set the ancestor depth (using the
     * user's preference for displaying parent and grandparent comments in RSS feeds).
     * 
     * @param context the context to use for the evaluation.
     */
    protected final void setAncestorDepth(final Context context) {
        SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(
                        context, "com.bralatix.sdl.modern.plain#setancestordepth");

        // The template reads the user preference named here to decide how many parent comments to
        // include.
        eval.setVariable("userpref", "newsfeed_comment_ancestry");

        if (eval.isValid()) {
            try {
                // Output goes to a null writer; only the template's side effects matter.
                eval.eval(context.getSdkFactory().createNullPrintWriter());
            } catch (IOException e) {
                Debug.logWarning(Debug.sdl, e,
                                "Failed to evaluate SDL template for ancestor depth preference "
                                                + '(' + getName() + ')');
            }            
        } else {
            Debug.logWarning("Failed to set ancestor depth for RSS feed generation "
                            + '(' + getName() + ").");     
        }
    }

    /**
     * Returns the preferred renderer.
     * 
     * @param scope the current scope.
     * @return the preferred renderer.
     */
    protected String getPreferredRenderer(final Scope scope) {
        return SimpleProperties.loadString(scope.getContext().getViewAssembly().getSkin().getConfiguration(),
                        "renderer", "rsshtml");
    }

    /**
     * Returns true iff labels should be shown.
     * 
     * @param scope the current scope.
     * @return true iff labels should be shown.
     */
    protected boolean showLabels(final Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showlabels", "newsfeed.show_labels", true);
    }

    /**
     * Returns true iff titles should be shown.
     * 
     * @param scope the current scope.
     * @return true iff titles should be shown.
     */
    protected boolean showTitles(final Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showtitle", "newsfeed.show_title_in_item", true);
    }

    /**
     * Returns true iff details should be shown.
     * 
     * @param scope the current scope.
     * @return true iff details should be shown.
     */
    protected boolean showDetails(final Scope scope) {
        return loadUrlParameterOrUaConfigBoolean(scope, "showdetails", "newsfeed.show_details", true);
    }

    /**
     * Returns the minimum limit for the number of entries that should be fetched.
     * 
     * @param scope the current scope.
     * @return the minimum limit.
     */
    protected int getMin(final Scope scope) {
        // -1 is the default when neither URL nor skin sets a value.
        return loadUrlParameterOrSkinConfigInt(scope, "min", "rss.min.entries", -1);
    }

    /**
     * Returns the maximum limit for the number of entries that should be fetched.
     * 
     * @param scope the current scope.
     * @return the maximum limit.
     */
    protected int getMax(final Scope scope) {
        return loadUrlParameterOrSkinConfigInt(scope, "max", "rss.max.entries", -1);
    }

    /**
     * Returns the search expression to use for the view.
     * 
     * @param jrequest the journal request to used.
     * @return the search expression to use, or null.
     */
    protected SearchExpression getSearchExpression(final CJournalRequest jrequest) {
        Context context = jrequest.getContext();
        String fromViewConfig = SimpleProperties.loadString(
                        context.getViewAssembly().getConfiguration(), "entries_find", "");

        if (!StringUtils.isBlank(fromViewConfig)) {
            User user = jrequest.getTargetUser();
            // The user name is substituted as argument {0}; MessageFormat also treats quotes and
            // braces in the spec as syntax.
            if (user != null) {
                fromViewConfig = MessageFormat.format(fromViewConfig, user.getName());   
            }
            
            if (jrequest.getSearchActive()) {
                // An active search is combined with the configured spec by a prefix-form "and", so
                // both conditions must hold.
                return createSearchExpression(jrequest, "(and " + fromViewConfig
                                + ' ' + jrequest.getSearch().getPrefixExpression() + ')');
            } else {
                return createSearchExpression(jrequest, fromViewConfig);
            }
        }

        return null;
    }

    /**
     * Creates search expression from the specified prefix string.
     * 
     * @param jrequest the journal request to be used to obtain the context and the projects.
     * @param findSpec the prefix search expression string.
     * @return a search expression created from the specified prefix string , or null if 
     *         the expression cannot be created.
     */
    private final SearchExpression createSearchExpression(final CJournalRequest jrequest, final String findSpec) {
        try {
            return jrequest.getContext().getSdkFactory()
                            .createPrefixExpression(findSpec, jrequest.getProjects(), jrequest.getContext());
        } catch (InvalidSearchException e) {
            // Invalid specs are logged and yield null, which leaves the request's search
            // unchanged.
            Debug.logWarning(Debug.sdl, e, "Failed to create prefix search expression from " + findSpec);
        }

        return null;
    }
}
