package com.bralatix.sdk.rs;

/**
 * Describes an ambiguous Rapid Selector expression.
 */
public interface AmbiguousExpression {

    /**
     * Tokens of the expression, in the order read by RsAmbiguousTokens.
     */
    public abstract RapidSelectorToken<?>[] getTokens ();

    public abstract boolean wasEscaped ();

    public abstract String getOriginalExpression ();

}
