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
 * Primary difference from {@link ConditionalTag}: this will use lexical scoping
 * even when {@link #tryToLoadResource(Scope)} returns an unsuccessful result,
 * because this tag manages resources based on a {@link #tryToLoadResource(Scope)}.
 * <p>
 * Like the base {@link ConditionalTag}, if you wish to separate the eval outputs
 * for the "case-true" and "case-false" code paths, use {@link #evalTrueChildren(Scope, PrintWriter)}
 * and {@link #evalFalseChildren(Scope, PrintWriter)}.
 * </p>
 */
@Beta
public abstract class ConditionalWithResourcesTag extends ConditionalTag {
    public static final String ATTR_SETUP_FAILED = "setupFailed";
    public static final String ATTR_OPEN_FAILED = "openFailed";
    public static final String ATTR_CONFIRM_FAILED = "confirmFailed";
    
    /**
     * A successful result with a no-op closeable, for subclasses whose success needs nothing
     * closed.
     */
    public static final Resource.LoadAttemptResult SUCCESSFUL_RESULT_NO_RESOURCE = ResourceUtil
            .createSuccessfulResult(new AutoCloseable() {
                @Override
                public final void close() {
                    // no-op
                }
            });

    
    private final FailureMode defaultSetupFailureMode;
    private final FailureMode defaultOpenFailureMode;
    private final FailureMode defaultConfirmFailureMode;

    public ConditionalWithResourcesTag( final Configuration config ) {
        super( config );
        
        // Tag-wide defaults come from the default namespace: setup and open failures default to
        // WARNING, confirm failures to IGNORE. Unknown values fall back to these defaults.
        final Configuration defaults = config.getNamespace("default");
        this.defaultSetupFailureMode =
                ObjectsUtil.enumFromString(FailureMode.class,
                        defaults.getProperty(ATTR_SETUP_FAILED),
                        FailureMode.WARNING);
        this.defaultOpenFailureMode =
                ObjectsUtil.enumFromString(FailureMode.class,
                        defaults.getProperty(ATTR_OPEN_FAILED),
                        FailureMode.WARNING);
        this.defaultConfirmFailureMode =
                ObjectsUtil.enumFromString(FailureMode.class,
                        defaults.getProperty(ATTR_CONFIRM_FAILED),
                        FailureMode.IGNORE);
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
    public final void eval( Scope scope, final PrintWriter out ) throws IOException {
        // The scope is created before loading, so resources and variables from the attempt live in
        // the child scope on both branches.
        if (requiresNewScopeForEvaluation()) {
            scope = scope.create(this);
        }
        
        final Resource.LoadAttemptResult result = tryToLoadResource(scope);
        if (result.wasSuccessful()) {
            // The resource is closed after the true children finish, even if they throw.
            try (Resource resource = result.getResource()) {
                evalTrueChildren(scope, out);
            }
        } else {
            // The failure is reported under the configured mode before the false children run.
            onFailed(scope, result);
            evalFalseChildren(scope, out);
        }
    }
    
    @Override
    protected boolean requiresNewScopeForEvaluation() {
        return true;
    }
    
    /**
    * Attempt to load the resource under management.
    * 
    * 
    * @param scope The current scope.
    * @return an immutable LoadAttemptResult object encapsulating the
    *         <code><i>Resource</i></code> instance resulting from a loading operation,
    *         or info about how and why an attempt to load the resource failed.
    */
    public abstract Resource.LoadAttemptResult tryToLoadResource(Scope scope);
    
    /**
     * Maps the error type to its failure mode; any type other than OPEN or CONFIRM is treated as a
     * setup failure.
     */
    private final void onFailed(final Scope scope, final Resource.LoadAttemptResult failedResult) {
        final FailureMode mode;
        final String opDesc;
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
    
    /**
     * A per-evaluation attribute overrides the configured default; unparseable values fall back to
     * the default.
     */
    protected FailureMode getSetupFailureMode(final Scope scope) {
        return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_SETUP_FAILED, scope),
                getDefaultSetupFailureMode(scope));
    }
    
    protected FailureMode getOpenFailureMode(final Scope scope) {
        return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_OPEN_FAILED, scope),
                getDefaultOpenFailureMode(scope));
    }
    
    protected FailureMode getConfirmFailureMode(final Scope scope) {
        return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_CONFIRM_FAILED, scope),
                getDefaultConfirmFailureMode(scope));
    }
    
    /**
     * Default impl returns the mode configured as <code>default.setupFailed</code>,
     * or WARNING if none is configured.
     */
    protected FailureMode getDefaultSetupFailureMode(final Scope scope) {
        return this.defaultSetupFailureMode;
    }
    
    /**
     * Default impl returns the mode configured as <code>default.openFailed</code>,
     * or WARNING if none is configured.
     */
    protected FailureMode getDefaultOpenFailureMode(final Scope scope) {
        return this.defaultOpenFailureMode;
    }
    
    /**
     * Default impl returns the mode configured as <code>default.confirmFailed</code>,
     * or IGNORE if none is configured.
     */
    protected FailureMode getDefaultConfirmFailureMode(final Scope scope) {
        return this.defaultConfirmFailureMode;
    }
}
