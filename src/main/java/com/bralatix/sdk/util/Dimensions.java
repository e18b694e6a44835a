package com.bralatix.sdk.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A width and a height in some units (pixels, inches, centimeters). A dimension that is not positive is invalid (unset).
 */
public final class Dimensions<T extends Number> {

    /** The units of a Dimensions. */
    public enum Units {
        PIXELS("px"),
        INCHES("in"),
        CENTIMETERS("cm");

        private final String abbreviation;

        private Units(final String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public final String getAbbreviation() {
            return abbreviation;
        }

        /** Returns the units named (case-insensitively) by name or abbreviation, or defaultValue. */
        public static final Units fromNameOrAbbreviation(final String nameOrAbbreviation, final Units defaultValue) {
            if (nameOrAbbreviation == null) return defaultValue;
            final String s = nameOrAbbreviation.trim();
            for (final Units u : values()) {
                if (u.name().equalsIgnoreCase(s) || u.abbreviation.equalsIgnoreCase(s)) return u;
            }
            return defaultValue;
        }
    }

    /** "WIDTHxHEIGHT", either side may be empty (e.g. "800x", "x600"), or a single number for both. */
    private static final Pattern MAX_DIMENSIONS = Pattern.compile("\\s*(\\d*)\\s*(?:[xX*,]\\s*(\\d*))?\\s*(?:px)?\\s*");

    private static final Dimensions<Integer> INVALID_PIXELS = new Dimensions<>(-1, -1, Units.PIXELS);

    private final T width;
    private final T height;
    private final Units units;

    private Dimensions(final T width, final T height, final Units units) {
        this.width = width;
        this.height = height;
        this.units = units;
    }

    public static final <T extends Number> Dimensions<T> getInstance(final T width, final T height, final Units units) {
        return new Dimensions<>(width, height, units);
    }

    public static final Dimensions<Integer> getInstanceInPixels(final int width, final int height) {
        return new Dimensions<>(width, height, Units.PIXELS);
    }

    /** Pixel dimensions with neither dimension set. */
    public static final Dimensions<Integer> getInvalidInstanceInPixels() {
        return INVALID_PIXELS;
    }

    /**
     * Parses a maximum image size such as "800x600", "800x" (width only), "x600" (height only) or "800" (both);
     * null for a blank or unparsable spec (its callers then keep the limit they have).
     */
    public static final Dimensions<Integer> parseMaxImageDimensions(final String spec) {
        if (StringUtils.isBlank(spec)) return null;
        final Matcher m = MAX_DIMENSIONS.matcher(spec);
        if (!m.matches()) return null;
        final int width = parse(m.group(1));
        final int height = m.group(2) == null && spec.indexOf('x') < 0 && spec.indexOf('X') < 0 ? width : parse(m.group(2));
        return getInstanceInPixels(width, height);
    }

    private static final int parse(final String s) {
        if (StringUtils.isEmpty(s)) return -1;
        try {
            return Integer.parseInt(s);
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    public final T getWidth() {
        return width;
    }

    public final T getHeight() {
        return height;
    }

    public final Units getUnits() {
        return units;
    }

    public final boolean isWidthValid() {
        return width != null && width.doubleValue() > 0;
    }

    public final boolean isHeightValid() {
        return height != null && height.doubleValue() > 0;
    }

    public final boolean hasAtLeastOneValidDimension() {
        return isWidthValid() || isHeightValid();
    }

    /** Whether these dimensions (same units) are no larger than other in each dimension other sets. */
    public final boolean fitsWithin(final Dimensions<?> other) {
        if (other == null || other.units != units) return false;
        if (other.isWidthValid() && (!isWidthValid() || width.doubleValue() > other.width.doubleValue())) return false;
        if (other.isHeightValid() && (!isHeightValid() || height.doubleValue() > other.height.doubleValue())) return false;
        return true;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Dimensions<?> d)) return false;
        return Objects.equals(width, d.width) && Objects.equals(height, d.height) && units == d.units;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(width, height, units);
    }

    @Override
    public final String toString() {
        return width + "x" + height + units.getAbbreviation();
    }
}
