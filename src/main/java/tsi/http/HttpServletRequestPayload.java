/*
 * Gives access to a request body as a servlet stream or a reader, together with its content type,
 * its declared length and a count of bytes read. NONE stands for a request without a body: its
 * stream reports end of stream at once, and its reader wraps that same stream through IOUtil. Its
 * content type is empty and both counts are zero.
 */
package tsi.http;

import com.bralatix.sdk.util.IOUtil;

import java.io.BufferedReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public interface HttpServletRequestPayload {

    /**
     * This shared stream sits behind NONE. It ignores any read listener and reports itself as
     * neither ready nor finished.
     */
    public final static ServletInputStream NO_SERVLET_INPUT = new ServletInputStream() {

        @Override
        public final int read(){
            // Returns -1 (end of stream), as there is no body to read.
            return -1;
        }

        @Override
        public final boolean isFinished(){
            return false;
        }

        @Override
        public final boolean isReady(){
            return false;
        }

        @Override
        public final void setReadListener( final ReadListener readListener ){
        }
    };

    public final static HttpServletRequestPayload NONE = new HttpServletRequestPayload() {

        @Override
        public final ServletInputStream getStream(){
            return NO_SERVLET_INPUT;
        }

        @Override
        public final BufferedReader getReader(){
            return IOUtil.getBufferedUtf8Reader( NO_SERVLET_INPUT );
        }

        @Override
        public final String getContentType(){
            return "";
        }

        @Override
        public final int getContentLength(){
            return 0;
        }

        @Override
        public final int bytesRead(){
            return 0;
        }
    };

    public abstract ServletInputStream getStream();

    public abstract BufferedReader getReader();

    public abstract String getContentType();

    public abstract int getContentLength();

    public abstract int bytesRead();
}
