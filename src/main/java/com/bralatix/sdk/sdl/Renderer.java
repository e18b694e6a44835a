package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EmptyStackException;
import java.util.Objects;
import java.util.Stack;
import java.util.function.IntSupplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Low-level renderer.
 * 
 * <pre>
 * The renderer executes rendering of template/object pairs
 * within a given Context. The renderer also provides the feature of an
 * illegal recursion guard to stop rendering of the same object set over
 * and over again and blowing up the stack.
 * </pre>
 */
@Beta
public final class Renderer {
    private static final String VAR_PREFIX_RECURSION_FLAG = "__recursion_check_";
    private static final String VAR_PREFIX_MAXIMUM_RECURSION_DEPTH_FOR_TYPE = "__recursion_maxdepth_";

    /**
     * Specialized options for the renderer.
     */
    public static interface Options {
        /**
         * Optionally returns true if, when an error occurs, an HTML comment can be
         * embedded in the output stream.
         * 
         * @param e
         *            the error that occurred
         * 
         * @return true or false
         */
        public boolean renderHtmlCommentOnError(Exception e);

        /**
         * Gets the maximum recursion depth that the rendring engine will allow for
         * rendering of the same type within a single context tree.
         * 
         * @param scope
         *            the scope to use to catch any limit value overrides.
         * 
         * @return the maximum recursion depth for the type.
         */
        public int getMaximumRecursionDepthForSameType(Scope scope);

        /**
         * Gets the place where the renderer should place additional debug log
         * information.
         * 
         * @return the non-null debug output destination.
         */
        public DebugWriter getDebugWriter();

        /**
         * Gets the "type" name associated with this set of Renderer.Options.
         * 
         * <pre>
         * The type name is used to track the recursion depth of a type
         * across the object tree.
         * </pre>
         * 
         * @return the non-null, non-blank type name of the associated with this set of
         *         renderer options.
         */
        public String getTypeName();
    }

    /**
     * Represents a renderable object.
     */
    public static interface Target {
        /**
         * Gets the template reference to use when attempting to render a given context
         * data element.
         * 
         * @return the template reference (can be null).
         */
        public String getTemplateSpec();

        /**
         * Gets the data identifier for the data item being processed. We need this to
         * track the object specific recursion depth.
         * 
         * @return Returns a non-blank, unique identifier for the data object. A null
         *         value here is not allowed.
         */
        public String getDataId();

        /**
         * Gets the current scope context for rendering.
         * 
         * @return the non-null current scope context.
         */
        public Scope getCurrentScope();

        /**
         * Gets the destination writer for the rendered contents.
         * 
         * @return the non-null writer for the template output.
         */
        public PrintWriter getWriter();

        /**
         * Modifies the incoming scope prior to any rendering of templates.
         * 
         * @param scope
         *            the scope to update.
         * 
         * @return a boolean value indicating that rendering may proceed. If
         *         this is returned as false, then rendering will not occur.
         */
        public boolean modifyScope(Scope scope);

        /**
         * The name of the context variable to use when tracking the current data-object
         * recursion count. This variable name needs to be recognized across the current
         * scope data tree for all processing of the current data object value.
         * 
         * @return null or blank to use the default variable or a non-blank name.
         */
        public String getRecursionDepthCountVariableName();

        /**
         * Gets the maximum recursion depth that is enforced for a given object for the
         * current rendering of a template. You probably want to return the same value
         * from this method on every callback.
         * 
         * @return the maximum recursion depth for the object.
         */
        public int getMaximumRecursionDepthCount();
    }

    /**
     * Internal helper class for tracking previous entrance flags.
     */
    private static final class IllegalRecursionGuard {
        /**
         * A single guard is kept per context in shared data, so nested renders in the same context
         * share one set of entry stacks.
         */
        public static final IllegalRecursionGuard getInstance(Context context) {
            var data = context.getSharedData();
            IllegalRecursionGuard g = data.getOrCreateAndPut("RecursionGuard", IllegalRecursionGuard.class,
                    IllegalRecursionGuard::new);
            return g;
        }

        private static final RecursionDepthTracker getOrCreateDepthTrackerForData(Options options, Scope scope,
                Target target, String templateSpec) {
            // Data depth is tracked by scope variable, so the same object rendered with the same
            // template spec shares one counter.
            String variableName = getDataRecursionDepthCountTrackerVariableName(target, templateSpec);
            return RecursionDepthTracker.getOrCreateInstance(scope, variableName,
                    getDefaultIdentifier(target, templateSpec), target::getMaximumRecursionDepthCount);
        }

        private static final RecursionDepthTracker getOrCreateDepthTrackerForType(Options options, Scope scope,
                Target target) {
            final String typeName = options.getTypeName();
            // Type depth is tracked on the context rather than on the scope, so the limit applies
            // across the whole context regardless of scope nesting.
            return RecursionDepthTracker.getOrCreateInstance(scope.getContext(), VAR_PREFIX_MAXIMUM_RECURSION_DEPTH_FOR_TYPE
                    + typeName, typeName, typeMaxRecursionDepth(options, scope));
        }

        private static final IntSupplier typeMaxRecursionDepth(Options options, Scope scope) {
            return () -> options.getMaximumRecursionDepthForSameType(scope);
        }

        private static final String getDataRecursionDepthCountTrackerVariableName(Target target, String templateSpec) {
            String custom = target.getRecursionDepthCountVariableName();
            if (StringUtils.isNotBlank(custom)) {
                return custom;
            }

            // no custom variable name, so use the default
            return VAR_PREFIX_RECURSION_FLAG + getDefaultIdentifier(target, templateSpec);
        }

