package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.ResourceUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A conditional tag that runs its true children only while a loaded resource is open, and its
 * false children when loading fails.
 */
@Beta
public abstract class ConditionalWithResourcesTag extends ConditionalTag {

    public static final String ATTR_SETUP_FAILED = "setupFailed";
    public static final String ATTR_OPEN_FAILED = "openFailed";
    public static final String ATTR_CONFIRM_FAILED = "confirmFailed";

    /**
     * A successful result whose close() does nothing, for subclasses that need no real resource.
     */
    public static final Resource.LoadAttemptResult SUCCESSFUL_RESULT_NO_RESOURCE =
            ResourceUtil.createSuccessfulResult(new AutoCloseable() {
                @Override
                public final void close() {}
            });

    private volatile FailureMode defaultSetupFailureMode;
    private volatile FailureMode defaultOpenFailureMode;
    private volatile FailureMode defaultConfirmFailureMode;

    /**
     * reads the default failure modes for a resource load failure
     */
    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);

        // Defaults come from the "default" namespace; missing or unknown names fall back to
        // WARNING for setup and open, and IGNORE for confirm.
        final Configuration defaults = config.getNamespace("default");

        defaultSetupFailureMode = ObjectsUtil.enumFromString(FailureMode.class, //
                defaults.getProperty(ATTR_SETUP_FAILED), FailureMode.WARNING);

        defaultOpenFailureMode = ObjectsUtil.enumFromString(FailureMode.class, //
                defaults.getProperty(ATTR_OPEN_FAILED), FailureMode.WARNING);

        defaultConfirmFailureMode = ObjectsUtil.enumFromString(FailureMode.class, //
                defaults.getProperty(ATTR_CONFIRM_FAILED), FailureMode.IGNORE);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Evaluation.
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        // Scope is always replaced here, since this class's requiresNewScopeForEvaluation returns
        // true unless overridden.
        if (requiresNewScopeForEvaluation()) { scope = scope.create(this); }

        final Resource.LoadAttemptResult result = tryToLoadResource(scope);
        if (result.wasSuccessful()) {
            // The resource stays open for the whole true-children evaluation and closes even if
            // that throws.
            try (final Resource thisResourceLiveSoAutoCloseInScope = result.getResource()) {
                evalTrueChildren(scope, out);
            }
        } else {
            // The failure is reported before the false children run, and the resource is never
            // closed on this path.
            onFailed(scope, result);
            evalFalseChildren(scope, out);
        }
    }

    /** this override indicates that it needs to have a New Scope Created */
    @Override
    protected boolean requiresNewScopeForEvaluation() {
        return true;
    }

    /**
     * tries to load a resource needed by this tag when it is evaluated.
     * 
     * @param scope the scope calling this object
     * @return the attempt result.
     */
    public abstract Resource.LoadAttemptResult tryToLoadResource(Scope scope);

    /**
     * Wrapper method that is called when the result returned by
     * {@link #tryToLoadResource} does not return a resource. This call is used to
     * log a failure message based on the failure mode for the kind of error.
     * 
     * @param scope        scope directing this evaluation
     * @param failedResult the result returned by {@link #tryToLoadResource}
     */
    private final void onFailed(Scope scope, Resource.LoadAttemptResult failedResult) {
        FailureMode mode;
        String operation;
        // Any error type other than OPEN or CONFIRM is treated as a setup failure.
        switch (failedResult.getErrorType()) {
        case OPEN:
            mode = getOpenFailureMode(scope);
            operation = "Resource Open";
            break;
        case CONFIRM:
            mode = getConfirmFailureMode(scope);
            operation = "Resource confirmation";
            break;
        default:
            mode = getSetupFailureMode(scope);
            operation = "Resource setup";
            break;
        }

        final String opDesc = operation;
        onFailed(scope, failedResult.getFatalException(), mode, opDesc);
    }

    /**
     * Helper method that looks for the {@link #ATTR_SETUP_FAILED} attribute on
     * this tag to convert to a {@link FailureMode}. If not defined, it falls back
     * to {@link #getDefaultSetupFailureMode}.
     * 
     * @param scope scope to resolve attributes against
     */
    protected FailureMode getSetupFailureMode(Scope scope) {
        // A tag attribute wins over the configured default; an unrecognized value uses the
        // default.
        return ObjectsUtil.enumFromString(FailureMode.class, //
                getAttributeValue(ATTR_SETUP_FAILED, scope), getDefaultSetupFailureMode(scope));
    }

    /**
     * Helper method that looks for the {@link #ATTR_OPEN_FAILED} attribute on
     * this tag to convert to a {@link FailureMode}. If not defined, it falls back
     * to {@link #getDefaultOpenFailureMode}.
     * 
     * @param scope scope to resolve attributes against.
     */
    protected FailureMode getOpenFailureMode(Scope scope) {
        return ObjectsUtil.enumFromString(FailureMode.class, //
                getAttributeValue(ATTR_OPEN_FAILED, scope), getDefaultOpenFailureMode(scope));
    }

    /**
     * Simple helper method that will look for the {@link #ATTR_CONFIRM_FAILED} on
     * this tag to covert to an {@link FailureMode}. If not defined, it falls back
     * to {@link #getDefaultConfirmFailureMode}.
     * 
     * @param scope scope to resolve attributes against.
     */
    protected FailureMode getConfirmFailureMode(Scope scope) {
        return ObjectsUtil.enumFromString(FailureMode.class, //
                getAttributeValue(ATTR_CONFIRM_FAILED, scope), getDefaultConfirmFailureMode(scope));
    }

    /**
     * called when {@link #getSetupFailureMode} can not get a value from any injected
     * Attributes.
     * @param scope the scope directing this work.
     * @return the default failure mode or {@link FailureMode#WARNING} is no
     *  value is able to be found.
     */
    protected FailureMode getDefaultSetupFailureMode(Scope scope) {
        // This is null if setConfiguration has not yet been called.
        return this.defaultSetupFailureMode;
    }

    /**
     * called when {@link #getOpenFailureMode} can not get a value from any injected
     * Attributes.
     * @param scope the scope directing this work.
     * @return the default failure mode or {@link FailureMode#WARNING} is no
     *  value is able to be found.
     */
    protected FailureMode getDefaultOpenFailureMode(Scope scope) {
        return this.defaultOpenFailureMode;
    }

    /**
     * called when {@link #getConfirmFailureMode} can not get a value from any injected
     * Attributes.
     * @param scope the scope directing this work.
     * @return the default failure mode or {@link FailureMode#IGNORE} is no
     *  value is able to be found.
     */
    protected FailureMode getDefaultConfirmFailureMode(Scope scope) {
        return this.defaultConfirmFailureMode;
    }

} /* ConditionalWithResourcesTag */
