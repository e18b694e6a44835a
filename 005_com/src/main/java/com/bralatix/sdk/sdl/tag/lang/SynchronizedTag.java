package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Executes the children of this tag in a synchronized block.
 * 
 * For synchronization, either a provided <i>mutex</i> object or the tag instance itself is used
 * for synchronization.
 *
 */
public class SynchronizedTag extends Tag {
    
    /**
     * Evaluates the children of this tag within a synchronized block.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Evaluations sharing the same lock object run one at a time; by default that means per
        // tag instance, not per scope.
        synchronized (getLockObject(scope)) {
            evalChildren(scope, out);
        } /** synchronized **/
    } /** eval **/

    /**
     * Returns the object to use for synchronization.
     * 
     * @param scope
     * @return The default implementation just returns the current tag instance.
     */
	protected Object getLockObject(Scope scope) {
		return this;
	}
    
}
