package com.bralatix.sdk.edit;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * HtmlCleaner Serializer used to perform the HTML transformations needed before using the Content Preprocessor.
 * Specifically:<br>
 * - -# HTML Literals: A span identified by the CSS class name traction-literal is not written as a tag;
 * instead its start and end are marked, and the text inside it is unescaped and encoded as base-64,
 * so that it can be restored literally later. Nested literal spans are treated as part of the outer one.
 * - -# HTMLEDIT mode: once a body tag with htmledit="true" is written, spans are no longer treated
 * as literals.
 */
public final class ContentPreProcessorHtmlCleanerSerializer extends SimpleHtmlSerializer {

    /**
     * Name of the class used to identify a literal span.
     */
    static public final String CLASS_NAME_LITERAL = "traction-literal";

    /**
     * Writer that tracks the nesting depth of literal spans
     * and whether HTML edit mode is on.
     */
    private final static class LiteralTrackingWriter extends FilterWriter {

        /**
         * Reuses an existing wrapper so that nested tag serialization shares one depth counter and
         * one edit-mode flag.
         */
        private static final LiteralTrackingWriter getInstance(Writer out) {
            if (out instanceof LiteralTrackingWriter) {
                return (LiteralTrackingWriter)out;
            }
            return new LiteralTrackingWriter(out);
        }

        /**
         * Counts open literal spans; only the 0→1 and 1→0 transitions emit the begin and end
         * markers.
         */
        private int depth; // keep track of nested spans
        private boolean htmlEditMode;

        private LiteralTrackingWriter(Writer out) {
            super(out);
            depth = 0;
            htmlEditMode = false;
        }

        /**
         * Returns true only for the outermost literal span. For example, an outer and an inner
         * span give depths 1 and 2, so only one begin marker is written.
         */
        public final boolean onEnterLiteralSpan() {
            depth++;
            if (depth == 1) {
                return true;
            }
            return false;
        }

        /**
         * Returns true only when the outermost literal span closes.
         */
        public final boolean onExitLiteralSpan() {
            depth--;
            if (depth == 0) {
                return true;
            }
            return false;
        }

        public final boolean isInLiteral() {
            if (depth > 0) {
                return true;
            }
            return false;
        }

        public final void setHtmlEditMode(boolean isIt) {
            htmlEditMode = isIt;
        }

        public final boolean isHtmlEditMode() {
            return htmlEditMode;
        }
    }

    /**
     * Encodes the literal text as base-64.
     */
    private static final String getBase64EncodedString(String literalText) {
        // Integer.MAX_VALUE is passed as the limit argument, so every input length gets the same
        // call.
        return
            FormUtil.base64encodeFromString(literalText, Integer.MAX_VALUE);
    }

    /**
     * Constructor; the other properties are not used.
     */
    public ContentPreProcessorHtmlCleanerSerializer(CleanerProperties props, GetProperty otherProperties) {
        super(props);
    }

    @Override
    protected final void serialize(TagNode tagNode, Writer writer) throws IOException {
        // serialize is entered again for child tags; the wrapper check keeps a single tracker per
        // document.
        serializeImpl(tagNode, LiteralTrackingWriter.getInstance(writer));
    }

    /**
     * LINK is serialized in the same way as OTHER here; only LITERAL_SPAN is treated differently.
     */
    private static enum NodeMode { LITERAL_SPAN, LINK, OTHER};

    /**
     * Determines how a node should be serialized. In HTML edit mode every node is {@link NodeMode#OTHER}.
     */
    private final NodeMode getNodeMode(TagNode tagNode, LiteralTrackingWriter writer) {
        if (!writer.isHtmlEditMode()) {
            if (isLiteral(tagNode)) {
                return NodeMode.LITERAL_SPAN;
            }
            else if (isLink(tagNode)) {
                return NodeMode.LINK;
            }
        }
        return NodeMode.OTHER;
    }

    /**
     * Custom version of SimpleHtmlSerializer's
     * protected void serialize(TagNode tagNode, Writer writer).
     */
    private final void serializeImpl(TagNode tagNode, LiteralTrackingWriter writer) throws IOException {
        // Determine the mode once; it decides both the opening and the closing output
        final NodeMode currentNodeMode = getNodeMode(tagNode, writer);
        switch (currentNodeMode) {
            case LITERAL_SPAN:
                if (writer.onEnterLiteralSpan()) {
                    writer.write("[[ /literal_begin ]]");
                }
                break;
            default:
                // Only non-literal tags are checked, and edit mode is only ever switched on. Tags
                // serialized after the body tag, including its children, are no longer treated as
                // literals.
                checkHtmlEditMode(tagNode, writer);
                serializeOpenTag(tagNode, writer, false);
                break;
        }
        // Minimized tags write no children and no end tag. isLiteral already rejects minimized
        // spans, so a literal's depth is always decremented again.
        if (!isMinimizedTagSyntax(tagNode)) {
            for (BaseToken baseToken : tagNode.getAllChildren()) {
                if ( baseToken instanceof ContentNode ) {
                    final String text = baseToken.toString();
                    // Text inside a literal, nested or not, is written as its own literal token.
                    // Entities are unescaped first so that the base-64 holds the raw characters.
                    if (writer.isInLiteral()) {
                        writer.write("[[ /literal '");
                        writer.write(
                            getBase64EncodedString(
                                StringEscapeUtils.unescapeHtml4(text))); // convert entities & base64
                        writer.write("' ]]");
                    }
                    else {
                        writer.write(text); // write text
                    }
                } else if ( baseToken instanceof TagNode ) {
                    baseToken.serialize(this, writer);
                } else {
                    // Tokens other than text and tags, such as comments, are dropped from the
                    // output.
                    Debug.xform.println("ContentPreProcessorHtmlCleanerSerializer discarding ", baseToken);
                }
            }
            switch(currentNodeMode)
            {
                case LITERAL_SPAN:
                    if (writer.onExitLiteralSpan()) {
                        writer.write("[[ /literal_end ]]");
                    }
                    break;
                default:
                    serializeEndTag(tagNode, writer, false);
                    break;
            }
        }
    }

    /**
     * Literal start is identified by a span that contains the class name traction-literal.
     */
    private final boolean isLiteral(TagNode tagNode) {
        // The class attribute may hold several class names; the literal class only has to be one
        // of them.
        if ("SPAN".equalsIgnoreCase(tagNode.getName())
            && ! isMinimizedTagSyntax(tagNode)
            && HtmlUtil.containsClassName(
                  tagNode.getAttributeByName("class"),
                  CLASS_NAME_LITERAL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Link start is identified by an anchor tag with an href attribute.
     */
    private final boolean isLink(TagNode tagNode) {
        if ("A".equalsIgnoreCase(tagNode.getName())
            && ! isMinimizedTagSyntax(tagNode)
            && StringUtils.isNotBlank(tagNode.getAttributeByName("href"))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * When a body tag with HTMLEDIT="true" is encountered, inform the LiteralTrackingWriter,
     * which {@link #getNodeMode(TagNode, LiteralTrackingWriter)} then tests.
     */
    private final void checkHtmlEditMode(TagNode tagNode, LiteralTrackingWriter writer) {
        // A missing htmledit attribute counts as false.
        if ("BODY".equalsIgnoreCase(tagNode.getName())
            && NativeTypeConversion.stringToBoolean(tagNode.getAttributeByName("htmledit"),
                /* Default value if <code>null</code>: */
                false)) {
                writer.setHtmlEditMode(true);
        }
    }
}
