/*
 * Exposes a logo's link, image and text, bound under the SDL tag logo.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "logo")
public interface Logo {
    String getLink();

    @SDL(aliases = "logo.image:html.logoimage")
    Icon getImage();

    String getText();
}
