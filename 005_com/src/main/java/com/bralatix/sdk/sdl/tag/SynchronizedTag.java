package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates its children while holding a lock, so that concurrent evaluations sharing the lock
 * object take turns.
 */
public class SynchronizedTag extends Tag {
    public SynchronizedTag(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     * <p>
     * We synchronize access to child Tag evaluation on an object retrieved via
     * {@link #getLockObject(Scope)}.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // The lock is held for the whole child evaluation, including any output written to out.
        synchronized (getLockObject(scope)) {
            evalChildren(scope, out);
        }
    }

    /**
     * Retrieves the object to synchronize on when evaluating children
     * {@link Tag}s.
     * <p>
     * The default implementation simply returns <code>this</code>.
     * 
     * @param scope
     *            The scope in which the lock object should be retrieved
     * @return The object to synchronize on when evaluating children
     */
    protected Object getLockObject(final Scope scope) {

        // - default to 'this'

        return this;
    }

}
