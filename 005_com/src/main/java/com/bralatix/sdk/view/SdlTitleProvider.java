/*
 * Produces page titles by evaluating SDL templates taken from the view's "title" configuration
 * namespace. init must run first: it loads the html, page, section and description templates, each
 * defaulting to empty. Each getter builds an evaluator through the context's SDL factory; the page
 * title and description also pass a "format" variable. The subclass can then adjust or veto the
 * scope through modifyScope. An invalid template or a vetoed scope yields the localized "Error"
 * string in place of a title.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Title provider that is backed by user-defined SDL.
 */
public abstract class SdlTitleProvider extends TitleProvider {

    /**
     * These fields are volatile, so values written in init are visible to threads that later read
     * them.
     */
    private volatile String htmlTitle;

    private volatile String pageTitle;

    private volatile String sectionTitle;

    private volatile String description;

    @Override
    public void init(Context context) {
        super.init(context);
        GetProperty titleConfig = context.getViewAssembly().getConfiguration().getNamespace("title");
        htmlTitle = SimpleProperties.loadString(titleConfig, "html", "");
        pageTitle = SimpleProperties.loadString(titleConfig, "page", "");
        sectionTitle = SimpleProperties.loadString(titleConfig, "section", "");
        description = SimpleProperties.loadString(titleConfig, "description", "");
    }

    @Override
    public final String getHtmlTitle() throws IOException {
        return getSdlEvalResult(htmlTitle);
    }

    @Override
    public final String getSectionTitle() throws IOException {
        return getSdlEvalResult(sectionTitle);
    }

    @Override
    public final String getPageTitle() throws IOException {
        // The no-argument form evaluates the page template with format "html".
        return getPageTitle("html");
    }

    @Override
    public final String getPageTitle(String format) throws IOException {
        return getSdlEvalResult(pageTitle, Collections.singletonMap("format", format));
    }

    @Override
    public final String getPageDescription(String format) throws IOException {
        return getSdlEvalResult(description, Collections.singletonMap("format", format));
    }

    @Override
    public boolean allowsURLParameterOverride() {
        return false;
    }

    private final String getSdlEvalResult(String template) {
        // The empty map means the template receives no extra variables.
        return getSdlEvalResult(template, Collections.<String, Object> emptyMap());
    }

    private final String getSdlEvalResult(String template, Map<String, ?> variables) {
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, template);
        // An invalid evaluator is logged with its template text and produces the localized error
        // string rather than throwing.
        if (!sdlEval.isValid()) {
            Debug.logWarning("Title template '" + template + "' could not be found.");
            return i18n.core("Error");
        }
        sdlEval.setVariables(variables);
        if (modifyScope(sdlEval.getScope())) {
            return sdlEval.eval();
        }
        return i18n.core("Error");
    }

    /**
     * Modify the supplied scope for SDL evaluation as necessary.
     *
     * @param scope the scope passed into the provider after having been
     * modified by the title factory.
     *
     * @return <code>true</code> if the scope should be used for the title,
     * or <code>false</code> if a default title should be returned instead.
     */
    protected abstract boolean modifyScope(Scope scope);
}
