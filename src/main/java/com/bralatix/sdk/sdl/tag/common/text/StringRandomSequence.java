/*
 * Prints a string of random characters drawn from a palette. The length attribute gives how many
 * characters to draw. The mode attribute picks a built-in palette; when it names none of them, the
 * palette attribute supplies the characters instead. eval hands the work to getRandomSequence,
 * which checks the length and the palette before generating. If either check fails, it logs a
 * warning and prints an empty string.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints a random sequence from a given palette of characters.
 *
 */
public final class StringRandomSequence extends Tag {

    private static final String ATTR_LENGTH = "length"; //$NON-NLS-1$
    private static final String ATTR_MODE = "mode"; //$NON-NLS-1$
    private static final String ATTR_PALETTE = "palette"; //$NON-NLS-1$
    
    /**
     * Constructs this tag.
     * @param config configuration; the attributes {@link #ATTR_LENGTH}, {@link #ATTR_MODE}
     * and {@link #ATTR_PALETTE} control the generated sequence.
     */
    public StringRandomSequence(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(getRandomSequence(scope));
    }
    
    private final String getRandomSequence(Scope scope) {
        int length = getLength(scope); 
        // When no length is given, stringToInt's default of 0 is used and passes this check. Only
        // a negative value is rejected here.
        if(length < 0) {
            logWarning(scope, new IllegalArgumentException("negative length for random sequence"), "invalid length"); //$NON-NLS-1$ //$NON-NLS-2$
            return ""; //$NON-NLS-1$
        }
        String palette;
        palette = getPalette(scope);
        // This check is reached with a null or empty palette when the mode names no built-in set
        // and the palette attribute is absent or empty.
        if(StringUtils.isEmpty(palette)) {
            logWarning(scope, new IllegalArgumentException("no palette"), "specify the set of characters to use to fill the sequence"); //$NON-NLS-1$ //$NON-NLS-2$
            return ""; //$NON-NLS-1$
        }
        return StringUtil.getRandomSequence(length, palette).toString();
    }
    
    private final int getLength(Scope scope) {
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_LENGTH, scope), 0);
    }
    
    private final String getPalette(Scope scope) {
        String result;
        // The mode is trimmed and lowercased before matching, so " Upper " selects the uppercase
        // set. Several modes have two spellings that share one palette.
        switch(getAttributeValueTrimmedOrEmpty(ATTR_MODE, scope).toLowerCase()) {
        case "alpha": //$NON-NLS-1$
        case "alphabetical": //$NON-NLS-1$
            result = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$
            break;
        case "lowernumeric": //$NON-NLS-1$
        case "lowercase_numeric": //$NON-NLS-1$
            result = "abcdefghijklmnopqrstuvwxyz0123456789"; //$NON-NLS-1$
            break;
        case "lowercase": //$NON-NLS-1$
        case "lower": //$NON-NLS-1$
            result = "abcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$
            break;
        case "numeric": //$NON-NLS-1$
            result = "0123456789"; //$NON-NLS-1$
            break;
        case "alphanumeric": //$NON-NLS-1$
            result = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; //$NON-NLS-1$
            break;
        case "uppernumeric": //$NON-NLS-1$
        case "uppercase_numeric": //$NON-NLS-1$
            result = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; //$NON-NLS-1$
            break;
        case "uppercase": //$NON-NLS-1$
        case "upper": //$NON-NLS-1$
            result = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$
            break;
        // Any other mode, including an empty one, uses the palette attribute as given. For
        // example, mode "hex" with palette "0123456789abcdef" draws from those sixteen characters.
        default:
            result = getAttributeValue(ATTR_PALETTE, scope);
        }
        return result;
    }

}
