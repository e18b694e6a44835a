/*
 * Implements each proxy mapping and claim by evaluating an Sdl template block named after the
 * method, with the method's argument bound as a variable. Every public override goes through
 * getEvalResult, which builds an evaluator with getEvaluator, evaluates it and trims the output.
 * The claim methods then turn that string into a boolean with false as the default.
 * getTemplateSpec chooses where the block comes from, and getEvaluator can replace the evaluator's
 * current search engine first. Evaluation errors are logged and become null, so callers see no
 * mapping instead of an exception.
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

import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A proxy type whose mappings and claims are computed by evaluating named Sdl
 * template blocks.
 */
public class SdlProxyType extends ProxyType {

	@Override
	public String getUrlForProxyId(Context context, String proxyId) {
		// StringUtils.defaultString turns a null argument into an empty string, because Guava's
		// ImmutableMap.of rejects null values; the block therefore always sees a proxyId variable.
		return getEvalResult(context, null, "getUrlForProxyId", ImmutableMap.of(
			"proxyId", StringUtils.defaultString(proxyId)
		));
	}

	@Override
	public String getProxyIdForUrl(Context context, String url) {
		return getEvalResult(context, null, "getProxyIdForUrl", ImmutableMap.of(
			"url", StringUtils.defaultString(url)
		));
	}

	@Override
	public String getProxyIdForDocumentId(Context context, SearchEngine<?,?> engine, String tractionDocId) {
		// The engine is passed on so the block runs with it as the current search engine; the
		// argument is exposed to Sdl under the name documentId.
		return getEvalResult(context, engine, "getProxyIdForDocumentId", ImmutableMap.of(
			"documentId", StringUtils.defaultString(tractionDocId)
		));
	}

	@Override
	public String getDocumentIdForProxyId(Context context, SearchEngine<?,?> engine, String proxyId) {
		return getEvalResult(context, engine, "getDocumentIdForProxyId", ImmutableMap.of(
			"proxyId", StringUtils.defaultString(proxyId)
		));
	}

	@Override
	public boolean claimsProxyId(Context context, String proxyId) {
		// false is the default handed to NativeTypeConversion.stringToBoolean for the string from
		// getEvalResult, which is null when evaluation fails or the output is blank.
		return getEvalResultAsBoolean(context, null, "claimsProxyId", ImmutableMap.of(
			"proxyId", StringUtils.defaultString(proxyId)
		), false);
	}

	@Override
	public boolean claimsUrl(Context context, String url) {
		return getEvalResultAsBoolean(context, null, "claimsUrl", ImmutableMap.of(
			"url", StringUtils.defaultString(url)
		), false);
	}

	@Override
	public boolean claimsDocumentId(Context context, SearchEngine<?,?> engine, String documentId) {
		return getEvalResultAsBoolean(context, engine, "claimsDocumentId", ImmutableMap.of(
			"documentId", StringUtils.defaultString(documentId)
		), false);
	}

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

	protected final SdlEvaluator getEvaluator(Context context, SearchEngine<?,?> engine, String blockName,
			Map<String,?> variables) {
		// The template spec is resolved on every call from the current scope and user, so the same
		// block name can resolve to different templates for different engines.
		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(
			context, getTemplateSpec(context, blockName));
		evaluator.setVariables(variables);
		// A null engine leaves whatever engine the evaluator's scope already holds.
		if (engine != null) {
			// If the engine doesn't match what's in scope, set it
			Scope scope = evaluator.getScope();
			SearchEngine<?,?> current = scope.getCurrent(SearchEngine.class);
			// Objects.equals also copes with a null current engine; the engine is set only when
			// the two differ.
			if (!Objects.equals(engine, current)) {
				SearchEngineTag.setCurrentSearchEngine(scope, engine);
			}
		}
		return evaluator;
	}

	protected final String getEvalResult(Context context, SearchEngine<?,?> engine, String blockName,
			Map<String,?> variables) {
		try {
			final SdlEvaluator evaluator = getEvaluator(context, engine, blockName, variables);
			// trimToNull makes blank output count as no result, e.g. output of two spaces and a
			// newline gives null.
			return StringUtils.trimToNull(evaluator.eval());
		} catch (Exception e) {
			// Any exception, including runtime ones from template lookup, is logged under the
			// proxies category and reported as null.
			Debug.logWarning(Debug.proxies, e,
				"Unexpected error evaluating " + blockName + " for proxy type " + getName());
			return null;
		}
	}

	protected final boolean getEvalResultAsBoolean(Context context, SearchEngine<?,?> engine, String blockName,
			Map<String, ?> variables, boolean defaultValue) {
		return NativeTypeConversion.stringToBoolean(
			getEvalResult(context, engine, blockName, variables), defaultValue);
	}

	protected final Object getVariable(Context context, SearchEngine<?,?> engine, String blockName,
			Map<String,?> variables, String resultVariableName) {
		try {
			final SdlEvaluator evaluator = getEvaluator(context, engine, blockName, variables);
			// The block is run only for its side effects, with output discarded, so that the named
			// variable can then be read from the evaluator's scope.
			evaluator.evalIgoringOutput();
			return evaluator.getScope().getVariable(resultVariableName);
		} catch (Exception e) {
			Debug.logWarning(Debug.proxies, e,
				"Unexpected error retrieving variable " + resultVariableName + " for proxy type " + getName());
			return null;
		}
	}

	protected final String getTemplateSpec(Context context, String blockName) {
		// Prefer the template spec supplied by the search engine in scope (or the
		// user's preferred one); otherwise fall back to this proxy type's own
		// template root.
		SearchEngine<?,?> engine = context.getCurrentScope().getCurrent(SearchEngine.class);
		if (engine == null) {
			engine = context.getUser().getUserPreferences(context).getSearchEngine();
		}
		if (engine != null) {
			return engine.getSearchResultRenderingSdlTemplateSpec(context, this, blockName);
		}
		// With no engine the spec is the root followed by '#' and the block, e.g. root 'proxy/x'
		// and block 'claimsUrl' give 'proxy/x#claimsUrl'.
		return getTemplateRootSpec() + "#" + blockName;
	}
}
