package tsi.sdk.props;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only view of an icon image: its size, name, type, bytes and the base URL used to locate it.
 */
public interface IconData
{
    // *************************************************************************
    // Public interface
    // *************************************************************************

    /**
     * Is this icon value defined and valid?
     */
    public boolean isValid();

    /**
     * Get the width of the icon in pixels
     */
    public int getWidth();

    /**
     * Get the height of the icon in pixels
     */
    public int getHeight();

    /**
     * Get the local file name of the icon
     */
    public String getFilename();

    /**
     * Get the mimetype of the icon
     */
    public String getMimetype();

    /**
     * Get an InputStream on the icon image data
     */
    public InputStream getInputStream()
        throws IOException;

    /**
     * Get the base url to be combined with a file prefix of some sort to
     * locate the icon.
     */
    public String getUrl();
}
