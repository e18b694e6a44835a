package com.tractionsoftware.commons.util.function;

import java.util.function.Consumer;

/**
 * Helpers that combine consumers.
 */
public final class ConsumersUtil {

    private ConsumersUtil() {
    }

    /**
     * A consumer that passes each value to first, then to second. A null consumer is skipped;
     * when both are null the result is null.
     */
    public static final <T> Consumer<T> combine(Consumer<? super T> first, Consumer<? super T> second) {
        if (first == null) {
            return (second == null) ? null : second::accept;
        }
        if (second == null) {
            return first::accept;
        }
        return t -> {
            first.accept(t);
            second.accept(t);
        };
    }
}
