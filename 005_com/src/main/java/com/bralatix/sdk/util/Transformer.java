package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.ResultProvider;
import com.bralatix.sdk.util.process.TempFileResult;
import com.bralatix.sdk.util.process.TempFileResultProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base class for transformation algorithms to transform input.
 */
public abstract class Transformer extends ConfiguredElement {
    /**
     * No-op transformer name
     */
    public static final String NAME_NO_OP = "noop";

    /**
     * Transformer to simplify the note content - use only a few basic tags.
     */
    public static final String SIMPLIFY_CONTENT = "mail_xf";

    /**
     * HTML to text transformer name (old version)
     */
    public static final String HTML_TO_TEXT_OLD = "html2text_xf";

    /**
     * HTML to text only transformer name - only the HTML will be extracted to text, nothing else.
     */
    public static final String HTML_TO_TEXT_ONLY = "cleanhtml2text";

    /**
     * HTML to text only transformer name for HTML content - only the HTML will be extracted to text, nothing else.
     */
    public static final String HTML_TO_TEXT_ONLY_FOR_HTML = "cleanhtml2text_entities";

    /**
     * Transformer that returns the interesting snippets from a larger text document
     */
    public static final String TEXT_EXTRACTION_SNIPPETS = "text_extract_snippet";

    /**
     * Text only to HTML transformer name - only text changed to basic HTML.
     */
    public static final String TEXT_ONLY_TO_HTML = "text2html";

    /**
     * Text only to HTML transformer name with blockquotes for leading prefix characters
     */
    public static final String TEXT_ONLY_TO_HTML_WITH_BLOCKQUOTES = "text2html_blockquote";

    /**
     * Image source list transformer name - produces a list of image sources from the content.
     */
    public static final String IMAGE_SOURCE_LIST = "imgsrc_xf";

    /**
     * Capture URL list transformer name - produces a list of URLs from the content that should be captured as
     * independent resources.
     */
    public static final String AUTO_CAPTURE_URL_LIST = "autocapture_xf";

    /*
     * Common transformer property names below
     */

    /**
     * Input journal post transformer
     */
    public static final String INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME = "transformer_input_journalpost";

    /**
     * Input setting transformer
     */
    public static final String INPUT_SETTING_TRANSFORMER_PROP_NAME = "transformer_input_setting";

    /**
     * Input text only setting transformer
     */
    public static final String INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME = "transformer_input_textonlysetting";

    /**
     * Input rich text transformer
     */
    public static final String INPUT_RICHTEXT_TRANSFORMER_PROP_NAME = "transformer_input_richtext";

    /**
     * Input plain text transformer
     */
    public static final String INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME = "transformer_input_plaintext";

    /**
     * Input comment transformer
     */
    public static final String INPUT_COMMENT_TRANSFORMER_PROP_NAME = "transformer_input_comment";

    /**
     * Transformer setting name to convert plain text email to HTML.
     */
    public static final String INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME = "transformer_input_email_text_to_html";

    /**
     * Input email transformer
     */
    public static final String INPUT_EMAIL_TRANSFORMER_PROP_NAME = "transformer_input_email";

    /**
     * Input email cleanup transformer
     */
    public static final String INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME = "transformer_input_email_cleanup";

    /**
     * Input email plain text to HTML transformer; same setting as
     * {@link #INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME}.
     */
    public static final String INPUT_EMAIL_TEXT_TO_HTML = "transformer_input_email_text_to_html";

    /**
     * Input explicit email reply cleanup transformer
     */
    public static final String INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME =
       "transformer_input_explicit_email_reply_cleanup";

    /**
     * Input feed transformer
     */
    public static final String INPUT_FEED_TRANSFORMER_PROP_NAME = "transformer_input_feed";

    /**
     * Input transformer to simplify the content
     */
    public static final String INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME = "transformer_input_simplify";

    /**
     * Transformer to convert a URL parameter value to user-consumed content.
     */
    public static final String RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME = "transformer_runtime_urlparamvalue";

    /**
     * Transformer to convert a URL parameter value to user-consumed content (aggressively).
     */
    public static final String RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME =
       "transformer_runtime_aggressive_urlparamvalue";

    //@formatter:off
    /**
     * <p>
     * Attribute name from the {@code <body>} tag of HTML to indicate whether {@code htmledit=true} or
     * {@code htmledit=false}.
     * </p>
     */
    //@formatter:on
    public static final String ATTRIBUTE_NAME_HTMLEDIT = "htmledit";