        private static final String getDefaultIdentifier(Target target, String templateSpec) {
            // The template spec and the data id together form the identity. For example, spec "a"
            // and id "42" give "a-42", and the default variable becomes "__recursion_check_a-42".
            return templateSpec + "-" + target.getDataId();
        }

        private final Stack<RecursionDepthTracker.ProofOfEntrace> data = new Stack<>();
        private final Stack<RecursionDepthTracker.ProofOfEntrace> type = new Stack<>();

        /**
         * Enters a "entered" state for a given scope/object/propname combination. You
         * should call {@link #exit()} once you finish rendering a given object.
         * 
         * @param options
         *            the options to enforce, not-null
         * @param target
         *            the rendering target.
         * @param eval
         *            the internal evaluator object
         * @param templateSpec
         *            the template spec to process.
         */
        public final void enter(Options options, Target target, SdlEvaluator eval, String templateSpec) {
            // testing the second will undo the first if bad

            var dataEnter = getOrCreateDepthTrackerForData(options, eval.getScope(), target, templateSpec).enter();
            var typeTracker = getOrCreateDepthTrackerForType(options, eval.getScope(), target);

            RecursionDepthTracker.ProofOfEntrace typeEnter;
            try {
                typeEnter = typeTracker.enter();
            } catch (RecursionDepthTracker.MaximumRecursionDepthExceededException e) {
                dataEnter.close();
                throw e;
            }

            // Pushes happen only after both entries succeed, so the two stacks always have equal
            // depth for exit to pop in pairs.
            data.push(dataEnter);
            type.push(typeEnter);
        }

        /**
         * Exits the entered state.
         */
        public final void exit() {
            EmptyStackException error = null;

            try {
                // Type is popped before data, reversing the enter order. Both pops are attempted
                // even if one stack is empty, and an empty stack is reported as
                // IllegalStateException.
                type.pop().close();
            } catch (EmptyStackException e) {
                error = e;
            }

            try {
                data.pop().close();
            } catch (EmptyStackException e) {
                if (error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }

            if (error != null) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Create a new renderer instance.
     * 
     * @param options
     *            the options to use
     * 
     * @return the new renderer.
     */
    public static final Renderer createInstance(Options options) {
        Objects.requireNonNull(options, "Options");
        return new Renderer(options);
    }

    private static final void renderHtmlComment(PrintWriter out, Exception e) {
        out.print("<!-- ");
        out.print(HtmlUtil.getLiteralText(e.toString()));
        out.print(" -->");
    }

    private final Options options;

    private Renderer(Options options) {
        this.options = options;
    }

    /**
     * Attempts to render the provided object.
     * 
     * @param target
     *            the non-null renderer target
     */
    public final void render(Target target) throws IOException {
        final Scope originalScope = target.getCurrentScope();
        final Context context = originalScope.getContext();

        try (Resource scopeChange = context.changeScope(originalScope)) {
            // A null template spec becomes "", so the evaluator lookup and the recursion key never
            // see null.
            final String templateSpec = StringUtils.defaultString(target.getTemplateSpec());

            final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, templateSpec);

            if (!eval.isValid()) {
                throw new ConfigurationException("Failed to find the SDL template " + templateSpec);
            }

            // The evaluator's scope is made current for the render and then restored when this
            // block ends, before the outer scope is restored.
            try (Resource scopeChange2 = context.changeScope(eval.getScope())) {
                renderImplSafe(target, eval, templateSpec);
            }
        } catch (RuntimeException e) {
            // Errors are logged rather than rethrown, so one failing target does not abort the
            // surrounding page; only IOException propagates.
            if (options.renderHtmlCommentOnError(e)) {
                renderHtmlComment(target.getWriter(), e);
            }

            Debug.logError(e, "Failed to render " + target + " with " + options);
        }
    }

    /**
     * Uses the recursion depth trackers to abort if we are at or above the
     * recursion depth.
     */
    @SuppressWarnings("resource")
    private final void renderImplSafe(Target target, final SdlEvaluator eval, final String templateSpec) throws IOException {
        final IllegalRecursionGuard guard = IllegalRecursionGuard.getInstance(eval.getScope().getContext());

        try {
            // This assumes the depth-exceeded exception is an IllegalStateException. Being vetoed
            // here skips rendering and exit, since nothing was pushed.
            guard.enter(options, target, eval, templateSpec);
        } catch (IllegalStateException e) {
            // we are recursing.
            Debug.logInfo(options.getDebugWriter(), e, "The illegal recursion guard vetoed evaluation of " + eval + " for "
                    + target);
            return;
        }

        try {
            renderImpl(target, eval);
        } catch (NullPointerException | IndexOutOfBoundsException | ConfigurationException e) {
            Debug.logError(e, "Failed to render " + target);
        } catch (RuntimeException e) {
            Debug.logWarning(options.getDebugWriter(), e, "Failed to render " + target);
        } finally {
            guard.exit();
        }
    }

    private final void renderImpl(Target target, SdlEvaluator eval) throws IOException {
        Scope scope = eval.getScope();
        DebugWriter debug = options.getDebugWriter();

        // The target may mutate the scope before rendering; returning false skips output, but the
        // guard is still exited by the caller.
        if (!target.modifyScope(scope)) {
            debug.println(target, " vetoed rendering of ", target, " with ", options);
            return;
        }

        debug.println("Starting rendering of ", target, " with ", options);
        eval.eval(target.getWriter());
        debug.println("Finished rendering of ", target, " with ", options);
    }
}
