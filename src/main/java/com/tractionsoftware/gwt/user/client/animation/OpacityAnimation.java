package com.tractionsoftware.gwt.user.client.animation;

import com.google.gwt.animation.client.Animation;
import com.google.gwt.dom.client.Element;

/**
 * Fades the opacity of some elements from one value to another (0 = transparent, 1 = opaque).
 */
public class OpacityAnimation extends Animation {

    private final Element[] elements;
    private final float from;
    private final float to;

    public OpacityAnimation(Element[] elements, float from, float to) {
        this.elements = elements;
        this.from = from;
        this.to = to;
    }

    /** Sets the elements to the start opacity at once. */
    public void setPositionAtStart() {
        cancel();
        setOpacity(this.from);
    }

    @Override
    protected void onUpdate(double progress) {
        setOpacity(this.from + (this.to - this.from) * progress);
    }

    private void setOpacity(double opacity) {
        for (Element e : this.elements) {
            e.getStyle().setOpacity(opacity);
        }
    }
}
