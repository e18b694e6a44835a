/*
 * Parses a color string and applies attribute-driven changes in a fixed order: lighten/darken,
 * saturate/desaturate, transparentize/opacify, then absolute hue, saturation and lightness. The
 * result is written as an rgba string when alpha is not 1 and as hex otherwise. Unparseable input,
 * or any exception along the way, returns the original text unchanged.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

/**
 * This filter modifies the lightness, saturation, opacity, hue of a color.
 */
public class ColorModify extends FilterTag {
	public ColorModify(Configuration config) {
		super(config);
	}


	@Override
	public String applyFilter(Scope s, String val) {
		try {

			RgbaColor color = RgbaColor.from(val);

			if (color == null)
				return val;

			color = applyLightnessModification(color, s);
			color = applySaturationModification(color, s);
			color = applyOpacityModification(color, s);
			color = applyMutators(color, s);

			if (color.a() != 1) {
				return color.toRgba();
			} else {
				return color.toHex();
			}
			
		} catch (Exception e) {
			return val;
		}
	}

	private RgbaColor applyMutators(RgbaColor color, Scope s) {

		// -1 is the fallback for a missing or unreadable attribute, so it means "leave unchanged";
		// a literal -1 is ignored too. These absolute setters run last, so they override the
		// relative adjustments.
		int hue = getIntAttribute("hue", s);
		if (hue != -1) {
			color = color.withHue(hue);
		}

		int saturation = getIntAttribute("saturation", s);
		if (saturation != -1) {
			color = color.withSaturation(saturation);
		}

		int lightness = getIntAttribute("lightness", s);
		if (lightness != -1) {
			color = color.withLightness(lightness);
		}
		
		return color;
	}

	private int getIntAttribute(String name, Scope s) {
		String strVal = getAttributeValue(name, s);
		return NativeTypeConversion.string2int(strVal, -1);
	}

	/**
	 * Transparentize is checked first and wins: if it is positive, opacify is never read. Zero,
	 * negative or unreadable amounts count as absent.
	 */
	private RgbaColor applyOpacityModification(RgbaColor color, Scope s) {
		String val = getAttributeValue("transparentize", s);
		double m = NativeTypeConversion.string2double(val, 0);
		if (m > 0) {
			return color.transparentize((float) m);
		}

		val = getAttributeValue("opacify", s);
		m = NativeTypeConversion.string2double(val, 0);
		if (m > 0) {
			return color.opacify((float) m);
		} else {
			return color;
		}
	}

	private RgbaColor applyLightnessModification(RgbaColor color, Scope s) {
		float[] pair = new float[2];
		// getOrderedPair reports which of the two names appears first among the attributes. For
		// example, darken="10%" lighten="5%" gives -1 with pair {10, 5}, so darkenOrLighten(10, 5)
		// is called.
		switch (getOrderedPair("lighten", "darken", s, pair)) {
		case -1:
			return color.darkenOrLighten(pair[0], pair[1]);
		case 1:
			return color.lightenOrDarken(pair[0], pair[1]);
		default:
			return color;
		}
	}

	private RgbaColor applySaturationModification(RgbaColor color, Scope s) {
		float[] pair = new float[2];
		switch (getOrderedPair("saturate", "desaturate", s, pair)) {
		case -1:
			return color.desaturateOrSaturate(pair[0], pair[1]);
		case 1:
			return color.saturateOrDesaturate(pair[0], pair[1]);
		default:
			return color;
		}
	}

	/**
	 * @param first
	 *            first key
	 * @param second
	 *            second key
	 * @param s
	 *            scope
	 * @param pair
	 *            values for first and second
	 * @return 1 if first, -1 if second, 0 for neither
	 */
	private int getOrderedPair(String first, String second, Scope s,
			float[] pair) {

		// Attributes are scanned in their stored order, so the first matching name decides the
		// sign. The partner value is then looked up by name and is 0 when absent.
		Attribute[] attributes = getAttributes().toArray(new Attribute[0]);

		for (int i = 0; i < attributes.length; i++) {
			String name = attributes[i].getName();
			if (first.equalsIgnoreCase(name)) {
				pair[0] = parsePercentage(attributes[i], s);
				pair[1] = getOtherValue(second, s);
				return 1;
			} else if (second.equalsIgnoreCase(name)) {
				pair[0] = parsePercentage(attributes[i], s);
				pair[1] = getOtherValue(first, s);
				return -1;
			}
		}

		pair[0] = 0;
		pair[1] = 0;

		return 0;
	}

	private float getOtherValue(String name, Scope s) {
		return parsePercentage(getAttributeByName(name), s);
	}

	private float parsePercentage(Attribute attr, Scope s) {
		float ret = 0;
		if (attr != null) {
			String val = attr.eval(s);
			ret = parsePercentage(val);
		}

		return ret;
	}

	private float parsePercentage(String val) {
		// A trailing percent sign is dropped after trimming, so " 15 %" becomes "15" and yields
		// 15. Anything string2int cannot read yields the default of 0.
		val = val.trim();

		if (val.endsWith("%")) {
			val = val.substring(0, val.length() - 1).trim();
		}

		return NativeTypeConversion.string2int(val, 0);
	}
}
