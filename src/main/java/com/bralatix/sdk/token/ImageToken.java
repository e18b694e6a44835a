package com.bralatix.sdk.token;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.Dimensions;

/**
 * A token interface providing access to images.
 */
public interface ImageToken extends EmbeddedObjectToken {
    /**
     * Returns the text to use for the alternate text representation of the embedded image.
     *
     * @return the alternate text of the image display
     */
    public String getAlt();

    /**
     * Returns the label to use for the embedded image.
     *
     * @return the label text
     */
    public String getLabel();

    /**
     * Returns the link URL for the image.
     *
     * @param tokenContext
     *            a token context
     * @return the url of the image link
     */
    public String getLinkURL(TokenContext tokenContext);

    /**
     * Returns the border width to be used for the image display.
     *
     * @return the border width
     */
    public int getBorder();

    @Override
    public ImageTarget getTarget(TokenContext tokenContext);

    public interface ImageTarget extends EmbeddedObjectToken.Target {
        /**
         * Returns the icon to display as the current image that represents the replacement value.
         *
         * @return the icon used as the image
         */
        public Icon getIcon();

        /**
         * Dimensions come straight from the icon, so getIcon() must not return null unless this
         * method is overridden.
         */
        @Override
        public default Dimensions<Integer> getDimensions() {
            return this.getIcon().getDimensions();
        }

        /**
         * Returns an alternate icon to display in the image upload dialog.
         *
         * @return the alternative icon to use inside the image upload dialog, or {@code null} to not display an alternative
         */
        public default Icon getAlternativeIconForImageDialog() {
            return null;
        }
    }
}
