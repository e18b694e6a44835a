package com.bralatix.sdk.token;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.Transformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Renders BASE64 encoded embedded content as plain text. The content is taken
 * from the first unnamed token property, or else from the
 * {@code embed_base64_encoded} property.
 */
public final class EmbedForFulltext extends TokenRenderer {

    /** Name of the property holding the BASE64 encoded content. */
    private final String TOKEN_ATTR_NAME_BASE64_ENCODED = "embed_base64_encoded";

    @Override
    public final void render(Token token, TokenContext context, PrintWriter pageOut) throws IOException {
        String encodedValue = token.getFirstUnnamedProperty();

        // The named property is read only when there is no unnamed one, so a token with both
        // renders the unnamed value.
        if (encodedValue == null) {
            encodedValue = SimpleProperties.loadString(token,
                TOKEN_ATTR_NAME_BASE64_ENCODED, null);
        }

        // With neither source present, nothing is printed.
        if (encodedValue == null) {
            return;
        }

        byte[] decodedBytes = FormUtil.base64decode(encodedValue);
        String decodedValue = bytes2string(decodedBytes);

        // Strip HTML markup, keeping entities.
        String plainTextDecodedValue = Transformer.htmlToPlainTextWithEntities().transform(
            decodedValue);

        pageOut.print(plainTextDecodedValue);
    }

    @Override
    public final boolean isEmpty(Token token, TokenContext context) {
        // True only when neither source exists; this checks presence, not whether the content
        // decodes to any text.
        if (!token.hasFirstUnnamedProperty() && !token.hasProperty(
            TOKEN_ATTR_NAME_BASE64_ENCODED)) {
            return true;
        }

        return false;
    }

    /**
     * Transforms binary data to string, decoding as UTF-8.
     *
     * @param bytes Data to transform.
     *
     * @return String representation of data passed.
     */
    private static final String bytes2string(byte[] bytes) {
        // Malformed UTF-8 sequences become U+FFFD replacement characters here rather than raising
        // an exception.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
