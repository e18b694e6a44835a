/*
 * Rewrites the color text produced by the tag's content according to its attributes. The text is
 * parsed into an RgbaColor, then relative lightness changes, relative saturation changes, opacity
 * changes and finally absolute hue, saturation and lightness settings are applied in that order.
 * The result is written as hex when fully opaque and as an rgba string otherwise. A parse or
 * transformation failure logs a warning and returns the original text unchanged.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

public final class ColorModify extends SimpleTransformingTag {
	
	@Override
	protected final String applyTransformation(final Scope scope, final String output) {
		RgbaColor color = getColor(scope, output);
		// Unparseable input is passed through as is; getColor has already logged why.
		if (color == null) return output;

		try {
			color = applyLightnessModification(color, scope);
			color = applySaturationModification(color, scope);
			color = applyOpacityModification   (color, scope);
			color = applyMutators              (color, scope);
			
			// This is an exact comparison, so any alpha below 1 keeps the alpha channel by using
			// the rgba form.
			if (color.a() == 1f) {
				return color.toHex();
			} else {
				return color.toRgba();
			}
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Color transformation failed");
			return output;
		}
	}

	// =========
	// Methods
	// =========
	
	private RgbaColor getColor(final Scope scope, final String value) {
		try {
			return RgbaColor.from(value);
		} catch (final RuntimeException e) {
			logWarning(scope,e,"Failed to turn value '"+value+"' into an RgbaColor");
			return null;
		}
	}
	
	private RgbaColor applyMutators(RgbaColor color, Scope scope) {
		int hue = getIntAttribute("hue", scope);
		// -1 is getIntAttribute's fallback for a missing or unparseable attribute, so each
		// absolute setting is applied only when it is given.
		if (hue!=-1) {
			color = color.withHue(hue);
		}
		
		int saturation = getIntAttribute("saturation", scope);
		if (saturation!=-1) {
			color = color.withSaturation(saturation);
		}
		
		int lightness = getIntAttribute("lightness", scope);
		if (lightness!=-1) {
			color = color.withLightness(lightness);
		}
		
		return color;
	}
	
	private int getIntAttribute(final String name, final Scope scope) {
		return NativeTypeConversion.string2int(getAttributeValue(name, scope), -1);
	}
	
	private RgbaColor applyOpacityModification(RgbaColor color, final Scope scope) {
		double transparentize = NativeTypeConversion.string2double(getAttributeValue("transparentize", scope), 0);
		// transparentize wins; opacify is read only when transparentize is missing or not
		// positive.
		if (transparentize>0) {
			color = color.transparentize((float) transparentize);
		} else {
			double opacify = NativeTypeConversion.string2double(getAttributeValue("opacify", scope), 0);
			if (opacify>0) {
				color = color.opacify((float) opacify);
			}
		}
		
		return color;
	}
	
	private RgbaColor applyLightnessModification(final RgbaColor input, final Scope scope) {
	    final float[] pair = new float[2];
	    
	    // The sign tells which of the two attributes appears first in the tag. That attribute's
	    // amount goes in pair[0], and the other attribute's amount, or 0 if it is absent, goes in
	    // pair[1].
	    return switch (getOrderedPair("lighten", "darken", scope, pair)) {
			case -1 -> input.darkenOrLighten(pair[0], pair[1]);
			case  1 -> input.lightenOrDarken(pair[0], pair[1]);
			// No operations to perform, return original
			default -> input;
	    };
	}
	
	private RgbaColor applySaturationModification(final RgbaColor input, final Scope scope) {
	    final float[] pair = new float[2];
	    
	    return switch (getOrderedPair("saturate", "desaturate", scope, pair)) {
			case -1 -> input.desaturateOrSaturate(pair[0], pair[1]);
			case  1 -> input.saturateOrDesaturate(pair[0], pair[1]);
			// No operations to perform, return original
			default -> input;
	    };
	}
	
	/**
	 * Scans attributes in declaration order and matches names case-insensitively. It returns 1 if
	 * the first name appears first, -1 if the second does, and 0 if neither is present, and it
	 * fills pair in place. For example, darken="10%" lighten="5" returns -1 with pair {10, 5}.
	 */
	private int getOrderedPair(final String first, final String second, final Scope scope, final float[] pair) {
		final Attribute[] attributes = getAttributes();
		for (Attribute attribute: attributes) {
			final String name = attribute.getName();
			
			if (first.equalsIgnoreCase(name)) {
				// get the first one
				pair[0] = parsePercentage(attribute, scope);

				// find other one
				pair[1] = getOtherValue(second, scope);

				return 1;
			} else if (second.equalsIgnoreCase(name)) {
				pair[0] = parsePercentage(attribute, scope);
				pair[1] = getOtherValue(first, scope);

				return -1;
			}
		}
		
		// no operations to perform
		pair[0] = 0;
		pair[1] = 0;
		return 0;
	}
	
	private float getOtherValue(final String name, final Scope scope) {
		return parsePercentage(getAttributeByName(name), scope);
	}
	
	private float parsePercentage(final Attribute attr, final Scope scope) {
		float ret = 0;
		if (attr!=null) {
			ret = parsePercentage(attr.eval(scope));
		}
		return ret;
	}
	
	private float parsePercentage(String value) {
		// A trailing percent sign is stripped and the rest is parsed as an int with 0 as the
		// fallback, so "20%" and "20" both give 20.
		value = value.trim();
		if (value.endsWith("%")) {
			value = StringUtil.getTrimmedSubstring(value, 0, value.length()-1);
		}
		
		return NativeTypeConversion.string2int(value, 0);
	}

}
