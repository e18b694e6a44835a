package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * General tag for transforming content between start and end. Every derived tag <b>must</b> check if content (e.g. a
 * needed object) is available and then return <code>true</code> from
 * {@link #transformationAvailable(Scope, PrintWriter)} in order to have child tags evaluated and the content be
 * transformed in {@link #applyTransformation(Scope, PrintWriter, String)}.
<pre><code>@Override
protected boolean transformationAvailable(Scope scope, PrintWriter out) {
    return (getScopedObject(scope) != null);
}

@Override
protected void applyTransformation(Scope scope, PrintWriter out, String input) {
    assert(transformationAvailable(scope, out));

    // apply some transformation here...
    out.print(input);
}
</code></pre>
 *
 */
public abstract class TransformingTag extends Tag {

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // When this returns false, children are not evaluated at all and nothing is output.
        if (transformationAvailable(scope, out)) {
            Scope evalScope = getEvalScope(scope);
            // The current scope is switched for the evaluation and restored when the resource
            // closes, even if evaluation throws.
            try(Resource scopeChange = changeCurrentScope(evalScope)) {
                evalImpl(evalScope, out);
            } /** scopeChange **/
        } /** if **/
    } /** eval **/

    /**
     * Checks whether the needed content could be found and transformed.
     * 
     * @param scope
     * @param out output writer <b>only</b> to append warnings related to missing configuration. Do not use it for any
     * other purpose.
     * @return true if transformation is possible and children need to be evaluated.
     */
    protected boolean transformationAvailable(Scope scope, PrintWriter out) {
        return true;
    } /** transformationAvailable **/

    /**
     * Creates a new scope for the current evaluation (child scope or scoped object scope) or return <code>null</code> to
     * evaluate children in the provided scope. The new scope will be droped after the evaluation is done.
     * 
     * @param scope
     * @return the new scope
     */
    protected Scope getNewScopeForEvaluation(final Scope scope) {
        // By default the provided scope is used for evaluation.
        return null;
    } /** getNewScopeForEvaluation **/

    /**
     * Some optional work before transformation, e.g. opening tags or similar (if needed).
     * 
     * @param scope
     * @param out
     * @throws IOException if error occurs
     */
    protected void beforeTransformation(Scope scope, PrintWriter out) throws IOException {}

    /**
     * Applies transformation(s) to input and appends it to out (if needed). This method only gets called after
     * <code>transformationAvailable(Scope, PrintWriter)</code> returned <code>true</code>.
     * 
     * @param scope
     * @param out
     * @param input to transform
     * @throws IOException if error occurs
     */
    protected abstract void applyTransformation(Scope scope, PrintWriter out, String input) throws IOException;

    /**
     * Some optional work after transformation, e.g. closing tags or clean up (if needed).
     * 
     * @param scope
     * @param out
     * @throws IOException if error occurs
     */
    protected void afterTransformation(Scope scope, PrintWriter out) throws IOException {}
    
    /**
     * Hook for modifying the new scope owner. The default implementation does nothing.
     */
    protected void modifyNewScope() {
        // do nothing
    } /** modifyNewScope **/

    private final Scope getEvalScope(Scope scope) {
        Scope newScope = getNewScopeForEvaluation(scope);
        
        // A null result means evaluation uses the caller's scope itself, so any variables set
        // there stay visible afterwards.
        if (newScope == null) {
            return scope;
        } /** if **/
        
        return newScope;
    } /** getEvalScope **/

    private final void evalImpl(Scope scope, PrintWriter out) throws IOException {
        beforeTransformation(scope, out);
        // Children are rendered into a string first, so the transformation sees their whole output
        // before anything is written.
        applyTransformation(scope, out, getEvalChildrenResult(scope));
        afterTransformation(scope, out);
    } /** evalImpl **/
    
}
