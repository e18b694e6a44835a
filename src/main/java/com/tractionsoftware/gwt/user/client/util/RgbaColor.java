package com.tractionsoftware.gwt.user.client.util;

/**
 * An immutable color with red, green and blue channels (0-255) and an alpha channel (0-1), with
 * HSL adjustments in the manner of CSS preprocessors. Written without JDK classes that GWT does
 * not emulate, so it serves client code.
 */
public class RgbaColor {

    private final int r;
    private final int g;
    private final int b;
    private final float a;

    public RgbaColor(int r, int g, int b) {
        this(r, g, b, 1f);
    }

    public RgbaColor(int r, int g, int b, float a) {
        this.r = clamp(r, 0, 255);
        this.g = clamp(g, 0, 255);
        this.b = clamp(b, 0, 255);
        this.a = clampf(a, 0f, 1f);
    }

    /**
     * Parses "#rgb", "#rrggbb", "rgb(r,g,b)", "rgba(r,g,b,a)", "hsl(h,s%,l%)", "hsla(h,s%,l%,a)"
     * and "transparent".
     *
     * @throws IllegalArgumentException when the text is none of these
     */
    public static RgbaColor from(String text) {
        if (text == null) {
            throw new IllegalArgumentException("null color");
        }
        final String s = text.trim().toLowerCase();
        if (s.equals("transparent")) {
            return new RgbaColor(0, 0, 0, 0f);
        }
        if (s.startsWith("#")) {
            return fromHex(s.substring(1));
        }
        final int open = s.indexOf('(');
        if ((open > 0) && s.endsWith(")")) {
            final String fn = s.substring(0, open).trim();
            final String[] args = s.substring(open + 1, s.length() - 1).split(",");
            if (fn.equals("rgb") && (args.length == 3)) {
                return new RgbaColor(channel(args[0]), channel(args[1]), channel(args[2]));
            }
            if (fn.equals("rgba") && (args.length == 4)) {
                return new RgbaColor(channel(args[0]), channel(args[1]), channel(args[2]), number(args[3]));
            }
            if (fn.equals("hsl") && (args.length == 3)) {
                return fromHsl(number(args[0]), percent(args[1]), percent(args[2]), 1f);
            }
            if (fn.equals("hsla") && (args.length == 4)) {
                return fromHsl(number(args[0]), percent(args[1]), percent(args[2]), number(args[3]));
            }
        }
        throw new IllegalArgumentException("Not a color: " + text);
    }

    private static RgbaColor fromHex(String hex) {
        if (hex.length() == 3) {
            return new RgbaColor(hexDigit(hex.charAt(0)) * 17, hexDigit(hex.charAt(1)) * 17, hexDigit(hex.charAt(2)) * 17);
        }
        if (hex.length() == 6) {
            return new RgbaColor(hexDigit(hex.charAt(0)) * 16 + hexDigit(hex.charAt(1)),
                    hexDigit(hex.charAt(2)) * 16 + hexDigit(hex.charAt(3)),
                    hexDigit(hex.charAt(4)) * 16 + hexDigit(hex.charAt(5)));
        }
        throw new IllegalArgumentException("Not a hex color: #" + hex);
    }

