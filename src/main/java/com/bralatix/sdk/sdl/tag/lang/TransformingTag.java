package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Transforms the result of evaluating template children to a new value and
 * writes the new value to the current evaluating writer.
 * <p>
 * This is a flexible class by default to alleviate the need for numerous
 * other classes that implement only part of their available behavior.
 * <p>
 * <b>Subclasses:</b></br>
 * {@link SimpleTransformingTag}.</br>
 */
public abstract class TransformingTag extends Tag {

    public TransformingTag(Configuration config) {
        super(config);
    }

    
    /**
     * Write the transformation of the evaluation of the current scope's tag's children
     * to out, if {@link #transformationAvailable(Scope, PrintWriter)} returns true.
     * <p>
     * This main method cannot be overridden.  Instead override part
     * of the implementation sequence that this method calls.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // When false nothing runs: no scope change, no child evaluation and no output.
        if (transformationAvailable(scope,out)) {
            Scope evalScope = getEvalScope(scope);
            // The current scope is switched for the children and restored when the resource
            // closes, even if evaluation throws.
            try (Resource scopeChange = changeCurrentScope(evalScope)) {
                evalImpl(evalScope, out);
            }
        }
    }

    /**
     * Return true if the transformation can continue,
     * return false if it should do nothing.  If false is returned, any necessary
     * logging should be done within the implementation since only "false" will be returned.
     *
     * @param scope the current scope
     * @param out the output writer
     * @return true if the main transformation should occur, false if it should not
     */
    protected boolean transformationAvailable(Scope scope, PrintWriter out) {
        return true;
    }

    /**
     * Return the new scope to use when evaluating the contents of this tag.
     * <p>
     * Return null to evaluate in the given scope.
     * <p>
     * Overriding this method alleviates the need to implement the entire {@link #eval(Scope, PrintWriter)}
     * method in order to use a custom-behavior scope.
     * <p>
     * If this method throws an exception, nothing is output to the writer.
     *
     * @param scope the containing scope in the SDL context
     * @return the {@code currentScope} to use when evaluating the children of this Tag, or null if none should be created
     */
    protected Scope getNewScopeForEvaluation(Scope scope) {
        // The default of null keeps evaluation in the caller's scope.
        return null;
        
    }

    /**
     * Runs before the children are evaluated, in the evaluation scope.
     */
    protected void beforeTransformation(Scope scope, PrintWriter out) throws IOException {
        // perform any arbitrary actions, or none.  does nothing by default.
    }

    /**
     * Write the transformation of the given value from {@link #getEvalChildrenResult(Scope)} to
     * the writer.
     * <p>
     * Notice that the scope given to this method is the scope that the child templates evaluated in.
     *
     * @param scope the scope the children were evaluated in
     * @param out the writer to write the result too
     * @param value the result of evaluating the children of this tag
     * @throws IOException if an I/O error occurs while writing the value to the output writer
     */
    protected abstract void applyTransformation(Scope scope, PrintWriter out, String value) throws IOException;

    /**
     * Perform only actions that the {@link #applyTransformation(Scope, PrintWriter, String)}
     * could not be used to perform.
     *
     * @param scope the scope the children were evaluated in
     * @param out the output writer
     * @throws IOException if an I/O error occurs
     */
    protected void afterTransformation(Scope scope, PrintWriter out) throws IOException {
        // no more work to transform, but sometimes extra/non-transformable work needs to be done.
    }

    /**
     * Never called by eval.
     */
    protected void modifyNewScope() {
        // does nothing
    }

    /**
     * Evaluate the children of this tag, and then write the transformed output.
     * <p>
     * Evaluation is done in the scope from {@link #getEvalScope(Scope)}.
     *
     * @param scope the scope to evaluate in
     * @param out the output writer
     * @throws IOException  if an I/O error occurs
     */
    private final void evalImpl(Scope scope, PrintWriter out) throws IOException {
        beforeTransformation(scope, out);
        // Children are evaluated to a string first, so their raw output never reaches out
        // directly; only the transformed value is written.
        applyTransformation(scope, out, getEvalChildrenResult(scope));
        afterTransformation(scope,out);
    }

    private final Scope getEvalScope(Scope scope) {
        Scope newScope = getNewScopeForEvaluation(scope);
        // A null from getNewScopeForEvaluation means reuse the given scope.
        if (newScope == null) {
            return scope;
        } else {
            return newScope;
        }
    }
}
