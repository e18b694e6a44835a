/*
 * Declares a user search query and a static helper that strips the "@" mention prefix, and
 * optional square brackets, from query text to give the alternative search text, or null if the
 * text is not a mention.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.User;

import org.apache.commons.lang3.StringUtils;

public interface UserQuery
	extends HasBasicPropertiesQuery<User, UserQueryMatchField>
{

    @Override
    public String getAltText();

    public static String getAltUserQueryText(String query) {
        // map "@[foo bar]" to "foo bar", and "@foo" to "foo"
        if (StringUtils.isBlank(query) || query.charAt(0) != '@') {
            return null;
        }
        // "@[]" falls to the plain branch, so "@[]" yields "[]".
        if (query.length() > 2 && query.charAt(1) == '[' && !query.equals("@[]")) {
            int len = query.length();
            int endBracket = query.indexOf(']', 2);
            if (endBracket == len - 1) {
                return query.substring(2, len - 1);
            } else if (endBracket == -1) {
                // An unclosed bracket keeps the rest, so "@[ab" yields "ab".
                return query.substring(2);
            } else {
                // Text after the closing bracket is rejected: for "@[a]b", endBracket is 3, not 4.
                return null;
            }
        } else {
            return query.substring(1);
        }
    }


}
