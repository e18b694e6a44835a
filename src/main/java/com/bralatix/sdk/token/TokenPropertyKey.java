package com.bralatix.sdk.token;

/**
 * Helper reference for some well-known token property keys.
 * <p>
 * <b>Note:</b> This enum does not define all keys.
 *
 */
public enum TokenPropertyKey
{

    TARGET( "target" ),
    LABEL( "label" ),
    SRC( "src" ),
    ALT( "alt" ),
    /**
     * WIDTH, HEIGHT and BORDER use the short keys "w", "h" and "b", not their full names.
     */
    WIDTH( "w" ),
    CLASS( "class" ),
    HEIGHT( "h" ),
    BORDER( "b" ),
    ;

    public final String key;

    private TokenPropertyKey( final String key )
    {
        this.key = key;
    }

}
// end of TokenPropertyKey
