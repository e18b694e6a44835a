/*
 * Highlights search terms inside a sequence of text blocks and writes the result to an Appendable.
 * The constructor resolves the terms once through the helper. Each highlightText call runs under a
 * timer taken from the options. It turns each block into plain text, optionally collapsing
 * whitespace and adding a leading space once a hit has been found, and hands it to the subclass's
 * doHighlight together with a HighlightedSearchResultBuilder that caps the total length. If the
 * builder stays empty and the options ask for output anyway, the blocks are read again and
 * appended unhighlighted until the builder is full.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * General base utility class for highlighting search results. The search
 * terms are computed once in the constructor, so that subclasses only need to
 * implement the actual highlighting of each block of text.
 */
public abstract class AbstractSearchResultHighlighter implements SearchResultHighlighter
{
    /**
     * Immutable holder of snippet limits. Within this class only maxResultLength and betweenParts
     * are read, both handed to the builder; the other three fields are not read here.
     */
    public static final class SnippetParameters
    {
        public final SnippetSize requestedSnippetSize;
        public final int maxAdjSpaces;
        public final int maxBtwSpaces;
        public final String betweenParts;
        public final int maxResultLength;

        public SnippetParameters(
                SnippetSize requestedSnippetSize,
                int maxAdjSpaces,
                int maxBtwSpaces,
                String betweenParts,
                int maxResultLength)
        {
            this.requestedSnippetSize = requestedSnippetSize;
            this.maxAdjSpaces = maxAdjSpaces;
            this.maxBtwSpaces = maxBtwSpaces;
            this.betweenParts = betweenParts;
            this.maxResultLength = maxResultLength;
        }
    }


    /**
     * Looks the helper up through the ServerConfiguration singleton, so the three-argument
     * constructor needs that configuration to be available.
     */
    public static final SearchResultHighlightingHelper getHelper()
    {
        return ServerConfiguration.getInstance().getSearchFactory().getSearchResultHighlightingHelper();
    }


    /**
     * Built once per instance; whether it is empty is what highlightText passes to
     * options.getTimer.
     */
    protected final ImmutableList<Term> terms;
    protected final SearchTermHighlighter highlighter;
    protected final SnippetParameters snippetParameters;
    protected final SearchResultHighlightingHelper helper;

    public AbstractSearchResultHighlighter(
            Iterable<String> textTerms,
            SearchTermHighlighter highlighter,
            SnippetParameters snippetParameters)
    {
        this(textTerms, highlighter, snippetParameters, getHelper());
    }


    /**
     * textTerms is not null-checked here; it goes straight to helper.getTerms.
     */
    public AbstractSearchResultHighlighter(
            Iterable<String> textTerms,
            SearchTermHighlighter highlighter,
            SnippetParameters snippetParameters,
            SearchResultHighlightingHelper helper)
    {
        Objects.requireNonNull(highlighter, "term highlighter");
        Objects.requireNonNull(snippetParameters, "snippet parameters");
        Objects.requireNonNull(helper, "helper");

        // Copying into an ImmutableList keeps the terms fixed even if the helper returns a list it
        // later changes.
        this.terms = ImmutableList.copyOf(helper.getTerms(textTerms));
        this.highlighter = highlighter;
        this.snippetParameters = snippetParameters;
        this.helper = helper;
    }


    @Override
    public final String getHighlightedText(
            Iterable<String> inputs,
            TextFormat inputFormat,
            TextFormat outputFormat,
            Options options)
    {
        StringBuilder buff = new StringBuilder();
        highlightText(buff, inputs, inputFormat, outputFormat, options);
        return buff.toString();
    }


    @Override
    public final void highlightText(
            Appendable out,
            Iterable<String> inputs,
            TextFormat inputFormat,
            TextFormat outputFormat,
            Options options)
    {
        // try-with-resources closes the started timer even when highlighting throws.
        try (Resource runningTimer = options.getTimer(!terms.isEmpty()).start())
        {
            highlightTextImpl(out, inputs, inputFormat, outputFormat, options);
        }
    }


    private final void highlightTextImpl(
            Appendable out,
            Iterable<String> inputs,
            TextFormat inputFormat,
            TextFormat outputFormat,
            Options options)
    {
        HighlightedSearchResultBuilder builder = new HighlightedSearchResultBuilder(
                out,
                outputFormat,
                snippetParameters.maxResultLength,
                snippetParameters.betweenParts,
                helper);

        Iterator<String> iter = inputs.iterator();
        boolean highlightedAtLeastOnce = false;
        // The loop ends as soon as the builder reports full, so later blocks are never converted
        // or highlighted.
        while (iter.hasNext() && !builder.isFull())
        {
            String currentBlock = iter.next();

            // The last flag is read after next(), so for three blocks it is false, false, true;
            // the text gets a leading space once an earlier block produced a hit.
            boolean highlighted = doHighlight(
                    builder,
                    getTextOnlyInputForHighlighting(
                            currentBlock,
                            inputFormat,
                            options,
                            highlightedAtLeastOnce),
                    highlightedAtLeastOnce,
                    !iter.hasNext());

            // The flag only ever goes from false to true and is never reset within one call.
            if (!highlightedAtLeastOnce && highlighted)
            {
                highlightedAtLeastOnce = true;
            }
        }

        // no snippets
        if (builder.isEmpty() && options.shouldStillGenerateResultOnNoHits())
        {
            // A second iterator is taken, so inputs must be iterable more than once for this
            // fallback to see any blocks.
            iter = inputs.iterator();
            if (iter.hasNext())
            {
                String currentBlock = iter.next();
                // The first block is passed false so it gets no leading space; later blocks pass
                // true, so blocks "a" and "b" come out as "a" and " b".
                builder.appendNoSearchTerms(getTextOnlyInputForHighlighting(
                        currentBlock,
                        inputFormat,
                        options,
                        false), !iter.hasNext());
                while (iter.hasNext() && !builder.isFull())
                {
                    currentBlock = iter.next();
                    builder.appendNoSearchTerms(getTextOnlyInputForHighlighting(
                            currentBlock,
                            inputFormat,
                            options,
                            true), !iter.hasNext());
                }
            }
        }
    }


    /**
     * Returns whether this block produced a highlight; last is true only for the final block of
     * the input.
     */
    protected abstract boolean doHighlight(
            HighlightedSearchResultBuilder builder,
            String text,
            boolean highlightedAtLeastOnce,
            boolean last);


    private final String getTextOnlyInputForHighlighting(
            String input,
            TextFormat inputFormat,
            Options options,
            boolean highlightedAtLeastOnce)
    {
        String textOnlyInput = inputFormat.getTextOnlyInput(input);
        if (options.collapseWhitespaceInInput())
        {
            // normalizeSpace collapses whitespace runs to single spaces and trim strips the ends,
            // so "  foo \n bar " becomes "foo bar".
            textOnlyInput = StringUtils.trim(StringUtils.normalizeSpace(textOnlyInput));
        }

        // Might need to add space at beginning if we've highlighted before
        if (highlightedAtLeastOnce
                && !textOnlyInput.isEmpty()
                && !Character.isWhitespace(textOnlyInput.charAt(0)))
        {
            // Keeps consecutive blocks from running together: after a hit, "bar" becomes " bar",
            // while empty text or text already starting with whitespace is left as is.
            textOnlyInput = " " + textOnlyInput;
        }

        // Every path, highlighted or not, passes through the helper's final conversion.
        return helper.getHighlightableText(textOnlyInput);
    }

}
