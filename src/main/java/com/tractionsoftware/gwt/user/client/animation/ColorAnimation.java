package com.tractionsoftware.gwt.user.client.animation;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.dom.client.Element;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

/**
 * Fades a color style property (e.g. "backgroundColor") of some elements from one color to
 * another. At the end the property is set to the final color.
 */
public class ColorAnimation extends Animation {

    private final Element[] elements;
    private final String property;
    private final RgbaColor from;
    private final RgbaColor to;

    public ColorAnimation(Element[] elements, String property, RgbaColor from, RgbaColor to) {
        this.elements = elements;
        this.property = property;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void onUpdate(double progress) {
        final RgbaColor c = new RgbaColor(mix(this.from.r(), this.to.r(), progress), mix(this.from.g(), this.to.g(), progress),
                mix(this.from.b(), this.to.b(), progress), (float) (this.from.a() + (this.to.a() - this.from.a()) * progress));
        final String value = (c.a() >= 1f) ? c.toHex() : c.toRgba();
        for (Element e : this.elements) {
            e.getStyle().setProperty(this.property, value);
        }
    }

    private static int mix(int a, int b, double progress) {
        return (int) Math.round(a + (b - a) * progress);
    }
}
