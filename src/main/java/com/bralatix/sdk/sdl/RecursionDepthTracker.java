/*
 * Counts how deeply a named piece of work is nested and refuses entry once a maximum is reached. A
 * tracker is fetched or created either as a scope variable or in the context's shared data, so
 * lookups with the same name share one counter. Each successful enter() raises the depth and
 * returns a token whose close() lowers it once. The token is AutoCloseable, so entries fit
 * try-with-resources.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Context;

import java.util.function.IntSupplier;

/**
 * Keeps track of a recursion depth against a maximum in order to prevent
 * endless loops from happening.
 */
public final class RecursionDepthTracker {
    /**
     * Unchecked and a subclass of IllegalStateException, so callers catching that type also catch
     * this one.
     */
    public static final class MaximumRecursionDepthExceededException
    extends IllegalStateException {
        private static final long serialVersionUID = -8741259011914369797L;

        public MaximumRecursionDepthExceededException(String message) {
            super(message);
        }
    }

    /**
     * Looks up the tracker stored under variableName in the scope. Only if none is found is the
     * supplier asked for the maximum and a new tracker stored, so later lookups keep the first
     * caller's identifier and maximum.
     */
    public static final RecursionDepthTracker getOrCreateInstance(Scope scope,
                                                                  String variableName,
                                                                  String identifier,
                                                                  IntSupplier maxDepthSupplier) {
        RecursionDepthTracker tracker =
            scope.getVariable(variableName, RecursionDepthTracker.class);
        if(tracker == null) {
            final int max = maxDepthSupplier.getAsInt();
            tracker = new RecursionDepthTracker(identifier, max);
            scope.setVariable(variableName, tracker);
        }
        return tracker;
    }

    /**
     * Same get-or-create rule, but keyed by keyName in the context's shared data rather than in a
     * scope; the supplier runs only inside the creation lambda.
     */
    public static final RecursionDepthTracker getOrCreateInstance(Context context,
                                                                  String keyName,
                                                                  String identifier,
                                                                  IntSupplier maxDepthSupplier) {
        RecursionDepthTracker tracker =
            context.getSharedData().<RecursionDepthTracker>getOrCreateAndPut(keyName,
                                                                             RecursionDepthTracker.class,
                                                                             () -> {
                                                                                 int max = maxDepthSupplier.getAsInt();
                                                                                 return new RecursionDepthTracker(identifier,
                                                                                                                 max);
                                                                             });
        return tracker;
    }

    /**
     * Token for one successful entry; the closed flag makes close() idempotent, so a second close
     * cannot push the depth below the real nesting count.
     */
    public final class ProofOfEntrace implements AutoCloseable {
        private boolean closed = false;

        @Override
        public final String toString() {
            return "For " + RecursionDepthTracker.this;
        }

        @Override
        public final void close() {
            if(!this.closed) {
                RecursionDepthTracker.this.exit();
                this.closed = true;
            }
        }
    }

    private final String identifier;
    private final int max;
    private int depth;

    private RecursionDepthTracker(String identifier, int max) {
        this.identifier = identifier;
        this.depth = 0;
        this.max = max;
    }

    public final ProofOfEntrace enter() throws MaximumRecursionDepthExceededException {
        // Checks before incrementing, so depth never exceeds max: with max 3, the fourth nested
        // enter throws with message "id: 4 > 3". A max of zero or less refuses every entry.
        if(this.depth >= this.max) {
            throw new MaximumRecursionDepthExceededException(this.identifier + ": " + (this.depth + 1) + " > " + this.max);
        }
        ++this.depth;
        return new ProofOfEntrace();
    }

    /**
     * Private, so the depth is only lowered through a token's close().
     */
    private final void exit() {
        --this.depth;
    }

    @Override
    public final String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append(this.identifier);
        ret.append(":[");
        ret.append(this.depth);
        // Produces text such as "id:[2 <= 3]"; the " > " branch appears only when depth exceeds
        // max.
        if(this.depth > this.max) {
            ret.append(" > ");
        } else {
            ret.append(" <= ");
        }
        ret.append(this.max);
        ret.append(']');
        return ret.toString();
    }
}
