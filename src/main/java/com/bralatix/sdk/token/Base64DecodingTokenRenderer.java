/*
 * Prints the Base64-decoded text of the token attributes named in the "token_attribute_names"
 * configuration list, separated by single spaces. render and isEmpty walk the same list of names,
 * read each attribute from the token and skip empty ones.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class Base64DecodingTokenRenderer extends TokenRenderer
{
    private static final String PROP_NAME_TOKEN_ATTR_NAMES = "token_attribute_names";

    public Base64DecodingTokenRenderer(Configuration configuration)
    {
        super(configuration);
    }

    @SuppressWarnings("unused")
    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter pw)
    {
        // Adds a space only between printed values. Decoded values "a", empty and "b" print as "a
        // b", with no leading, trailing or doubled space.
        boolean renderedFirst = false;
        for (String token_attr_name : getAttributeNames())
        {
            String token_attr_base64_encoded_str = SimpleProperties.loadString(token, token_attr_name);
            String token_attr_decoded_str = Base64Util.getDecodedString(token_attr_base64_encoded_str, Debug.render); 

            // The check runs after decoding, so an attribute whose decoded text is empty is
            // skipped.
            if (StringUtils.isEmpty(token_attr_decoded_str))
            {
                continue;
            }

            if (renderedFirst)
            {
                pw.print(' ');
            }
            else
            {
                renderedFirst = true;
            }
            pw.print(token_attr_decoded_str);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext)
    {
        for (String token_attr_name : getAttributeNames())
        {
            // Tests the encoded text without decoding it. The first non-empty attribute ends the
            // scan.
            if (StringUtils.isNotEmpty(SimpleProperties.loadString(token, token_attr_name)))
            {
                return false;
            }
        }
        return true;
    }

    private final Iterable<String> getAttributeNames()
    {
        // Read from the configuration on each call, so render and isEmpty each load the list
        // again.
        return SimpleProperties.loadListSingleProperty(getConfiguration(), PROP_NAME_TOKEN_ATTR_NAMES);
    }
}
