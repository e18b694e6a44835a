/*
 * Signals a blank search leaf where none is allowed, carrying a localized message looked up by
 * fixed key.
 */
package tsi.eval;

import com.bralatix.sdk.i18n;

public final class EmptyEvalLeafException extends EvalSyntaxException {

    private static final long serialVersionUID = -6581278307498422975L;

    public EmptyEvalLeafException() {
        super(i18n.core("error_message_search_empty"));
    }

}
