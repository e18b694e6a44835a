/*
 * Proxy type that answers every conversion and claim check by evaluating a named SDL template
 * block. Each public method passes its one argument as an SDL variable, with null turned into an
 * empty string, and the block's trimmed output becomes the result. Claim checks read that output
 * as a boolean with false as the fallback. getTemplateSpec finds the block through the current or
 * preferred search engine. getEvaluator then makes any given engine current in the evaluator's
 * scope before the block runs.
 */
package com.bralatix.sdk.config;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SdlProxyType extends ProxyType {

    public SdlProxyType(Configuration config) {
        super(config);
    }

    @Override
    public String getUrlForProxyId(Context context, String proxyId) {
        // URL and proxy-id lookups pass no engine, so getEvaluator leaves the evaluator's current
        // search engine as it is.
        return getEvalResult(context, null, "getUrlForProxyId",
                             ImmutableMap.of("proxyId",
                                             StringUtils.defaultString(proxyId)));
    }

    @Override
    public String getProxyIdForUrl(Context context, String url) {
        return getEvalResult(context, null, "getProxyIdForUrl",
                             ImmutableMap.of("url", StringUtils.defaultString(url)));
    }

    @Override
    public String getProxyIdForDocumentId(Context context, SearchEngine engine, String documentId) {
        // The engine is passed on, so the document-id blocks run with that engine current in the
        // evaluator's scope.
        return getEvalResult(context, engine, "getProxyIdForDocumentId",
                             ImmutableMap.of("documentId",
                                             StringUtils.defaultString(documentId)));
    }

    @Override
    public String getDocumentIdForProxyId(Context context, SearchEngine engine, String proxyId) {
        return getEvalResult(context, engine, "getDocumentIdForProxyId",
                             ImmutableMap.of("proxyId", StringUtils.defaultString(proxyId)));
    }

    @Override
    public boolean claimsProxyId(Context context, String proxyId) {
        // false is handed to NativeTypeConversion as the fallback for output that does not read as
        // a boolean, including the null that getEvalResult returns after blank output or an error.
        return getEvalResultAsBoolean(context, null, "claimsProxyId",
                                      ImmutableMap.of("proxyId", StringUtils.defaultString(proxyId)), false);
    }

    @Override
    public boolean claimsUrl(Context context, String url) {
        return getEvalResultAsBoolean(context, null, "claimsUrl",
                                      ImmutableMap.of("url", StringUtils.defaultString(url)), false);
    }

    @Override
    public boolean claimsDocumentId(Context context, SearchEngine engine, String documentId) {
        return getEvalResultAsBoolean(context, engine, "claimsDocumentId",
                                      ImmutableMap.of("documentId",
                                                      StringUtils.defaultString(documentId)), false);
    }

    /**
     * The template spec is resolved from the context's scope before the given engine is installed
     * in the evaluator's scope. So the passed engine affects only evaluation, not which template
     * is chosen. The engine is set only when it differs from the one the scope already holds.
     */
    protected final SdlEvaluator getEvaluator(final Context context, final SearchEngine engine, final String blockName, final Map<String, ?> variables) {
        final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, getTemplateSpec(context, blockName));
        evaluator.setVariables(variables);

        if (engine != null) {
            final Scope scope = evaluator.getScope();
            final SearchEngine current = scope.getCurrent(SearchEngine.class);

            if (!Objects.equals(engine, current)) {
                SearchEngineTag.setCurrentSearchEngine(scope, engine);
            }
        }

        return evaluator;
    }

    /**
     * Blank or whitespace-only output becomes null. Any exception, whether from creating the
     * evaluator or from running it, is logged to the proxies debug channel and also yields null,
     * so callers cannot tell a failure from empty output.
     */
    protected final String getEvalResult(final Context context, final SearchEngine engine, final String blockName, final Map<String, ?> variables) {
        try {
            final SdlEvaluator evaluator = getEvaluator(context, engine, blockName, variables);

            return StringUtils.trimToNull(evaluator.eval());
        }
        catch(final Exception e) {
            Debug.logWarning(Debug.proxies, e, "Unexpected error evaluating " + blockName + " for proxy type " + getName());
            return null;
        }
    }

    protected final boolean getEvalResultAsBoolean(final Context context, final SearchEngine engine, final String blockName, final Map<String, ?> variables, final boolean defaultValue) {
        // The string result, possibly null, goes straight to the boolean conversion with the
        // caller's default.
        final String s = getEvalResult(context, engine, blockName, variables);

        return NativeTypeConversion.stringToBoolean(s, defaultValue);
    }

    /**
     * Runs the block only for its effects on the scope and discards its output, then reads the
     * named variable from the evaluator's scope. Errors are logged and give null.
     */
    protected final Object getVariable(final Context context, final SearchEngine engine, final String blockName, final Map<String, ?> variables, final String resultVariableName) {
        try {
            final SdlEvaluator evaluator = getEvaluator(context, engine, blockName, variables);
            evaluator.evalIgoringOutput();

            return evaluator.getScope().getVariable(resultVariableName);
        }
        catch(final Exception e) {
            Debug.logWarning(Debug.proxies, e, "Unexpected error retrieving variable " + resultVariableName + " for proxy type " + getName());
            return null;
        }
    }



    /**
     * Prefers the engine in the context's current scope, then the user's preferred engine. The
     * chosen engine maps this type and block to a template spec. Only when neither exists is the
     * spec built from this type's own template root.
     */
    protected final String getTemplateSpec(final Context context, String blockName) {
        // Use the current search engine, otherwise fall back to the default.
        SearchEngine engine = context.getCurrentScope().getCurrent(SearchEngine.class);

        if (engine == null) {
            engine = context.getUser().getUserPreferences(context).getSearchEngine();
        }

        final String ret;

        if (engine != null) {
            ret = engine.getSearchResultRenderingSdlTemplateSpec(context, this, blockName);
        }
        else {
            // With no engine at all, the block is addressed as root#block, e.g.
            // "com.bralatix.sdl.proxy.foo#claimsUrl".
            ret = getTemplateRootSpec() + "#" + blockName;
        }

        return ret;
    }
}
