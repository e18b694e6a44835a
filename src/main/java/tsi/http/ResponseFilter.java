package tsi.http;

import java.io.IOException;

/**
 * Lets a response hand off a redirect; the response goes out once, from whichever filter takes it.
 */
public interface ResponseFilter
{
	/**If this filter has the responsibility, it shall send the response
	  back down the client and return true.<BR>
	  Otherwise, it shall return false.
	 */
	public boolean sendRedirect(final String url, final boolean permanent)
	  throws IOException;
}
