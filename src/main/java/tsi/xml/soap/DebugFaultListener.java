/*
 * Logs every SOAP fault it is notified of to the soap debug channel, but only while that channel
 * is enabled.
 */
package tsi.xml.soap;

import com.bralatix.sdk.util.log.Debug;

import org.apache.soap.server.SOAPFaultEvent;
import org.apache.soap.server.SOAPFaultListener;

public class DebugFaultListener implements SOAPFaultListener {

	public void fault(SOAPFaultEvent faultEvent) {
		if (Debug.soap.enabled())
			Debug.soap.println("SOAP fault: ", faultEvent.getFault());
	}

}
