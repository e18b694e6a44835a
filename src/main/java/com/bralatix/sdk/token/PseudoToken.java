/*
 * Produces string values on demand by rendering into a PrintWriter: subclasses implement render,
 * and get captures that output as a string. The static helpers either wrap a token so that its
 * first render is kept and replayed, or join several tokens with a separator. Joining an empty
 * list gives null, and joining a single-element list returns that element unwrapped.
 */
package com.bralatix.sdk.token;

import com.google.common.annotations.Beta;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * A value supplier is simply something that can generate a string value on
 * demand.
 * 
 * Unlike a normal {@link Token},
 * these will run and render immediately upon request.
 */
@Beta
public abstract class PseudoToken implements Supplier<String> {

    /**
     * A null token stays null; otherwise only the first render does the work.
     */
    public static final PseudoToken wrapWithCache(PseudoToken pseudo) {
        return pseudo == null ? null : new LazyEvaluatingCachingPseudoToken(pseudo);
    }

    public static final PseudoToken joiningForHtml(List<? extends PseudoToken> pseudos) {
        return joining(pseudos, "<br>");
    }

    public static final PseudoToken joiningForText(List<? extends PseudoToken> pseudos) {
        return joining(pseudos, "\r\n");
    }

    public static final PseudoToken joining(List<? extends PseudoToken> pseudos, String separator) {
        switch (CollectionsUtil.size(pseudos)) {
            case 0:
                return null;
            case 1:
                return pseudos.get(0);
            default:
                return new JoiningPseudoToken(pseudos, separator);
        }
    }

    private static final class LazyEvaluatingCachingPseudoToken extends PseudoToken {

        private final PseudoToken wrapped;

        /**
         * Null until the first render completes, after which it holds the rendered output.
         */
        private String cached;

        private LazyEvaluatingCachingPseudoToken(PseudoToken wrapped) {
            Objects.requireNonNull(wrapped, "wrapped PseudoToken");
            this.wrapped = wrapped;
        }

        @Override
        public final String toString() {
            return "LazyEvaluatingCachingPseudoToken:{" + wrapped + "}";
        }

        @Override
        public final String get() {
            // When nothing is cached, super.get calls this class's render, which fills the cache,
            // so get and render share one evaluation.
            return cached == null ? super.get() : cached;
        }

        @Override
        public final void render(PrintWriter out) {
            if (cached != null) {
                out.print(cached);
            } else {
                try (Resource runningTimer = Meter.contentRenderPseudoToken.getTimer().start()) {
                    // The wrapped output is teed to out while it is captured, so the caller
                    // receives output on the first call too. The timer covers only uncached
                    // renders.
                    cached = StringWriteUtil.getPrintedResultAndTee(wrapped::render, out);
                }
            }
        }
    }

    private static final class JoiningPseudoToken extends PseudoToken {

        private final Iterable<? extends PseudoToken> pseudoTokens;
        private final String separator;
        private final Joiner joiner;

        public JoiningPseudoToken(Iterable<? extends PseudoToken> tokens, String separator) {
            this.pseudoTokens = tokens;
            // A null separator becomes empty, so tokens are then joined with no text between them.
            this.separator = StringUtils.defaultString(separator);
            // skipNulls makes get drop tokens whose value is null, while render writes a separator
            // before every token after the first no matter what that token outputs.
            this.joiner = Joiner.on(this.separator).skipNulls();
        }

        @Override
        public final String toString() {
            return "JoiningPseudoToken:{" + pseudoTokens + "}";
        }

        @Override
        public final String get() {
            return joiner.join(values());
        }

        @Override
        public final void render(PrintWriter out) {
            // Separators go only between tokens: for A, B, C the output is A, separator, B,
            // separator, C.
            final Iterator<? extends PseudoToken> i = pseudoTokens.iterator();
            if (i.hasNext()) {
                i.next().render(out);
                while (i.hasNext()) {
                    out.append(separator);
                    i.next().render(out);
                }
            }
        }

        private final Iterable<String> values() {
            // A lazy view, so each get re-evaluates every token's get.
            return Iterables.transform(pseudoTokens, PseudoToken::get);
        }
    }

    @Override
    public String get() {
        // Renders into a temporary writer and returns what was printed.
        return StringWriteUtil.getPrintedString(this::render);
    }

    public abstract void render(PrintWriter out);
}
