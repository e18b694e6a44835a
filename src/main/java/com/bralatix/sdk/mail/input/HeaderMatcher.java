/*
 * Extracts a value of type T from parsed email headers, given a context.
 */
package com.bralatix.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;

public interface HeaderMatcher <T> {

    T getMatched(Context context, EmailHeaders parsedHeaders);

}
