/*
 * Lets a SoapAuthException behind a SOAP fault escape fault handling as an unchecked exception.
 */
package tsi.xml.soap;

import com.bralatix.sdk.util.log.Debug;

import org.apache.soap.server.SOAPFaultEvent;
import org.apache.soap.server.SOAPFaultListener;

public class AuthFaultListener implements SOAPFaultListener {

	public void fault(SOAPFaultEvent faultEvent) {
		Throwable t = faultEvent.getSOAPException().getTargetException();
		if (t instanceof SoapAuthException) {
			Debug.soap.println("throw SoapAuthException");
			// Faults with any other cause return silently.
			throw (SoapAuthException)t;
		}
	}

}
