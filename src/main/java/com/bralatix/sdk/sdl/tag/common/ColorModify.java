/*
 * Turns a tag body holding a color into a changed color string. The text is parsed into an
 * RgbaColor and passed, in a fixed order, through relative lightness changes, relative saturation
 * changes, an opacity change and then absolute hue, saturation and lightness settings, each step
 * reading its own attributes. The result is written as hex when fully opaque and as an rgba string
 * otherwise. A parse or transformation failure is logged and the original text is returned
 * untouched.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

/**
 * Color manipulation 
 *
 */
public final class ColorModify extends SimpleTransformingTag {

    public ColorModify(Configuration parent) {
        super(parent);
    }

    @Override
    protected final String applyTransformation(Scope iScope, String iText) {
        RgbaColor theColor = getColor(iScope, iText);
        // A null color means parsing failed and was already logged, so the body passes through
        // unchanged.
        if (theColor == null) {
            return iText;
        }
        
        try {
            // The order matters: relative adjustments act on the parsed color and the absolute
            // mutators run last, so a saturation= value is applied after any saturate or
            // desaturate step.
            theColor = applyLightnessModification(theColor, iScope);
            theColor = applySaturationModification(theColor, iScope);
            theColor = applyOpacityModification(theColor, iScope);
            theColor = applyMutators(theColor, iScope);

            // The comparison is exact, so only full opacity gets hex output; any alpha below 1,
            // such as after a transparentize, yields an rgba string.
            if (theColor.a() == 1.0f) {
                // opaque? return a hex value
                return theColor.toHex();
            } else {
                return theColor.toRgba();
            }
            
        } catch (RuntimeException exc) {
            // The unmodified body is returned rather than a partly transformed color.
            logWarning(iScope, exc, "Color transformation failed");
            return iText;
        }
        
    }
    
    private RgbaColor getColor(Scope iScope, String iText) {
        try {
            return RgbaColor.from(iText);
        } catch (RuntimeException exc) {
            logWarning(iScope, exc, "Failed to turn value '" + iText + "' into an RgbaColor");
            return null;
        }
    }
    
    private RgbaColor applyMutators(RgbaColor iColor, Scope iScope) {
        RgbaColor result = iColor;
        
        // -1 doubles as the marker for a missing or non-integer attribute, so an explicit value of
        // -1 is ignored like a missing one.
        int theHue = getIntAttribute("hue", iScope);
        if (theHue != -1) {
            result = result.withHue(theHue);
        }
        
        int theSaturation = getIntAttribute("saturation", iScope);
        if (theSaturation != -1) {
            result = result.withSaturation(theSaturation);
        }
        
        int theLightness = getIntAttribute("lightness", iScope);
        if (theLightness != -1) {
            result = result.withLightness(theLightness);
        }
        
        return result;
    }
    
    private int getIntAttribute(String iAttrName, Scope iScope) {
        return NativeTypeConversion.string2int(getAttributeValue(iAttrName, iScope), -1);
    }
    
    // applies transparentize or opacify (in that preference
    // order). this doesn't have multiple modifiers that 
    // impact the same setting, so we don't detect which order
    // they appear in
    private RgbaColor applyOpacityModification(RgbaColor iColor, Scope iScope) {
        // Only a positive transparentize value wins. Zero, negative or unparsable values fall
        // through to the opacify check, so when both are positive, opacify is ignored.
        double theTransparentizeValue = NativeTypeConversion.string2double(getAttributeValue("transparentize", iScope), 0);
        if (theTransparentizeValue > 0) {
            return iColor.transparentize((float)theTransparentizeValue);
        }
        double theOpacifyValue = NativeTypeConversion.string2double(getAttributeValue("opacify", iScope), 0);
        if (theOpacifyValue > 0) {
            return iColor.opacify((float)theOpacifyValue);
        }
        return iColor;
    }
    
    // applies lightness changes (lighten, darken) based on the
    // order they appear in the tag's config. 
    private RgbaColor applyLightnessModification(RgbaColor iColor, Scope iScope) {
        // Filled by getOrderedPair: index 0 holds the amount of whichever keyword is declared
        // first, and index 1 holds the other keyword's amount, or 0.
        float[] theArgs = new float[2];
        // For example, darken="5%" declared before lighten="10" returns -1 with args {5, 10}, so
        // darkenOrLighten(5, 10) is called.
        switch(getOrderedPair("lighten", "darken", iScope, theArgs)) {
        case -1:
            // darken first
            return iColor.darkenOrLighten(theArgs[0], theArgs[1]);
        case 1:
            // lighten first
            return iColor.lightenOrDarken(theArgs[0], theArgs[1]);
        default:
            return iColor;
        }
    }
    
    private RgbaColor applySaturationModification(RgbaColor iColor, Scope iScope) {
        float[] theArgs = new float[2];
        switch(getOrderedPair("saturate", "desaturate", iScope, theArgs)) {
        case -1:
            // desaturate first
            return iColor.desaturateOrSaturate(theArgs[0], theArgs[1]);
        case 1:
            // saturate first
            return iColor.saturateOrDesaturate(theArgs[0], theArgs[1]);
        default:
            return iColor;
        }
    }

    // use the defined order in the config to determine which order to specify
    // the values.
    // return 1 to process the positive version first, -1 to process the negative
    // version first, and 0 if neither was found
    private int getOrderedPair(String iPositive, String iNegative, Scope iScope, float[] args) {
        // Walks attributes in declaration order; the first name matching either keyword, ignoring
        // case, decides the order, and the other keyword is then looked up by name only for its
        // value.
        for(Attribute theAttr: getAttributes()) {
            String theAttrName = theAttr.getName();
            if (iPositive.equalsIgnoreCase(theAttrName)) {
                // positive version first
                args[0] = parsePercentage(theAttr, iScope);
                args[1] = getOtherValue(iNegative, iScope);
                return 1;
                
            } else if (iNegative.equalsIgnoreCase(theAttrName)) {
                // negative version first
                args[0] = parsePercentage(theAttr, iScope);
                args[1] = getOtherValue(iPositive, iScope);
                return -1;
                
            }
        }
        
        // neither found; the callers leave the color unchanged in this case
        args[0] = 0f;
        args[1] = 0f;
        return 0;
    }
    
    private float getOtherValue(String iName, Scope iScope) {
        // A missing attribute arrives as null and yields 0.
        return parsePercentage(getAttributeByName(iName), iScope);
    }

    private float parsePercentage(Attribute iAttr, Scope iScope) {
        float ret = 0;
        if (iAttr != null) {
            ret = parsePercentage(iAttr.eval(iScope));
        }
        return ret;
    }
    private float parsePercentage(String iPercentText) {
        // Trims, drops one trailing percent sign and parses as an integer with 0 as the fallback,
        // so " 20% " becomes 20f and anything string2int rejects becomes 0.
        iPercentText = iPercentText.trim();
                
        if (iPercentText.endsWith("%")) {
            iPercentText = StringUtil.getTrimmedSubstring(iPercentText, 0, iPercentText.length()-1);
        }
        
        return NativeTypeConversion.string2int(iPercentText, 0);
    }
}
