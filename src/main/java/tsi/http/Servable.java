package tsi.http;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.Timer;

import java.io.IOException;
import java.io.InputStream;

/**A source for a TSI HTTP server response.
 */
public interface Servable extends AutoCloseable
{
	
	public long getByteSize();
	
	public long getLastModified();
	
	public String getContentType();
	
	public InputStream getInputStream() throws IOException;
	
	/**Should HTTP cache-control headers be set to allow client and any
	  intermediary caching?
	 */
	public boolean isCacheableByClient();
	
	/**Dispose of any underlying resources if needed.
	 */
	@Override
	public void close();
	
	/**
	 * Defaults to a timer that does nothing; implementations may override it to measure serving.
	 */
	default Resource startTimer() {
		return Timer.NO_OP.start();
	}
}
