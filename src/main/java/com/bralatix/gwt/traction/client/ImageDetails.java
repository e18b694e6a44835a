package com.bralatix.gwt.traction.client;

/**
 * Image reference with size and optional link and alt text, passed over GWT RPC.
 */
public class ImageDetails implements ViewContent
{
    // Everything is public in the spirit of JavaBeans.
    public String url;
    public int width;
    public int height;
    public String link;
    public String alt;

    public ImageDetails()
    {
        // Really only used by GWT RPC.
    }
    
    /**
     * The project argument is not used; link and alt are left null.
     */
    public ImageDetails(Project project, String url, int width, int height)
    {
        this(url, width, height, null, null);
    }

    public ImageDetails(String url, int width, int height, String link, String alt)
    {
        this.url = url;
        this.width = width;
        this.height = height;
        this.link = link;
        this.alt = alt;
    }
}
