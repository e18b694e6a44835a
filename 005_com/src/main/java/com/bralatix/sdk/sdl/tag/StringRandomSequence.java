package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints a random string built from a palette chosen by "mode", or from the "palette" attribute
 * when the mode is "custom" or not recognised.
 */
public final class StringRandomSequence extends Tag {
    public StringRandomSequence(Configuration config) {
        super(config);
    }


    /**
     * Name of the "length" attribute in <code>&lt;random-string&gt;</code>.
     * This attribute specifies the number of characters to use.
     */
    private static final String ATTR_LENGTH = "length";

    /**
     * Name of the "mode" attribute in <code>&lt;random-string&gt;</code>. This
     * attribute enables a set of pre-defined character sets for use within a
     * random string.
     */
    private static final String ATTR_MODE = "mode";

    /**
     * Name of the "palette" attribute in <code>&lt;random-string&gt;</code>.
     * This attribute specifies the set of characters that should be used to
     * form the random sequence.
     */
    private static final String ATTR_PALETTE = "palette";

    /**
     * {@inheritDoc}
     * 
     * Generates and outputs a random sequence based on our tag's parameters.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(getRandomSequence(scope));
    }

    /**
     * Retrieves a random sequence based on our tag's parameters.
     * 
     * @param scope
     * @return A random sequence of the specified length and composed from the
     *         specified palette.
     */
    private final String getRandomSequence(final Scope scope) {
        final int length = getLength(scope);

        // A negative length logs a warning and prints nothing. Zero reaches the generator and
        // gives an empty string.
        if (length < 0) {
            logWarning(scope, new IllegalArgumentException("negative length for random sequence"), "invalid length");

            return "";
        }

        // The length is checked before the palette, so when both are bad only the length warning
        // is logged.
        final String palette = getPalette(scope);

        // An empty or missing palette cannot produce characters, so nothing is printed rather than
        // a string of the wrong length.
        if (StringUtils.isEmpty(palette)) {
            logWarning(scope,
                       new IllegalArgumentException("no palette"),
                       "specify the set of characters to use to fill the sequence");
            return "";
        }

        return StringUtil.getRandomSequence(length, palette);
    }

    /**
     * Retrieves the number of characters that should be present in the returned
     * sequence.
     * <p>
     * A missing length defaults to zero, so the returned string will be empty.
     * <p>
     * The value <em>might</em> be negative, which would be interpreted
     * invalid. We don't check it here, so that we can log a helpful error
     * message later.
     * 
     * @param scope
     * @return
     */
    private int getLength(final Scope scope) {
        // A missing or non-numeric length becomes 0. The value is not range-checked here, so
        // getRandomSequence can log a negative length.
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_LENGTH, scope), 0);
    }

    /**
     * Retrieves the palette to use to generate the random sequence.
     * 
     * @param scope
     * @return The palette to use to generate the random sequence. It may be
     *         empty.
     */
    private String getPalette(final Scope scope) {
        // The mode is trimmed and lower-cased, so " Alpha " matches "alpha". A missing mode
        // becomes "" and falls through to the custom palette.
        final String mode = getAttributeValue(ATTR_MODE, scope, "").trim().toLowerCase();

        String palette;

        switch (mode) {
            case "alpha":
            case "alphabetical":
                // 52 characters, upper case first.
                palette = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz";
                break;

            case "upper":
            case "uppercase":
                palette = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                break;

            case "lower":
            case "lowercase":
                palette = "abcdefghijklmnopqrstuvwxyz";
                break;

            case "numeric":
                palette = "0123456789";
                break;

            case "alphanumeric":
                // 62 characters: 26 upper, 26 lower and 10 digits.
                palette = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789";
                break;

            case "uppernumeric":
            case "uppercase_numeric":
                palette = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
                break;

            case "lowernumeric":
            case "lowercase_numeric":
                palette = "abcdefghijklmnopqrstuvwxyz" + "0123456789";
                break;

            // An unknown mode, such as a misspelling, is treated like "custom" and uses the
            // palette attribute, which may be null.
            case "custom":
            default:
                palette = getAttributeValue(ATTR_PALETTE, scope);
                break;
        }

        return palette;
    }

}
