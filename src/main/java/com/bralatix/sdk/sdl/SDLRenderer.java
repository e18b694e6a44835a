/*
 * Renders an SDL template for a Target, with Options controlling error reporting, debug output and
 * recursion limits. render() makes the target's scope current, builds an evaluator for the
 * template spec, switches to the evaluator's scope and calls renderImplSafe. There a per-context
 * guard enters two depth trackers, one per template and data id and one per type name. renderImpl
 * then lets the target adjust or veto the scope and evaluates into the target's writer. The guard
 * is exited in finally, and runtime failures are logged rather than rethrown.
 */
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

@Beta
public final class SDLRenderer {
   /**
    * Caller policy: whether an error becomes an HTML comment, the per-type depth limit for a
    * scope, where debug output goes and the type name that keys the type tracker.
    */
   public interface Options {
      boolean renderHtmlCommentOnError(Exception ex);
      int getMaximumRecursionDepthForSameType(Scope scope);
      DebugWriter getDebugWriter();
      String getTypeName();
   }

   /**
    * Supplies the spec and data id that name the per-data tracker, and the scope and writer to
    * render with. modifyScope lets it veto by returning false; it also gives an optional custom
    * tracker variable name and that tracker's maximum.
    */
   public interface Target {
      String getTemplateSpec();
      String getDataId();
      Scope getCurrentScope();
      PrintWriter getWriter();
      boolean modifyScope(Scope scope);
      String getRecursionDepthCountVariableName();
      int getMaximumRecursionDepthCount();
   }

   /**
    * Key prefixes: the first for scope variables per template and data id, the second for
    * shared-data entries per type name.
    */
   private static final String VAR_PREFIX_RECURSION_FLAG       = "__recursion_check_";
   private static final String VAR_PREFIX_MAXIMUM_RECURSION_DEPTH_FOR_TYPE =
       "__recursion_maxdepth_";

   /**
    * Holds stacks of the entry tokens opened by enter(), so exit() can close the most recent pair.
    */
   private static final class IllegalRecursionGuard {
       /**
        * One guard per context's shared data under a fixed key, so nested renders in the same
        * context share its stacks.
        */
       public static final IllegalRecursionGuard getInstance(Context context) {
           return context.getSharedData()
               .<IllegalRecursionGuard>getOrCreateAndPut("RecursionGuard", IllegalRecursionGuard.class, IllegalRecursionGuard::new);
       }

       /**
        * The data tracker lives in the scope, limited by the target's maximum count. For example,
        * spec "card" and data id "7" give identifier "card-7" and, without a custom name, variable
        * "__recursion_check_card-7".
        */
       private static final RecursionDepthTracker getOrCreateDepthTrackerForData(final Options options,
                                                                                 final Scope scope,
                                                                                 final Target target,
                                                                                 final String templateSpec) {
            final String variableName = getDataRecursionDepthCountTrackerVariableName(target, templateSpec);
            return RecursionDepthTracker.getOrCreateInstance(scope, variableName,
                                                             getDefaultIdentifier(target, templateSpec),
                                                             target::getMaximumRecursionDepthCount);
       }

       /**
        * The type tracker lives in the context's shared data keyed by type name, so it is not tied
        * to one scope. Its limit is read from options only when the tracker is first created.
        */
       private static final RecursionDepthTracker getOrCreateDepthTrackerForType(final Options options,
                                                                                 final Scope scope,
                                                                                 final Target target) {
            final String typeName = options.getTypeName();
            return RecursionDepthTracker.getOrCreateInstance(scope.getContext(),
                                                             VAR_PREFIX_MAXIMUM_RECURSION_DEPTH_FOR_TYPE + typeName,
                                                             typeName, typeMaxRecursionDepth(options, scope));
       }

       private static final IntSupplier typeMaxRecursionDepth(final Options options, final Scope scope) {
           return () -> options.getMaximumRecursionDepthForSameType(scope);
       }

       /**
        * A non-blank custom name from the target wins; otherwise the prefix plus
        * templateSpec-dataId is used.
        */
       private static final String getDataRecursionDepthCountTrackerVariableName(final Target target,
                                                                                final String templateSpec) {
            final String custom = target.getRecursionDepthCountVariableName();
            if(StringUtils.isNotBlank(custom)) {
                return custom;
            }
            return VAR_PREFIX_RECURSION_FLAG + getDefaultIdentifier(target, templateSpec);
       }

       private static final String getDefaultIdentifier(final Target target, final String templateSpec) {
           return templateSpec + '-' + target.getDataId();
       }

       /**
        * Parallel stacks: each successful enter pushes one token onto each, so they stay the same
        * height.
        */
       private final Stack<RecursionDepthTracker.ProofOfEntrace> data = new Stack<>();
       private final Stack<RecursionDepthTracker.ProofOfEntrace> type = new Stack<>();

