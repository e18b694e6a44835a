package com.bralatix.sdk;

import java.util.Iterator;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.InternetAddress;

/**
 * <p>Interface used to access the headers of an email message.
 */
public interface EmailHeaders extends Iterable<Header> {
	/**
	 * Returns a header value from the original message.
	 *
	 * @return the first line of the header, or null if this header is not
	 * available.
	 */
	public abstract String getHeader(String header);

	/**
	 * @return whether the message has a header of the given name
	 */
	public default boolean hasHeader(String header) {
		return getHeader(header) != null;
	}

	/**
	 * Returns the header lines that match <code>name</code>.
	 *
	 * @return	a list of the header lines that match <code>name</code>
	 */
	public List<String> getHeaders(String name);
	
	/**
	 * Return all addresses associated with the header. If
	 * the header is as follows:
	 * <pre>To: Person One &lt;one@mail.example&gt;,
	 *	 Person Two &lt;two@mail.example&gt;,
	 *	 &quot;Some body&quot; &lt;somebody@other.example&gt;
	 *  
	 * </pre>
	 * Then an array of 3 internet addresses is returned, in that order.
	 *
	 * @param header	the name of the header to obtain addresses from.
	 * @return 		the InternetAddress objects available in
	 * 			header header.
	 */
	public abstract List<? extends InternetAddress> getAddresses(String header);

	/**
	 * Return an iterator over all headers.
	 * 
	 * @return	an iterator over headers
	 */
	@Override
	public Iterator<Header> iterator();
}
