package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Synchronizes on its own object instance before evaluating children.
 * <p>
 * Concurrent code in an SDL tag can be ensured thread-safe by using this tag.
 */
public class SynchronizedTag extends Tag {

    public SynchronizedTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The default lock is this tag instance, so only evaluations of the same tag are
        // serialized; subclasses may return a broader lock.
        synchronized (getLockObject(scope)) {
            evalChildren(scope,out);
        }
    }

    /**
     * Return the object to synchronize on before evaluating child templates.
     *
     * @param scope the current scope
     * @return the object to lock on
     */
    protected Object getLockObject(Scope scope) {
        // Override to share a lock across several tags or scopes.
        return this;
    }
}
