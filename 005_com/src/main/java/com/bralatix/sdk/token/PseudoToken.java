/*
 * Defines text values that render themselves to a PrintWriter or return themselves as a string,
 * plus factories that wrap one in a render cache or join several with a separator. get collects
 * whatever render prints. The caching wrapper keeps the first rendering while still writing it to
 * the caller's writer. The joining token writes each member in order, with the separator placed
 * between members.
 */
package com.bralatix.sdk.token;

import com.google.common.annotations.Beta;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.util.StringWriteUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * A Token-like value that renders itself to a {@link PrintWriter} and can be
 * composed with other such values.
 */
@Beta
public abstract class PseudoToken implements Supplier<String>
{
    /**
     * Returns the given {@link PseudoToken} wrapped so that its rendered value
     * is computed on demand and cached after the first rendering, or null if
     * the given one is null.
     */
    public static final PseudoToken wrapWithCache(final PseudoToken pseudo)
    {
        PseudoToken result;
        if (pseudo == null) {
            result = null;
        } else {
            result = new LazyEvaluatingCachingPseudoToken(pseudo);
        }

        return result;
    }

    /**
     * HTML output joins with a line break tag and text output joins with CRLF; both defer to
     * joining.
     */
    public static final PseudoToken joiningForHtml(final Collection<? extends PseudoToken> pseudos)
    {
        return joining(pseudos, "<br>");
    }

    public static final PseudoToken joiningForText(final Collection<? extends PseudoToken> pseudos)
    {
        return joining(pseudos, "\r\n");
    }

    public static final PseudoToken joining(final Collection<? extends PseudoToken> pseudos, final String separator)
    {
        PseudoToken token;
        // Zero members give null rather than an empty token, and a single member is returned as-is
        // with no separator or wrapper. Three members joined with "," render as first, ",",
        // second, ",", third.
        switch (CollectionsUtil.size(pseudos)) {
            case 0:
                token = null;
                break;

            case 1:
                // Only one, so use it directly:
                token = pseudos.iterator().next();
                break;

            default:
                // Use an efficient direct iterator over the pseudos instance:
                token = new JoiningPseudoToken(pseudos, separator);
                break;
        }

        return token;
    }

    @Override
    public String get()
    {
        // Captures what render prints and returns it as a string, so a subclass only has to
        // implement render.
        return StringWriteUtil.getPrintedString(this::render);
    }

    public abstract void render(PrintWriter out);

    /**
     * The first render writes the wrapped token's output to the caller's writer and keeps a copy
     * of it. Later renders and gets print or return that copy without rendering the wrapped token
     * again.
     */
    private static final class LazyEvaluatingCachingPseudoToken extends PseudoToken
    {
        private final PseudoToken wrapped;

        private String cached;

        private LazyEvaluatingCachingPseudoToken(final PseudoToken wrapped)
        {
            Objects.requireNonNull(wrapped, "wrapped PseudoToken");
            this.wrapped = wrapped;
        }

        @Override
        public final String toString()
        {
            return ("LazyEvaluatingCachingPseudoToken:{" + this.wrapped + "}");
        }

        @Override
        public final String get()
        {
            // On the first get, super.get calls this class's render, which fills the cache as a
            // side effect.
            if (this.cached == null) {
                return super.get();
            } else {
                return this.cached;
            }
        }

        @Override
        public final void render(final PrintWriter out)
        {
            if (this.cached != null) {
                out.print(this.cached);
            } else {
                this.cached = StringWriteUtil.getPrintedResultAndTee(this.wrapped::render, out);
            }
        }
    }

    private static final class JoiningPseudoToken extends PseudoToken
    {
        private final Iterable<? extends PseudoToken> pseudoTokens;
        private final String separator;
        /**
         * Used only by get; skipNulls leaves out any member whose get returns null, along with
         * that member's separator.
         */
        private final Joiner joiner;

        public JoiningPseudoToken(final Iterable<? extends PseudoToken> pseudoTokens, final String separator)
        {
            this.pseudoTokens = pseudoTokens;
            // A null separator becomes an empty string, so the members run together.
            this.separator = StringUtils.defaultString(separator);
            this.joiner = Joiner.on(this.separator).skipNulls();
        }

        @Override
        public final String toString()
        {
            return ("JoiningPseudoToken:{" + this.pseudoTokens + "}");
        }

        @Override
        public final String get()
        {
            return this.joiner.join(values());
        }

        @Override
        public final void render(final PrintWriter out)
        {
            final Iterator<? extends PseudoToken> iter = this.pseudoTokens.iterator();
            if (iter.hasNext()) {
                // Render the first token, then each remaining one preceded
                // by the separator:
                iter.next().render(out);
                while (iter.hasNext()) {
                    out.append(this.separator);
                    iter.next().render(out);
                }
            }
        }

        private final Iterable<String> values()
        {
            // Iterables.transform returns a lazy view, so each member's get runs while the joiner
            // iterates, not here.
            return Iterables.transform(this.pseudoTokens, PseudoToken::get);
        }
    }
}
