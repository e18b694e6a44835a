package tsi.http;

import com.bralatix.sdk.TractionResponse;

import java.io.IOException;

/**I am TSI's HTTP servlet response.
 */
public interface TsiServletResponse extends TractionResponse
{
	@Override
	public int getStatus();
	
	public long getBytesWritten();
	
	/**
	 * The filter receives redirect requests from this response.
	 */
	public void setResponseFilter(final ResponseFilter filter);
	
	/** Sets the response content type.
	  <TT>prohibitCharset</TT> suppresses adding a <TT>charset</TT> directive.
	 */
	public void setContentType(final String mediaType, final boolean prohibitCharset);

	public void setContentLengthLong(final long length);
	
	public void setFqUrlMode(final int mode);

	
/**Sends an error response with the given HTTP status code and message.
 * @param code The Http error status code.
 * @param msg The error message.
 * @throws IOException 
 */
public void sendError(TsiServletRequest sessionRequest, int code, String msg) throws IOException;

/**
 * Same as the form with a message, but only the status code is sent.
 */
public void sendError(TsiServletRequest request, int code) throws IOException;
}