       public final void enter(final Options options,
                               final Target target,
                               final SdlEvaluator eval,
                               final String templateSpec) {
            // Enters the data tracker first. If the type tracker then refuses, the data entry is
            // closed before rethrowing, so its depth is not left raised.
            final RecursionDepthTracker.ProofOfEntrace dataEnter = getOrCreateDepthTrackerForData(options, eval.getScope(),
                                                                            target, templateSpec).enter();
            final RecursionDepthTracker typeTracker = getOrCreateDepthTrackerForType(options, eval.getScope(), target);
            final RecursionDepthTracker.ProofOfEntrace typeEnter;
            try {
                typeEnter = typeTracker.enter();
            } catch(RecursionDepthTracker.MaximumRecursionDepthExceededException e) {
                dataEnter.close();
                throw e;
            }
            // Tokens are pushed only after both entries succeed, so a refused entry leaves the
            // stacks unchanged.
            this.data.push(dataEnter);
            this.type.push(typeEnter);
       }

       /**
        * Pops type then data, the reverse of entry order. Both pops are attempted even if one
        * stack is empty; any EmptyStackException, with a second one suppressed onto it, is
        * rethrown wrapped in IllegalStateException.
        */
       public final void exit() {
            EmptyStackException error = null;
            try {
                this.type.pop().close();
            } catch(EmptyStackException e) {
                error=e;
            }
            try {
                this.data.pop().close();
            } catch(EmptyStackException e) {
                if(error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }
            if(error != null) {
                throw new IllegalStateException(error);
            }
       }
   }

   /**
    * Rejects null options at once, since every render reads them.
    */
   public static final SDLRenderer createInstance(Options options) {
       Objects.requireNonNull(options, "Options");
       return new SDLRenderer(options);
   }

   /**
    * The exception text is escaped with HtmlUtil.getLiteralText before going inside the HTML
    * comment.
    */
   private static final void renderHtmlComment(PrintWriter out, Exception e) {
       out.print("<!-- ");
       out.print(HtmlUtil.getLiteralText(e.toString()));
       out.print(" -->");
   }

   private final Options options;

   private SDLRenderer(Options options) {
       this.options = options;
   }

   /**
    * Render an SDL template and the message is printed to the writer or
    * an error is reported.
    * @throws IOException if an IO error occurs writing to the writer
    */
   public final void render(Target target) throws IOException {
        // The target's scope is made current for the whole call; the returned Resource is closed
        // on every exit, exceptions included.
        Scope originalScope = target.getCurrentScope();
        Context context = originalScope.getContext();
        try(Resource scopeChange = context.changeScope(originalScope)) {
            // A null spec becomes an empty string before the evaluator is created.
            String templateSpec = StringUtils.defaultString(target.getTemplateSpec());
            SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, templateSpec);
            // An evaluator that reports itself invalid stops the render with an exception naming
            // the spec.
            if(!eval.isValid()) {
                throw new ConfigurationException("Failed to find the SDL template " + templateSpec);
            }

            // A second, nested scope change makes the evaluator's own scope current; the guard and
            // trackers use that scope.
            try(Resource scopeChange2 = context.changeScope(eval.getScope())) {
                renderImplSafe(target, eval, templateSpec);
            }
        } catch(RuntimeException e) {
            if(options.renderHtmlCommentOnError(e)) {
                renderHtmlComment(target.getWriter(), e);
            }
            Debug.logError(e, "Failed to render " + target + " with " + options);
        }
   }


   /**
    *
    * @param target the receiver of the rendered SDL
    * @param eval the SDL evaluator
    */
   private final void renderImplSafe(final Target target,
                                     final SdlEvaluator eval,
                                     final String templateSpec) throws IOException {
        final IllegalRecursionGuard guard = IllegalRecursionGuard.getInstance(eval.getScope().getContext());
        try {
            // A refused entry, such as an exceeded maximum, arrives as IllegalStateException. It
            // is logged at info level and the template is skipped without output.
            guard.enter(this.options, target, eval, templateSpec);
        } catch(IllegalStateException e) {
            Debug.logInfo(this.options.getDebugWriter(), e, "The illegal recursion guard vetoed evaluation of " + eval + " for " + target);
            return;
        }
        // Once entry has succeeded, finally runs guard.exit, so the tracker depths and stacks
        // return to their earlier state.
        try {
            this.renderImpl(target, eval);
        } catch(NullPointerException | IndexOutOfBoundsException | ConfigurationException e) {
            Debug.logError(e, "Failed to render " + target);
        } catch(RuntimeException e) {
            Debug.logWarning(this.options.getDebugWriter(), e, "Failed to render " + target);
        } finally {
            guard.exit();
        }
    }

    private final void renderImpl(final Target target,
                                  final SdlEvaluator eval) throws IOException {
        final Scope scope = eval.getScope();
        final DebugWriter debug = this.options.getDebugWriter();
        // The target may fill or inspect the scope; returning false cancels rendering with a debug
        // message.
        if(!target.modifyScope(scope)) {
            debug.println(target, " vetoed rendering of ", target, " with ", this.options);
            return;
        }
        debug.println("Starting rendering of ", target, " with ", this.options);
        // Output goes straight to the target's writer.
        eval.eval(target.getWriter());
        debug.println("Finished rendering of ", target, " with ", this.options);
    }
}
