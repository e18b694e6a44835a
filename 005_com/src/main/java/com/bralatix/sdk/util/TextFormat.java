/*
 * Each constant bundles an HTML flag with four conversions: formatted input to plain text, and
 * plain text to formatted output, each as a String function and as an Appendable writer. The
 * public methods only delegate to the stored lambdas, so adding a format means supplying all five
 * constructor arguments. HTML strips markup on input and converts text back through Transformer;
 * TEXT_ONLY passes text through unchanged; TEXT_ONLY_FOR_HTML strips markup on input like HTML but
 * emits output as literal text through HtmlUtil.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.function.BiConsumer;
import java.util.function.Function;

@Beta
public enum TextFormat {

    /**
     * The appender lambdas reorder arguments because Transformer.transform takes the text first
     * and the Appendable second.
     */
    HTML(
        true,
        (html) -> Transformer.htmlToTextOnly().transform(html),
        (text) -> Transformer.textOnlyToHtml().transform(text),
        (out, html) -> Transformer.htmlToTextOnly().transform(html, out),
        (out, text) -> Transformer.textOnlyToHtml().transform(text, out)
    ),

    /**
     * Identity functions and safeAppend mean no conversion in either direction.
     */
    TEXT_ONLY(
        false,
        Function.identity(),
        Function.identity(),
        StringWriteUtil::safeAppend,
        StringWriteUtil::safeAppend
    ),

    /**
     * HTML input whose text-only output is escaped as literal text when
     * written back as HTML.
     */
    TEXT_ONLY_FOR_HTML(
        true,
        (textOnlyForHtml) ->
            Transformer.htmlToTextOnly().transform(textOnlyForHtml),
        HtmlUtil::getLiteralText,
        (out, textOnlyForHtml) ->
            Transformer.htmlToTextOnly().transform(textOnlyForHtml, out),
        HtmlUtil::printLiteralText
    );

    private final boolean isHtml;

    private final Function<String, String> formattedToTextOnly;

    private final Function<String, String> textToOutput;

    /**
     * Both appenders take the Appendable first and the text second, matching the print methods
     * below.
     */
    private final BiConsumer<Appendable, CharSequence> formattedToTextOnlyAppender;

    private final BiConsumer<Appendable, CharSequence> textToOutputAppender;

    TextFormat(
            final boolean isHtml,
            final Function<String, String> formattedToTextOnly,
            final Function<String, String> textToOutput,
            final BiConsumer<Appendable, CharSequence> formattedToTextOnlyAppender,
            final BiConsumer<Appendable, CharSequence> textToOutputAppender) {

        this.isHtml = isHtml;
        this.formattedToTextOnly = formattedToTextOnly;
        this.textToOutput = textToOutput;
        this.formattedToTextOnlyAppender = formattedToTextOnlyAppender;
        this.textToOutputAppender = textToOutputAppender;
    }

    public final boolean isHtml() {
        return isHtml;
    }

    public final String getTextOnlyInput(final String formattedText) {
        return formattedToTextOnly.apply(formattedText);
    }

    public final String getFormattedOutput(final String textOnlyOutput) {
        return textToOutput.apply(textOnlyOutput);
    }

    public final void printTextOnlyInput(
            final Appendable out, final CharSequence text) {
        formattedToTextOnlyAppender.accept(out, text);
    }

    public final void printFormattedOutput(
            final Appendable out, final CharSequence text) {
        textToOutputAppender.accept(out, text);
    }
}
