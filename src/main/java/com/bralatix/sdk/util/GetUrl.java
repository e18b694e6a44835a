package com.bralatix.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * Given a URL, get pages data as a string.
 *
 *
 */
public class GetUrl
{
    /**
     * This turns a URL into a string by gathering pages data until it runs out of bytes.
     *
     * Returns null if no stream could be obtained for the URL.
     *
     * @param url the url as a string
     *
     */
    public static String getUrl(String url, String jSessionId) throws IOException
    {
        // Gathers the bytes in 4096-byte chunks and decodes them once at the end with
        // the platform charset.
        String ret = "";
        InputStream is = null;

        // Try to read URL
        try
        {
            is = getUrlStream(url, jSessionId);

            if (is == null)
            {
                return null;
            }

            // Read bytes from input stream in binary form.
            int bytesRead = 0;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // read returns -1 at end of stream, which ends the loop; a read of 0 bytes just loops
            // again.
            while (bytesRead >= 0)
            {
                final int BUF_SIZE = 4096;
                final byte[] b = new byte[BUF_SIZE];
                bytesRead = is.read(b, 0, BUF_SIZE);
                if (bytesRead > 0)
                {
                    bytes.write(b, 0, bytesRead);
                }
            }
            ret = new String(bytes.toByteArray());
        } finally
        {
            // Closing in finally covers both the normal and the exception path.
            IOUtil.close(is);
        }
        return ret;
    }

    /**
     * A version of getURL that gives you an InputStream - YOU MUST CLOSE THIS
     * @param url the url as a string
     */
    public static InputStream getUrlStream(String url, String jSessionId) throws IOException
    {
        InputStream is = null;

        // Try to read URL
        final URL connectToUrl = new URL(url);
        final URLConnection urlconnect = connectToUrl.openConnection();

        urlconnect.setAllowUserInteraction(true);
        if (jSessionId != null)
        {
            urlconnect.setRequestProperty("Cookie", jSessionId);
        }
        urlconnect.connect();
        // Assumes getContent returns an InputStream; any other content type fails the cast with a
        // ClassCastException.
        final Object foo = urlconnect.getContent();
        is = (InputStream) foo;
        return is;
    }

}
