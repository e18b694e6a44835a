/*
 * Wraps a servlet response's output, creating the byte stream wrapper and the print writer only
 * when first requested and reusing them after that. getWriter prefers the print writer once
 * getPrintWriter has been called; otherwise it hands back the byte stream wrapper.
 */
package core.traction.server;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletResponse;
import tsi.io.TsiOutputStream;

public final class TractionOutputStreamOrWriter
{
	private final TsiServletResponse res;
	private TsiOutputStream tsiout;

	private PrintWriter writer;

	public TractionOutputStreamOrWriter( TsiServletResponse res ) { this.res = res; }

    public final TractionOutputStream getOutputStream() throws IOException
    {
        if( tsiout == null )
            tsiout = new TsiOutputStream( res.getOutputStream() );
        return tsiout;
    }

    /**
     * Each call with a print writer makes a new TractionPrintWriter around the same writer;
     * without one, this creates the stream wrapper if it does not yet exist.
     */
    public final TractionWriter getWriter() throws IOException
    {
        if( writer != null )
            return new TractionPrintWriter( writer );
        else
            return getOutputStream();
    }

	public final PrintWriter getPrintWriter() throws IOException { if( writer == null ) writer = res.getDefaultPrintWriter(); return writer; }

    /**
     * Flushes the writer before the stream, and only the ones already created.
     */
    public final void flush() throws IOException { if( writer!=null ) writer.flush(); if( tsiout!=null ) tsiout.flush(); }
}
