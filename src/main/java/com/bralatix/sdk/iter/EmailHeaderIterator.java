/*
 * Iterator over email headers, whose nextEmailHeader default simply delegates to next().
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.EmailHeader;

/**
 * Iterator over {@link EmailHeader} instances.
 */
public interface EmailHeaderIterator extends TractionIterator<EmailHeader> {

    default EmailHeader nextEmailHeader() {
        return next();
    }
}