    private static int hexDigit(char c) {
        final int ret = Character.digit(c, 16);
        if (ret < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return ret;
    }

    private static int channel(String s) {
        final String t = s.trim();
        if (t.endsWith("%")) {
            return Math.round(percent(t) * 255f / 100f);
        }
        return Math.round(number(t));
    }

    private static float number(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    private static float percent(String s) {
        String t = s.trim();
        if (t.endsWith("%")) {
            t = t.substring(0, t.length() - 1);
        }
        return number(t);
    }

    /**
     * @param h hue in degrees
     * @param s saturation, 0-100
     * @param l lightness, 0-100
     * @param alpha 0-1
     */
    private static RgbaColor fromHsl(float h, float s, float l, float alpha) {
        float hue = h % 360f;
        if (hue < 0) {
            hue += 360f;
        }
        final float sat = clampf(s, 0f, 100f) / 100f;
        final float light = clampf(l, 0f, 100f) / 100f;
        final float c = (1f - Math.abs(2f * light - 1f)) * sat;
        final float x = c * (1f - Math.abs((hue / 60f) % 2f - 1f));
        final float m = light - c / 2f;
        final float rr;
        final float gg;
        final float bb;
        if (hue < 60f) {
            rr = c; gg = x; bb = 0f;
        } else if (hue < 120f) {
            rr = x; gg = c; bb = 0f;
        } else if (hue < 180f) {
            rr = 0f; gg = c; bb = x;
        } else if (hue < 240f) {
            rr = 0f; gg = x; bb = c;
        } else if (hue < 300f) {
            rr = x; gg = 0f; bb = c;
        } else {
            rr = c; gg = 0f; bb = x;
        }
        return new RgbaColor(Math.round((rr + m) * 255f), Math.round((gg + m) * 255f), Math.round((bb + m) * 255f), alpha);
    }

    /** Hue (degrees), saturation (0-100) and lightness (0-100). */
    private float[] toHsl() {
        final float rr = this.r / 255f;
        final float gg = this.g / 255f;
        final float bb = this.b / 255f;
        final float max = Math.max(rr, Math.max(gg, bb));
        final float min = Math.min(rr, Math.min(gg, bb));
        final float l = (max + min) / 2f;
        float h = 0f;
        float s = 0f;
        final float d = max - min;
        if (d > 0f) {
            s = d / (1f - Math.abs(2f * l - 1f));
            if (max == rr) {
                h = 60f * (((gg - bb) / d) % 6f);
            } else if (max == gg) {
                h = 60f * ((bb - rr) / d + 2f);
            } else {
                h = 60f * ((rr - gg) / d + 4f);
            }
            if (h < 0f) {
                h += 360f;
            }
        }
        return new float[] { h, s * 100f, l * 100f };
    }

    public int r() {
        return this.r;
    }

    public int g() {
        return this.g;
    }

    public int b() {
        return this.b;
    }

    public float a() {
        return this.a;
    }

    /** The same color with the given hue in degrees. */
    public RgbaColor withHue(int hue) {
        final float[] hsl = toHsl();
        return fromHsl(hue, hsl[1], hsl[2], this.a);
    }

    /** The same color with the given saturation, 0-100. */
    public RgbaColor withSaturation(int saturation) {
        final float[] hsl = toHsl();
        return fromHsl(hsl[0], saturation, hsl[2], this.a);
    }

    /** The same color with the given lightness, 0-100. */
    public RgbaColor withLightness(int lightness) {
        final float[] hsl = toHsl();
        return fromHsl(hsl[0], hsl[1], lightness, this.a);
    }

    private RgbaColor addLightness(float amount) {
        final float[] hsl = toHsl();
        return fromHsl(hsl[0], hsl[1], clampf(hsl[2] + amount, 0f, 100f), this.a);
    }

    private RgbaColor addSaturation(float amount) {
        final float[] hsl = toHsl();
        return fromHsl(hsl[0], clampf(hsl[1] + amount, 0f, 100f), hsl[2], this.a);
    }

    /** Lightens by the first amount, then darkens by the second (both in lightness points). */
    public RgbaColor lightenOrDarken(float lighten, float darken) {
        return addLightness(lighten).addLightness(-darken);
    }

    /** Darkens by the first amount, then lightens by the second (both in lightness points). */
    public RgbaColor darkenOrLighten(float darken, float lighten) {
        return addLightness(-darken).addLightness(lighten);
    }

    /** Saturates by the first amount, then desaturates by the second (in saturation points). */
    public RgbaColor saturateOrDesaturate(float saturate, float desaturate) {
        return addSaturation(saturate).addSaturation(-desaturate);
    }

    /** Desaturates by the first amount, then saturates by the second (in saturation points). */
    public RgbaColor desaturateOrSaturate(float desaturate, float saturate) {
        return addSaturation(-desaturate).addSaturation(saturate);
    }

    /** Lowers the alpha by the amount (0-1). */
    public RgbaColor transparentize(float amount) {
        return new RgbaColor(this.r, this.g, this.b, this.a - amount);
    }

    /** Raises the alpha by the amount (0-1). */
    public RgbaColor opacify(float amount) {
        return new RgbaColor(this.r, this.g, this.b, this.a + amount);
    }

    /**
     * Colors of this hue and saturation with lightness spread evenly from dark to light.
     */
    public RgbaColor[] getPaletteVaryLightness(int count) {
        final RgbaColor[] ret = new RgbaColor[Math.max(count, 0)];
        final float[] hsl = toHsl();
        for (int i = 0; i < ret.length; i++) {
            final float lightness = 100f * (i + 1) / (ret.length + 1);
            ret[i] = fromHsl(hsl[0], hsl[1], lightness, this.a);
        }
        return ret;
    }

    /** "#rrggbb"; alpha is left out. */
    public String toHex() {
        return "#" + hex2(this.r) + hex2(this.g) + hex2(this.b);
    }

    /** "rgba(r,g,b,a)". */
    public String toRgba() {
        return "rgba(" + this.r + "," + this.g + "," + this.b + "," + this.a + ")";
    }

    @Override
    public String toString() {
        return toRgba();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RgbaColor)) {
            return false;
        }
        final RgbaColor c = (RgbaColor) o;
        return (c.r == this.r) && (c.g == this.g) && (c.b == this.b) && (c.a == this.a);
    }

    @Override
    public int hashCode() {
        return ((this.r * 31 + this.g) * 31 + this.b) * 31 + Float.floatToIntBits(this.a);
    }

    private static String hex2(int v) {
        final String s = Integer.toHexString(v);
        return (s.length() < 2) ? ("0" + s) : s;
    }

    private static int clamp(int v, int min, int max) {
        return (v < min) ? min : ((v > max) ? max : v);
    }

    private static float clampf(float v, float min, float max) {
        return (v < min) ? min : ((v > max) ? max : v);
    }
}
