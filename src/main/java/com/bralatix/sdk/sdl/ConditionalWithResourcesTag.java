package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.ResourceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A conditional tag that tries to load a resource.
 * <ol>
 * <li>If {@link #tryToLoadResource(Scope)} succeeds, the true children are evaluated while the resource is still open.</li>
 * <li>Otherwise, the failure is handled according to its failure mode, and the false children are evaluated.</li>
 * </ol>
 */
@Beta
public abstract class ConditionalWithResourcesTag extends ConditionalTag {
	
	/**
	 * The same names are used as tag attributes and as keys under the "default" configuration
	 * namespace.
	 */
	public static final String ATTR_SETUP_FAILED = "setupFailed", ATTR_OPEN_FAILED = "openFailed", ATTR_CONFIRM_FAILED = "confirmFailed";
	
	/** For resources which do not have any resource to return. */
	public static final Resource.LoadAttemptResult SUCCESSFUL_RESULT_NO_RESOURCE = ResourceUtil.createSuccessfulResult(new AutoCloseable() {
		@Override public final void close() {/* don't do anything - there is no resource */}
	});
	
	/**
	 * These stay null until setConfiguration runs. Unknown or missing configured values fall back
	 * to WARNING for setup and open, and IGNORE for confirm.
	 */
	private volatile FailureMode defaultSetupFailureMode, defaultOpenFailureMode, defaultConfirmationFailureMode;
	
	public ConditionalWithResourcesTag(Configuration config) {
		super(config);
		Configuration defaults = config.getNamespace("default");
		defaultSetupFailureMode = ObjectsUtil.enumFromString(FailureMode.class, defaults.getProperty(ATTR_SETUP_FAILED), FailureMode.WARNING);
		defaultOpenFailureMode = ObjectsUtil.enumFromString(FailureMode.class, defaults.getProperty(ATTR_OPEN_FAILED), FailureMode.WARNING);
		defaultConfirmationFailureMode = ObjectsUtil.enumFromString(FailureMode.class, defaults.getProperty(ATTR_CONFIRM_FAILED), FailureMode.IGNORE);
	}
	
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		scope = getScopeForEvaluation(scope);
		
		Resource.LoadAttemptResult result = tryToLoadResource(scope);
		if (result.wasSuccessful()) {
			// The resource stays open only while the true children are evaluated. It is closed
			// even if evaluation throws.
			try (Resource resource = result.getResource()) {
				evalTrueChildren(scope, out);
			}
		} else {
			// The failure is handled before the false children run.
			onFailed(scope, result);
			evalFalseChildren(scope, out);
		}
	}
	
	@Override
	protected boolean requiresNewScopeForEvaluation() {
		return true;
	}
	
	public abstract Resource.LoadAttemptResult tryToLoadResource(Scope scope);
	
	private final void onFailed(Scope scope, Resource.LoadAttemptResult failedResult) {
		// here, we use custom logic to handle the failure based on the failure mode
		FailureMode mode;
		String opDesc;
		// Any error type other than OPEN or CONFIRM is handled as a setup failure.
		switch (failedResult.getErrorType()) {
			case OPEN:
				mode = getOpenFailureMode(scope);
				opDesc = "Resource Open";
				break;
			case CONFIRM:
				mode = getConfirmFailureMode(scope);
				opDesc = "Resource confirmation";
				break;
			default:
				mode = getSetupFailureMode(scope);
				opDesc = "Resource setup";
				break;
		}
		onFailed(scope, failedResult.getFatalException(), mode, opDesc);
	}
	
	/** Used when the resource failed to be loaded.
	 * 
	 * By default, checks for {@link #ATTR_SETUP_FAILED} attribute, and falls back to the Tag defaults. */
	protected FailureMode getSetupFailureMode(Scope scope) {
		// The tag attribute wins over the configured default. An unparsable value falls back to
		// the default.
		return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_SETUP_FAILED, scope), getDefaultSetupFailureMode(scope));
	}
	
	/** Used when the resource was loaded but the open operation failed.
	 * 
	 * By default, checks for {@link #ATTR_OPEN_FAILED} attribute, and falls back to the Tag defaults. */
	protected FailureMode getOpenFailureMode(Scope scope) {
		return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_OPEN_FAILED, scope), getDefaultOpenFailureMode(scope));
	}
	
	/** Used when the resource was opened successfully or partially but the confirmation operation fails.
	 * 
	 * By default, checks for {@link #ATTR_CONFIRM_FAILED} attribute, and falls back to the Tag defaults. */
	protected FailureMode getConfirmFailureMode(Scope scope) {
		return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_CONFIRM_FAILED, scope), getDefaultConfirmFailureMode(scope));
	}
	
	protected FailureMode getDefaultSetupFailureMode(Scope scope) {
		return defaultSetupFailureMode;
	}
	
	protected FailureMode getDefaultOpenFailureMode(Scope scope) {
		return defaultOpenFailureMode;
	}
	
	protected FailureMode getDefaultConfirmFailureMode(Scope scope) {
		return defaultConfirmationFailureMode;
	}
	
}
