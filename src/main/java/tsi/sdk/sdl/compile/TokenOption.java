package tsi.sdk.sdl.compile;

/**
 * Options that describe a {@link Token}.
 *
 * @see Token
 */
public enum TokenOption {
    FIXED_TEXT,
    COMMENT,
    CLOSE_TAG,
    STRICT_STYLE_TAG,
    UNDERSCORE_STYLE_TAG,
    VARIABLE_REFERENCE,
    EMPTY_TAG_STYLE,
    /**
     * Fixed text that is kept as is, without trimming
     */
    TEXT_MODE;
}
