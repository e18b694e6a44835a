/*
 * Flags a Token can carry, stored in the Token's EnumSet.
 */
package tsi.sdk.sdl;

public enum TokenOption
{
	FIXED_TEXT,

	COMMENT,
	CLOSE_TAG,
	STRICT_STYLE_TAG,
	UNDERSCORE_STYLE_TAG,
	VARIABLE_REFERENCE,
	EMPTY_TAG_STYLE,
	TEXT_MODE,;
}