    //@formatter:off
    /**
     * <p>
     * Submit content body tag, with {@code htmledit="false"}.
     * </p>
     */
    //@formatter:on
    public static final String SUBMIT_BODY_TAG = "<body " + ATTRIBUTE_NAME_HTMLEDIT + "=\"false\">";

    //@formatter:off
    /**
     * <p>
     * Edit content body tag, with {@code htmledit="true"}.
     * </p>
     */
    //@formatter:on
    public static final String EDIT_BODY_TAG = "<body " + ATTRIBUTE_NAME_HTMLEDIT + "=\"true\">";

    /**
     * Close body tag for closing content body tags
     */
    public static final String CLOSE_BODY_TAG = "</body>";

    /**
     * Content body tag pattern for detecting content body tags
     */
    public static final Pattern BODY_TAG_PATTERN = Pattern.compile("(?i)<body(\\s+[^>]*)?>");

    /**
     * Pattern for the htmledit attribute in HTML
     */
    private static final Pattern HTMLEDIT_ATTRIBUTE_PATTERN = Pattern
       .compile("(?i)\\s+" + ATTRIBUTE_NAME_HTMLEDIT + "=\"(true|false)\"");

    //@formatter:off
    /**
     * <p>
     * Packs the input in a body tag. If the input has no body tag, it is wrapped in one. If it already has a body
     * tag without an {@code htmledit} attribute, the attribute is inserted. If the body tag has an {@code htmledit}
     * attribute, the content is returned as is unless {@code forceStateOnMatch} is set and the value differs, in
     * which case the value is replaced.
     * </p>
     * 
     * <p>
     * A caller that wants to normalize the input content and wrap it into a content body tag as well can call
     * {@link #getNormalizedContent(String, boolean, boolean)} and then use either {@link #SUBMIT_BODY_TAG} or
     * {@link #EDIT_BODY_TAG}
     * </p>
     * 
     * @param htmlOrTextContent
     *            input content
     * @param defaultForHtmlEdit
     *            the {@code htmledit} value to use
     * @param forceStateOnMatch
     *            if a body tag with an {@code htmledit} attribute is found but it does not match the required value,
     *            force it
     *         
     * @return content packed in a body tag, or {@code null} if the input is {@code null}
     * @see #getNormalizedContent(String, boolean, boolean)
     */
    //@formatter:on
    public static final String packInBodyTag(String htmlOrTextContent, boolean defaultForHtmlEdit,
       boolean forceStateOnMatch) {
        // A null input gives null rather than a wrapped empty body.
        if (htmlOrTextContent == null) {
            return null;
        }
        Matcher bodymatcher = BODY_TAG_PATTERN.matcher(htmlOrTextContent);
        // Only the first body tag is examined; later body tags in the content are left alone.
        boolean matches = bodymatcher.find();
        if (!matches) {
            // With no body tag, the whole input is wrapped, for example "hi" with true becomes
            // <body htmledit="true">hi</body>.
            String newbodytag = defaultForHtmlEdit ? EDIT_BODY_TAG : SUBMIT_BODY_TAG;
            return newbodytag + htmlOrTextContent + CLOSE_BODY_TAG;
        } else {
            String existingBody = bodymatcher.group();
            Matcher htmledit = HTMLEDIT_ATTRIBUTE_PATTERN.matcher(existingBody);
            if (htmledit.find()) {
                // Without forceStateOnMatch an existing htmledit value is kept even if it differs
                // from the requested one.
                if (!forceStateOnMatch) {
                    return htmlOrTextContent;
                }
                // The attribute pattern only matches the quoted values true or false, in any case,
                // so this parse sees one of those two words.
                boolean existingHtmlEdit = Boolean.valueOf(htmledit.group(1));
                if (existingHtmlEdit == defaultForHtmlEdit) {
                    // The value already matches, so the content is returned unchanged.
                    return htmlOrTextContent;
                } else {
                    // replace the current value
                    return htmlOrTextContent.substring(0, bodymatcher.start())
                       + existingBody.substring(0, htmledit.start()) + " " + ATTRIBUTE_NAME_HTMLEDIT + "=\""
                       + defaultForHtmlEdit + "\"" + existingBody.substring(htmledit.end())
                       + htmlOrTextContent.substring(bodymatcher.end());
                }
            } else {
                // insert our attribute according to provided default
                return htmlOrTextContent.substring(0, bodymatcher.start())
                   + existingBody.substring(0, existingBody.length() - 1) + " " + ATTRIBUTE_NAME_HTMLEDIT + "=\""
                   + defaultForHtmlEdit + "\">" + htmlOrTextContent.substring(bodymatcher.end());
            }
        }
    }

