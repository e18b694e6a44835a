package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders an HTML image tag.  It allows subclasses to provide support for loading local images
 * that need special processing (e.g. dynamically generated images).
 * 
 */
public class HTMLImage extends Tag {
    public HTMLImage(Configuration config) {
        super(config);
    }


    /**
     * Attribute for the URL for the image.
     */
    public static final String ATTR_URL = "url";

    /**
     * Attribute for the width of the image.
     */
    public static final String ATTR_WIDTH = "width";

    /**
     * Attribute for the height of the image.
     */
    public static final String ATTR_HEIGHT = "height";

    /**
     * Attribute for the alternate text for the image.
     */
    public static final String ATTR_ALT = "alt";

    /**
     * Attribute for the hover text for the image.
     */
    public static final String ATTR_TITLE = "title";

    /**
     * Attribute for any other attributes.
     */
    public static final String ATTR_OTHER = "other";

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public void eval(Scope s, PrintWriter out) throws IOException {
        String url = getURL(s);
        // Dimensions from getDimensions win over getWidth and getHeight, but only as an exact
        // pair; an array of any other length is ignored silently.
        int[] dims = getDimensions(s);
        // -1 means "unset" throughout; eval omits any negative size.
        int width = -1, height = -1;
        if (dims != null && dims.length == 2) {
            width = dims[0]; height = dims[1];
        } else {
            width = getWidth(s);
            height = getHeight(s);
        }
        String alt = getAlternateText(s);
        String title = getTitle(s);
        String other = getOtherAttributes(s);

        eval(s, out, url, width, height, alt, title, other);
    }

    /**
     * Render an HTML &lt;img&gt; tag suitable for images.
     * @param s the current scope.
     * @param out where to output the text.
     * @param url the URL to draw for this image; nothing is rendered if <code>null</code>
     * @param width the width of the image in pixels
     * @param height the height of the image in pixels
     * @param alt the alternate text, as to display if images are not supported or not downloaded
     * @param title the hover text, as to display when the mouse cursor hovers over the image
     * @param other any other attributes to include in the image tag
     * @throws IOException if an I/O error occurs while writing to <code>out</code>
     */
    protected void eval(Scope s, PrintWriter out, String url, int width, int height, 
            String alt, String title, String other) throws IOException {
        // A null URL suppresses the whole tag, so subclasses return null to render nothing.
        if(url == null) return;

        out.print("<img src=\"");
        // The URL, alt, title and other values are written as given; no escaping happens here.
        out.print(url);
        out.print("\"");

        // Zero is a legal size and is still written; only negative values are dropped.
        if(width >= 0) {
            out.print(" width=\"");
            out.print(width);
            out.print("\"");
        }

        if(height >= 0) {
            out.print(" height=\"");
            out.print(height);
            out.print("\"");
        }

        if(alt != null) {
            out.print(" alt=\"");
            out.print(alt);
            out.print("\"");
        }

        if(title != null) {
            out.print(" title=\"");
            out.print(title);
            out.print("\"");
        }
        
        // "other" is raw attribute text appended after a single space, so it must already be
        // well-formed markup.
        if(other != null) {
            out.print(" ");
            out.print(other);
        }

        out.print(">");
    }
    
    /**
     * Get the URL from which to fetch the image.  By default retrieves the URL from the 
     * current Scope.
     * @param s the current scope
     * @return the url for the image, or <code>null</code> if none is available.
     */
    protected String getURL(Scope s) {
        return getAttributeValue(ATTR_URL, s, null);
    }
    
    /**
     * Get the dimensions of the image, if they happen to be available.  When this returns 
     * <code>null</code>, {@link #getWidth(Scope)} and {@link #getHeight(Scope)} are used instead.
     * <p>
     * This method must return an array of length 2 or <code>null</code>.
     * 
     * @param s the current scope
     * @return the width and height of the image, or <code>null</code> if those values are not known.
     */
    protected int[] getDimensions(Scope s) {
        // Returns null by default so plain images fall back to the width and height attributes.
        return null;
    }
    
    /**
     * Get the width attribute, if any width has been specified.
     * @param s the current Scope.
     * @return an <em>integer</em> representing the width, in pixels, that the image will
     * be scaled to, or <code>-1</code> if no width is specified.
     */
    protected int getWidth(Scope s) {
        // A missing or unparseable width gives -1, which omits the attribute.
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_WIDTH, s, null), -1);
    }

    /**
     * Get the height attribute, if any height has been specified.
     * @param s the current Scope.
     * @return an <em>integer</em> representing the height, in pixels, that the image will
     * be scaled to, or <code>-1</code> if no height is specified.
     */
    protected int getHeight(Scope s) {
        return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_HEIGHT, s, null), -1);
    }

    /**
     * Get the alternate text for the image.
     * @param s the current Scope
     * @return the alternate text for the image, or <code>null</code> if no attribute is specified
     */
    protected String getAlternateText(Scope s) {
        return getAttributeValue(ATTR_ALT, s, null);
    }

    /**
     * Get the hover text for the image.
     * @param s the current Scope
     * @return the hover text for the image, or <code>null</code> if no attribute is specified
     */
    protected String getTitle(Scope s) {
        return getAttributeValue(ATTR_TITLE, s, null);
    }

    /**
     * Return all other attributes for this image as a textual string.
     * @param s the current Scope
     * @return the 'other' text for this image, or <code>null</code> if no text is available
     */
    protected String getOtherAttributes(Scope s) {
        return getAttributeValue(ATTR_OTHER, s, null);
    }
}
