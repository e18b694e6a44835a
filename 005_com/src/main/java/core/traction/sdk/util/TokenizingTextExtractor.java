/*
 * Turns marked-up text into plain text by running it through the configured parser.
 * setConfiguration reads the "mode" property into one of three Mode values. Each transform call
 * asks that mode for a new result builder wrapping the output, parses the text, and lets the
 * builder turn the parser's notifications into appended text. SNIPPET caps output near 2000
 * characters, PAGE_NAME keeps the shared default behaviour, and FIND_ANY writes only "true" once
 * anything visible appears.
 */
package core.traction.sdk.util;

import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Mention;
import com.jaxo.traction.NoOpBaseNotifiable;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.ParsingCompleteException;
import com.jaxo.traction.QuotedExpression;
import com.jaxo.traction.RapidSelector;
import com.jaxo.traction.URL;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.content.token.JaxoParserAdapter;

import java.io.PrintWriter;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ParserConfiguration;
import tsi.util.ThreadLocalData_;

public final class TokenizingTextExtractor extends Transformer {

    /**
     * Each constant pairs a factory that wraps the output Appendable in a builder with a supplier
     * of the timer handed to the parse target; FIND_ANY supplies Timer.NO_OP, so its parses are
     * not timed.
     */
    private enum Mode {
        SNIPPET(SnippetReadyResultBuilder::new, Meter.xfTextExtractorSnippets::getTimer),
        PAGE_NAME(PageNameReadyResultBuilder::new, Meter.xfTextExtractorPageNames::getTimer),
        FIND_ANY(FindAnyResultBuilder::new, () -> Timer.NO_OP);

        private final Function<Appendable, AbstractResultBuilder> resultBuilderCreator;
        private final Supplier<Timer> timerProvider;

        Mode(final Function<Appendable, AbstractResultBuilder> resultBuilderCreator, final Supplier<Timer> timerProvider) {
            this.resultBuilderCreator = resultBuilderCreator;
            this.timerProvider = timerProvider;
        }

        public final Notifiable createResultBuilder(Appendable out) {
            return resultBuilderCreator.apply(out);
        }

        public final Supplier<Timer> getTimerProvider() {
            return timerProvider;
        }
    }

    /**
     * Plain text, whitespace, entry references and quoted expressions all reach the output through
     * append, so a subclass changes what writing means by overriding that one method.
     */
    private static abstract class AbstractResultBuilder extends NoOpBaseNotifiable {
        final Appendable out;

        /**
         * A token counts as a tag only with at least two characters, a leading '<' and a trailing
         * '>': "<b>" and "<>" match, while "<" and "a<b>" do not.
         */
        private static final boolean appearsToBeTag(String text) {
            if (text.length() <= 1) {
                return false;
            }

            if (text.charAt(0) == '<' && text.charAt(text.length() - 1) == '>') {
                return true;
            }

            return false;
        }

        AbstractResultBuilder(final Appendable out) {
            this.out = out;
        }

        void append(String str) {
            StringWriteUtil.safeAppend(out, str);
        }

        public void notifyText(final String text) {
            // if it appears to be an HTML tag, omit the text
            if (!appearsToBeTag(text)) {
                append(text);
            }
        }

        /**
         * A whitespace token of any length is written as a single space.
         */
        public void notifyWhiteSpaces(final String text) {
            append(" ");
        }

        public void notifyEntryReference(final EntryReference ref) {
            append(ref.toString());
        }

        public void notifyQuotedExpression(final QuotedExpression qexp) {
            append(qexp.toString());
        }

        /**
         * Needs a request bound to the current thread, since the user name is resolved through
         * that request's context.
         */
        public final int getUserId(String userName) {
            return JaxoParserAdapter.getUserId(ThreadLocalData_.getRequest().ctx, userName);
        }
    }

    /**
     * The output is either "true" or empty: the first write emits "true" and throws
     * ParsingCompleteException, which ends the parse.
     */
    private static final class FindAnyResultBuilder extends AbstractResultBuilder {

