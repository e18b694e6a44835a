package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Various formats in which text may be encoded.
 */
public enum TextFormat {
    
    /**
     * Each constant supplies paired String and Appendable conversions. Both versions of a
     * direction must do the same conversion, because callers may use either one.
     */
    HTML(true, 
            html -> Transformer.htmlToTextOnly().transform(html), 
            text -> Transformer.textOnlyToHtml().transform(text), 
            (out, html) -> Transformer.htmlToTextOnly().transform(html, out), 
            (out, text) -> Transformer.textOnlyToHtml().transform(text, out)), 
    /**
     * Plain text is used as it is in both directions. When printing, it is only appended.
     */
    TEXT_ONLY(false, Function.identity(), Function.identity(), StringWriteUtil::safeAppend, StringWriteUtil::safeAppend), 
    /**
     * Input is read the same way as HTML. Output is escaped as literal text, with no line-break
     * handling, unlike HTML output.
     */
    TEXT_ONLY_FOR_HTML(true, 
            textOnlyForHtml -> Transformer.htmlToTextOnly().transform(textOnlyForHtml), 
            HtmlUtil::getLiteralText, 
            (out, textOnlyForHtml) -> Transformer.htmlToTextOnly().transform(textOnlyForHtml, out), 
            HtmlUtil::printLiteralText);

    /**
     * Returns the format named by the given configuration property. Throws a 
     * {@link ConfigurationException} if the property is missing, blank, or not 
     * a recognized value.
     */
    public static final TextFormat loadValidFormat(Configuration config, String propName) {
        String format = config.getProperty(propName);
        if (StringUtils.isBlank(format)) {
            throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, propName);
        }
        // A value that does not match any constant gives null, which is reported here as an
        // unrecognized format.
        TextFormat ret = ObjectsUtil.enumFromString(TextFormat.class, format, null);
        if (ret == null) {
            throw new ConfigurationException(format + " is not a recognized value for a TextFormat.");
        }
        return ret;
    }
    
    private final boolean isHtml;
    private final Function<String, String> formattedToTextOnly;
    private final Function<String, String> textToOutput;
    private final BiConsumer<Appendable, CharSequence> formattedToTextOnlyAppender;
    private final BiConsumer<Appendable, CharSequence> textToOutputAppender;

    private TextFormat(
            boolean isHtml, 
            Function<String, String> formattedToTextOnly, 
            Function<String, String> textToOutput, 
            BiConsumer<Appendable, CharSequence> formattedToTextOnlyAppender, 
            BiConsumer<Appendable, CharSequence> textToOutputAppender) {
        this.isHtml = isHtml;
        this.formattedToTextOnly = formattedToTextOnly;
        this.textToOutput = textToOutput;
        this.formattedToTextOnlyAppender = formattedToTextOnlyAppender;
        this.textToOutputAppender = textToOutputAppender;
    }
    
    /**
     * Returns whether text in this format can include HTML markup.
     */
    public final boolean isHtml() {
        return isHtml;
    }

    /**
     * <p>Returns the formatted text in this format, transformed into "text-only" 
     * format, for use as input to text transformers.</p>
     */
    public final String getTextOnlyInput(String formattedText) {
        return formattedToTextOnly.apply(formattedText);
    }
    
    /**
     * <p>Returns text-only output produced by text transformers, transformed into 
     * this format.</p>
     */
    public final String getFormattedOutput(String textOnlyOutput) {
        return textToOutput.apply(textOnlyOutput);
    }

    /**
     * <p>Prints the formatted text in this format, transformed into "text-only" 
     * format, for use as input to text transformers.</p>
     */
    public final void printTextOnlyInput(Appendable out, CharSequence text) {
        formattedToTextOnlyAppender.accept(out, text);
    }
    
    /**
     * <p>Prints the formatted output in this format, transformed from text-only output 
     * produced by text transformers.</p>
     */
    public final void printFormattedOutput(Appendable out, CharSequence text) {
        textToOutputAppender.accept(out, text);
    }
}