    //@formatter:off
    /**
     * <p>
     * Gets the normalized content.  If the content is {@code null}, returns {@code null}.  Otherwise the content is
     * passed through the plain text or rich text input transformer, depending on {@code htmlEditForTextOnly}.
     * </p>
     * 
     * @param htmlOrTextContent
     *            input content to be normalized if necessary
     * @param forHtmlEdit
     *            whether the content is to be edited as HTML
     * @param htmlEditForTextOnly
     *            {@code true} to use the plain text input transformer, {@code false} for the rich text one
     * 
     * @return normalized content
     */
    //@formatter:on
    public static final String getNormalizedContent(String htmlOrTextContent, boolean forHtmlEdit,
       boolean htmlEditForTextOnly) {
        // A null input gives null without looking up a transformer.
        if (htmlOrTextContent == null) {
            return null;
        }
        // Either way the choice of transformer comes from the server settings each time this is
        // called, so a settings change takes effect on the next call.
        return input(htmlEditForTextOnly).transform(htmlOrTextContent, forHtmlEdit);
    }

    /**
     * True picks the plain text input transformer and false the rich text one.
     */
    public static final Transformer input(boolean htmlEditForTextOnly) {
        if (htmlEditForTextOnly) {
            return inputPlainText();
        } else {
            return inputRichText();
        }
    }

    //@formatter:off
    /**
     * Gets simplified content - will only use the required basic HTML tags.
     * 
     * @param content
     *            content to simplify, may be {@code null}
     * @param forHtmlEdit
     *            if the content is finally edited as HTML. Some HTML tags are structure related and others are content
     *            related. Including a full set may mess up HTML editing - e.g. <title> tag is automatically put in the
     *            HEAD section and the content won't show up in the editor as a result.
     * 
     * @return simplified content, using the simplify input transformer
     */
    //@formatter:on
    public static final String getSimplifiedContent(String content, boolean forHtmlEdit) {
        // A null input gives null without looking up a transformer.
        if (content == null) {
            return null;
        }
        return Transformer.inputSimplify().transform(content, forHtmlEdit);
    }

    //@formatter:off
    /**
     * Gets an instance of the specified transformer from the server's transformer factory.
     * 
     * @param transformerName
     *            name of the transformer to get
     * 
     * @return instance of the given type
     * 
     * @see Transformer
     */
    //@formatter:on
    public static final Transformer getTransformer(String transformerName) {
        // Each call asks the server's transformer factory again; nothing is cached here.
        return ServerConfiguration.getInstance().getTransformerFactory().getTransformer(transformerName);
    }

