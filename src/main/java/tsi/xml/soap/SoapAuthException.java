/*
 * Unchecked wrapper that marks an authentication failure while handling a SOAP request.
 */
package tsi.xml.soap;

public class SoapAuthException extends RuntimeException {

	private static final long serialVersionUID = 1613470895119963841L;

	public SoapAuthException(Exception e) {
		super(e);
	}
	
}