        private FindAnyResultBuilder(final Appendable out) {
            super(out);
        }

        @Override
        final void append(String str) {
            StringWriteUtil.safeAppend(out, "true");
            throw new ParsingCompleteException("Found some text");
        }

        /**
         * The "x" is never written, because append ignores its argument; whitespace, references,
         * quoted expressions, selectors, URLs and mentions all count as found content, but
         * tag-like text does not.
         */
        @Override
        public void notifyWhiteSpaces(final String text) {
            append("x");
        }

        @Override
        public void notifyEntryReference(final EntryReference ref) {
            append("x");
        }

        @Override
        public void notifyQuotedExpression(final QuotedExpression qexp) {
            append("x");
        }

        public final void notifyRsExpression(final RapidSelector sel) {
            append("x");
        }

        public final void notifyURL(final URL url) {
            append("x");
        }

        public final void notifyMention(final Mention mention) {
            append("x");
        }
    }

    private static final class SnippetReadyResultBuilder extends AbstractResultBuilder {

        private static final int OUTPUT_LENGTH_MAXIMUM = 2000;

        private int availableOutputLength = OUTPUT_LENGTH_MAXIMUM;

        private SnippetReadyResultBuilder(final Appendable out) {
            super(out);
        }

        @Override
        final void append(String str) {

            StringWriteUtil.safeAppend(out, str);

            // The check runs after writing, so the last token can overshoot: with 10 characters
            // left, a 25-character token is written in full, the count falls to -15, and the parse
            // stops at 2015 characters.
            availableOutputLength -= str.length();
            //
            // if we generated enough output already, stop the parsing, we don't need the rest
            //
            if (availableOutputLength <= 0) {
                throw new ParsingCompleteException("Output length quota reached.");
            }

        }

        public final void notifyRsExpression(final RapidSelector sel) {
            append(sel.toString());
        }

        public final void notifyURL(final URL url) {
            append(url.toString());
        }

        public final void notifyMention(final Mention mention) {
            append(Engine.atoms.getUser(mention.getUserId()).getName());
        }
    }

    private static final class PageNameReadyResultBuilder extends AbstractResultBuilder {

        private PageNameReadyResultBuilder(final Appendable out) {
            super(out);
        }

    }

    /**
     * Volatile so that a mode set by setConfiguration on one thread is seen by transform calls on
     * other threads; it stays null until setConfiguration runs.
     */
    private volatile Mode mode = null;

    @Override
    public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
        // A missing or unrecognised value falls back to the null default, and only that case
        // prints the message.
        if (ObjectsUtil.enumFromString(Mode.class, config.getProperty("mode"), null) == null) {
            errorStream.println("Invalid or missing mode= property.");
            return true;
        }

        return false;
    }

    @Override
    public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);

        mode = ObjectsUtil.enumFromString(Mode.class, config.getProperty("mode"), null);

    }

    @Override
    public final String transform(final String text) {
        final StringBuilder ret = new StringBuilder();
        transformImpl(text, ret);
        return ret.toString();
    }

    @Override
    public final void transform(final CharSequence text, final Appendable out) {
        transformImpl(text, out);
    }

    private final void transformImpl(final CharSequence text, final Appendable out) {

        // Null or empty text writes nothing, and whitespace-only text is copied unchanged without
        // parsing.
        if (StringUtils.isEmpty(text)) {
            return;
        }

        final String textStr = text.toString();

        final JaxoParserAdapter.ParseResult result;
        if (textStr.isBlank()) {
            StringWriteUtil.safeAppend(out, text);
            return;
        }

        // The builder is created here for each call, so SNIPPET's 2000-character quota starts
        // fresh every time.
        try (final JaxoParserAdapter.ParseTarget target = JaxoParserAdapter.createSimpleTarget(textStr, mode.createResultBuilder(out), mode.getTimerProvider())) {
            result = ParserConfiguration.getInstance().getParser().parse(target);
        }

        result.printDebug();

    }

}
