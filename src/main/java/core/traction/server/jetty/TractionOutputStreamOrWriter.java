/*
 * Lazily opens either the response's print writer or a wrapped output stream, and hands out
 * Traction views of whichever is in use, favouring the writer once it exists.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.io.TsiOutputStream;

public final class TractionOutputStreamOrWriter
{
    private final JettyBasedServletResponse res;
    /**
     * Set on the first getOutputStream call; stays null if opening failed.
     */
    private TsiOutputStream tsiout;    
    private PrintWriter writer;

    public TractionOutputStreamOrWriter(JettyBasedServletResponse res)
    {
        this.res = res;
    }

    public final TractionOutputStream getOutputStream()
    {
        if(tsiout == null)
            try
            {
                tsiout = new TsiOutputStream(res.getOutputStream());
            }
            catch(IOException e)
            {
                // the stream stays null when the response stream is unavailable
            }
        return tsiout;
    }

    public final TractionWriter getWriter()
    {
        // Builds a new wrapper on each call; before getPrintWriter runs, returns the output
        // stream, which may be null.
        return writer != null ? new TractionPrintWriter(writer) : getOutputStream();
    }

    public final PrintWriter getPrintWriter() throws IOException
    {
        if(writer == null)
            writer = res.getDefaultPrintWriter();
        return writer;
    }

    public final void flush() throws IOException
    {
        // Flushes only the writer when both exist; does nothing if neither was created.
        if(writer != null)
            writer.flush();
        else if(tsiout != null)
            tsiout.flush();
    }
}