    //@formatter:off
    /**
     * Returns the input transformer used by journal posts
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputJournalPost() {
        // Reads the transformer name from the server settings on every call, then looks it up by
        // that name.
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used by settings
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputSetting() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_SETTING_TRANSFORMER_PROP_NAME));
    }

    /**
     * Reads the transformer name from the server settings on every call, then looks it up by that
     * name.
     */
    public static final Transformer inputTextOnlySetting() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used for rich text
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputRichText() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_RICHTEXT_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used for plain text.
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputPlainText() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME));
    }

    /**
     * Reads the transformer name from the server settings on every call, then looks it up by that
     * name.
     */
    public static final Transformer inputComment() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_COMMENT_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the transformer to convert a plain text email to HTML
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputEmailTextToHtml() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used by email
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputEmail() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_EMAIL_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the email cleanup transformer as configured in the server settings.
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputEmailCleanup() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME));
    }

    /**
     * Reads the transformer name from the server settings on every call, then looks it up by that
     * name.
     */
    public static final Transformer inputExplicitEmailReplyCleanup() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used by feeds
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputFeed() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_FEED_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the input transformer used to simplify any content
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer inputSimplify() {
        return getTransformer(SimpleProperties.loadString(settings(), INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Returns the transformer used to parse URL parameter values.
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer runtimeURLParameterValue() {
        return getTransformer(SimpleProperties.loadString(settings(), RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME));
    }

    /**
     * Returns the transformer used to parse URL parameter values aggressively.
     * 
     * @return transformer from the server configuration
     * 
     * @see #runtimeURLParameterValue()
     */
    public static final Transformer runtimeAggressiveURLParameterValue() {
        return getTransformer(SimpleProperties.loadString(settings(), RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME));
    }

    //@formatter:off
    /**
     * Transformer to clean HTML and remove all tags
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer htmlToTextOnly() {
        // Uses a fixed transformer name rather than a server setting.
        return getTransformer(HTML_TO_TEXT_ONLY);
    }

    //@formatter:off
    /**
     * Transformer to extract text from HTML content
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer htmlToTextOnlyForHtml() {
        return getTransformer(HTML_TO_TEXT_ONLY_FOR_HTML);
    }

    //@formatter:off
    /**
     * <p>
     * Transformer to extract the interesting text snippets from a larger block of text content
     * </p>
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer textExtractionSnippets() {
        return getTransformer(TEXT_EXTRACTION_SNIPPETS);
    }

    //@formatter:off
    /**
     * Transformer to clean text only and convert it to HTML
     * 
     * @return transformer from the server configuration
     */
    //@formatter:on
    public static final Transformer textOnlyToHtml() {
        return getTransformer(TEXT_ONLY_TO_HTML);
    }

    //@formatter:off
    /**
     * <p>
     * Returns the {@link #SIMPLIFY_CONTENT} transformer.
     * </p>
     * 
     * @return the transformer from the configuration
     */
    //@formatter:on
    public static final Transformer inputOtherChannels() {
        // Uses the fixed SIMPLIFY_CONTENT name rather than the simplify setting that
        // inputSimplify() reads.
        return getTransformer(SIMPLIFY_CONTENT);
    }

    /**
     * Identity transformer that returns its input unchanged; it cannot be selected in the UI and
     * reports isNoOp() as true.
     */
    public static final Transformer NO_OP = new Transformer() {

        @Override
        public final Configuration getConfiguration() {
            return SimpleProperties.getEmptyConfiguration(Transformer.NAME_NO_OP);
        }

        @Override
        public final String transform(String input) {
            return input;
        }

        @Override
        public final boolean validateConfiguration(Configuration config, PrintWriter out) {
            // Returns false for every configuration, since this transformer has nothing to
            // configure.
            return false;
        }

        @Override
        public final String getName() {
            return Transformer.NAME_NO_OP;
        }

        @Override
        public final String getDisplayName() {
            return i18n.core("None");
        }

        @Override
        public final String getDescription() {
            return i18n.core("transformer_config_noop_description");
        }

        @Override
        public final boolean isSelectable() {
            // no-op transformer can't be selected in the UI
            return false;
        }

        @Override
        public final boolean isNoOp() {
            return true;
        }

    };

    public abstract String transform(String input);

    /**
     * <p>
     * Transforms the input.  The default implementation delegates to {@link #transform(String)}, appending the result to
     * the output.
     * </p>
     * 
     * <p>
     * This method is marked {@link Beta beta} in case the design changes.
     * </p>
     */
    @Beta
    public void transform(CharSequence input, Appendable output) {
        // A null input appends nothing to the output.
        if (input != null) {
            StringWriteUtil.safeAppend(output, this.transform(input.toString()));
        }
    }

    /**
     * The default ignores forHtmlEdit; subclasses that care about the editing mode override this.
     */
    public String transform(String input, boolean forHtmlEdit) {
        return this.transform(input);
    }

    public boolean isNoOp() {
        return false;
    }

    /**
     * Transforms multiple strings. If any transformation fails, the original string is kept. The transformation is
     * null safe, the result list is never null.
     * 
     * @param strings
     *            original strings
     * 
     * @return transformed strings
     */
    public List<String> transform(Iterable<String> strings) {
        // A null iterable gives an empty list; the result is never null.
        if (strings == null) {
            return new ArrayList<String>(0);
        } else {
            List<String> result = new ArrayList<String>();
            for (String str : strings) {
                try {
                    // Each element is transformed on its own, so one failure keeps that original
                    // string and the rest still run; the result has one entry per input, in order.
                    result.add(this.transform(str));
                } catch (Exception e) {
                    e.printStackTrace(Debug.log);
                    result.add(str);
                }
            }
            return result;
        }
    }

    /**
     * Gets a processor for this transformer
     * 
     * @param ctx
     *            context, for debug and temp file
     * 
     * @return processor for this transformer implementation
     */
    public final Processor<IOException> getProcessor(final Context ctx) {
        return this.getProcessor(ctx, Debug.xform);
    }

    /**
     * Gets a processor for this transformer that writes debugging information to the given logger
     * 
     * @param ctx
     *            context, for debug and temp file
     * @param debug
     *            debug log to write debug info to
     *
     * @return processor for this transformer implementation
     */
    public final Processor<IOException> getProcessor(final Context ctx, final NamedLogWriter debug) {
        // One result provider is created per call here and shared by every run of the returned
        // processor.
        final ResultProvider resultProvider =
           TempFileResultProvider.getInstance(this.getTempFileResultHelper(ctx, debug));

        return new Processor<IOException>() {
            @Override
            public final String toString() {
                return "Processor for " + Transformer.this;
            }

            @Override
            public final void process(InputStream in, TractionOutputStream out) throws IOException {
                // The whole input is read into memory as UTF-8 before it is transformed.
                String content = Transformer.this.transform(IOUtil.readContent(in, "UTF-8"));
                out.print(content);
            }

            @Override
            public final ResultProvider getResultProvider() {
                return resultProvider;
            }
        };
    }

    /**
     * Gets a Java 8 UnaryOperator adapter for this transformer
     */
    public final UnaryOperator<String> asUnaryOperator() {
        return new UnaryOperator<String>() {
            @Override
            public final String toString() {
                return "UnaryOperator for " + Transformer.this;
            }

            @Override
            public final String apply(String input) {
                // A null input passes through as null instead of reaching transform().
                if (input == null) {
                    return null;
                } else {
                    return Transformer.this.transform(input);
                }
            }
        };
    }

    protected final TempFileResult.Helper getTempFileResultHelper(final Context ctx) {
        return this.getTempFileResultHelper(ctx, Debug.xform);
    }

    protected final TempFileResult.Helper getTempFileResultHelper(final Context ctx, final NamedLogWriter debug) {
        return new TransformerResultHelper(ctx, debug);
    }

    protected static final GetProperty settings() {
        // Transformer names are read from the live server settings on every lookup.
        return ServerConfiguration.getInstance().getServer().getSettings();
    }

    /**
     * Get standard transformers using setting names as input. null is returned for a null or unknown setting name.
     */
    public static final Transformer getStandardTransformer(String settingName) {
        // The case null label lets a null setting name return null instead of the
        // NullPointerException a switch on a String would otherwise throw.
        switch (settingName) {
            case INPUT_JOURNALPOST_TRANSFORMER_PROP_NAME:
            case INPUT_SETTING_TRANSFORMER_PROP_NAME:
            case INPUT_TEXTONLYSETTING_TRANSFORMER_PROP_NAME:
            case INPUT_RICHTEXT_TRANSFORMER_PROP_NAME:
            case INPUT_PLAINTEXT_TRANSFORMER_PROP_NAME:
            case INPUT_COMMENT_TRANSFORMER_PROP_NAME:
            case INPUT_EMAIL_TRANSFORMER_PROP_NAME:
            case INPUT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME:
            case INPUT_EMAIL_TEXT_TO_HTML_TRANSFORMER_PROP_NAME:
            case INPUT_EXPLICIT_EMAIL_CLEANUP_TRANSFORMER_PROP_NAME:
            case INPUT_FEED_TRANSFORMER_PROP_NAME:
            case INPUT_SIMPLIFY_TRANSFORMER_PROP_NAME:
            case RUNTIME_URLPARAMVALUE_TRANSFORMER_PROP_NAME:
            case RUNTIME_AGGRESSIVE_URLPARAMVALUE_TRANSFORMER_PROP_NAME:
                // Any of the listed setting names resolves through the current server settings, as
                // the matching accessor methods do.
                return getTransformer(SimpleProperties.loadString(settings(), settingName));
            // Names that are not listed, including other transformer names, give null.
            case null, default:
                return null;
        }
    }

    /**
     * Supplies the context, naming and debug log used for this transformer's temporary result
     * files.
     */
    private final class TransformerResultHelper implements TempFileResult.Helper {

        private final Context context;
        private final NamedLogWriter debugWriter;

        private TransformerResultHelper(Context context, NamedLogWriter debugWriter) {
            this.context = context;
            this.debugWriter = debugWriter;
        }

        @Override
        public final String toString() {
            return "TransformerResultHelper for " + Transformer.this;
        }

        @Override
        public final Context getContext() {
            return this.context;
        }

        @Override
        public final String getName() {
            // The prefix "xf" is followed by the transformer's own name, for example a transformer
            // named noop gives "xfnoop".
            return "xf" + Transformer.this.getName();
        }

        @Override
        public final String getSuggestedTempFileExtension() {
            return "xf.txt";
        }

        @Override
        public final NamedLogWriter getDebugWriter() {
            return this.debugWriter;
        }

    }

}
