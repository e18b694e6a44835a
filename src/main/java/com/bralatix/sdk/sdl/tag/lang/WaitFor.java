package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>
 * Base for tags that block when evaluated until a condition defined by the subclass is met.
 * </p>
 */
public abstract class WaitFor extends Tag {

    /**
     * Subclasses block inside await until their condition is met, and the tag prints no output.
     */
    public WaitFor(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        await(scope);
    }

    /** Wait for the condition.  Defined in subclasses. */
    protected abstract void await(final Scope scope);

}
