package com.bralatix.sdk.token;

import com.bralatix.sdk.util.TextFormat;

/**
 * An object representing an error performing a replacement operation. Functions like a text token.
 */

public interface ErrorToken extends TextToken {
    @Deprecated
	boolean isLocalized();

    @Deprecated
	String getErrorType();

	/**
	 * Returns the original replacement expression.
	 * @return the original replacement expression
	 */
	String getOriginalExpression();

    /**
     * Error tokens render as plain text only unless an implementation overrides this.
     */
    @Override
    default TextFormat getFormat() {
        return TextFormat.TEXT_ONLY;
    }
}
