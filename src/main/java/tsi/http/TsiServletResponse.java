/*
 * Extends the SDK response type and Flushable with the extras the server relies on, mainly reading
 * back the status and byte count after writing, and sending error responses that take the
 * originating request.
 */
package tsi.http;

import com.bralatix.sdk.http.TractionResponse;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;

public interface TsiServletResponse extends TractionResponse, Flushable {
	int getStatus();
	
	long getBytesWritten();
	
	void setResponseFilter(ResponseFilter filter);
	
	void setContentType(String contentType, boolean overrideEncoding);
	
	void setContentLengthLong(long contentLength);
	
	void setFqUrlMode(int mode);
	
	void sendError(TsiServletRequest req, int errorCode, String message) throws IOException;
	
	void sendError(TsiServletRequest req, int errorCode) throws IOException;
	
	PrintWriter getDefaultPrintWriter() throws IOException;
}
