/*
 * Prints a random string whose length comes from the length attribute and whose characters come
 * from a palette chosen by mode. getRandomSequence checks both values before calling
 * StringUtil.getRandomSequence. A negative length or an empty palette logs a warning and prints
 * nothing.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Generate random character sequences.
 */
public final class StringRandomSequence extends Tag {

    private static final String ATTR_LENGTH = "length";
	private static final String ATTR_MODE = "mode";
	private static final String ATTR_PALETTE = "palette";

    
	/**
	 * Print a random String of characters.
	 */
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {

        out.print(getRandomSequence(scope));

    }

	/**
	 * Uses {@link StringUtil#getRandomSequence(int, java.lang.String) }
     */
	private final String getRandomSequence(final Scope scope) {

		final int length = getLength(scope);

		// Only negative values are rejected; an absent length becomes 0 and passes this check.
		if (length < 0) {

			logWarning(scope, new IllegalArgumentException("negative length for random sequence"), "invalid length");
		
			return "";

		}

		final String palette = getPalette(scope);

		// Covers both a palette attribute that is absent (null) and one set to an empty string,
		// since StringUtils.isEmpty accepts null.
		if (StringUtils.isEmpty(palette)) {

			logWarning(scope, new IllegalArgumentException("no palette"), "specify the set of characters to use to fill the sequence");
		
			return "";

		}

		// The whole palette string, including any repeated characters, goes to StringUtil.
		return StringUtil.getRandomSequence(length, palette);

    }

	private int getLength(final Scope scope) {

		// An absent length attribute falls back to 0.
		return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_LENGTH, scope), 0);

    }

	private String getPalette(final Scope scope) {

		// Mode is trimmed and lower-cased, so " Alpha " matches alpha. An absent mode becomes ""
		// and reaches the default branch.
		final String mode = getAttributeValue(ATTR_MODE, scope, "").trim().toLowerCase();

		switch (mode) {

			case "alphabetical":
			case "alpha":
				return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			case "lowercase":
			case "lower":
				return "abcdefghijklmnopqrstuvwxyz";
			case "uppercase":
			case "upper":
				return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			case "alphanumeric":
				return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			case "lowercase_numeric":
			case "lowernumeric":
				return "abcdefghijklmnopqrstuvwxyz0123456789";
			case "uppercase_numeric":
			case "uppernumeric":
				return "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			case "numeric":
				return "0123456789";
			// custom and any unrecognised mode use the palette attribute as written; if that
			// attribute is absent, the empty-palette check rejects it.
			case "custom":
			default:
				return getAttributeValue(ATTR_PALETTE, scope);

		}
    }
	
	
}
