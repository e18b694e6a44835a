package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ImageUtil;

/**
 * Tag to handle rendering the logo for an item.  Subclasses may override {@link #getLogo(Scope)}
 * to supply a different Logo.
 * 
 */
public class HTMLLogoImage extends HTMLImage {
    public HTMLLogoImage(Configuration config) {
        super(config);
    }

    /**
     * Get the logo for the current item.  By default this method returns the Logo from the 
     * current Scope.
     * @param s the current scope
     * @return the Logo for which to generate a URL, or <code>null</code> if none is available.
     */
    protected Logo getLogo(Scope s) {
        return s.getCurrentLogo();
    }

    /**
     * Get a reference to the Icon for the image from getLogo().
     * @param s the current Scope
     * @return the Icon for getLogo(), or <code>null</code> if there is no Logo
     */
    protected final Icon getLogoImage(Scope s) {
        Logo l = getLogo(s);
        return (l == null ? null : l.getImage());
    }

    @Override
    protected String getURL(Scope s) {
        Icon li = getLogoImage(s);
        return (li == null ? null : li.getImageURL(s.getContext().getUrl().getUrlGenerator()));
    }

    @Override
    protected int[] getDimensions(Scope s) {
        // omitdimensions drops both sizes; the base width and height getters are final and return
        // -1 here.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue("omitdimensions", s, null), false)) return null;
        // super is used because this class overrides getWidth and getHeight to return -1; the
        // attribute values act as the scaling target.
        int width = super.getWidth(s), height = super.getHeight(s);
        Icon li = getLogoImage(s);
        if (li != null) {
            int[] retval = new int[] { li.getWidth(), li.getHeight() };
            // With no requested size, the logo's natural size is used unchanged.
            if (width == -1 && height == -1) return retval;
            int[] scaled = new int[2];
            ImageUtil.scale(retval, new int[] {width, height}, scaled);
            return scaled;
        } else {
            // Without a logo image, explicitly requested sizes still pass through, and either one
            // may be -1.
            return (width == -1 && height == -1 ? null : new int[] { width, height });
        }
    }

    /**
     * Fixed at -1 so the dimensions come only from getDimensions.
     */
    @Override
    protected final int getWidth(Scope s) {
        return -1;
    }

    @Override
    protected final int getHeight(Scope s) {
        return -1;
    }

    @Override
    protected String getAlternateText(Scope s) {
        // The logo's text replaces the alt attribute whenever a logo exists, even if alt is set.
        Logo l = getLogo(s);
        if (l == null) {
            return super.getAlternateText(s);
        } else {
            return l.getText();
        }
    }
}
