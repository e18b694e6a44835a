/*
 * Copies a certificate's alias, subject, issuer, serial number, validity dates and current
 * validity into a string map when the object is built, so lookups by the PROP_ keys only read that
 * map. The validity flag and date text are fixed at construction and do not change afterwards.
 */
package tsi.admin.security;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.DateFormats;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public final class X509Wrapper implements GetProperty {
	public static final String PROP_ALIAS        = "alias";
	public static final String PROP_SUBJECT      = "subject";
	public static final String PROP_ISSUER       = "issuer";
	public static final String PROP_SERIALNUMBER = "serialnumber";
	public static final String PROP_VALID_FROM   = "validfrom";
	public static final String PROP_VALID_TO     = "validto";
	public static final String PROP_ISVALID      = "isvalid";

	private HashMap<String, String> map = new HashMap<String, String>();

	public X509Wrapper(String alias, X509Certificate certificate) {
		map.put(PROP_ALIAS, alias);
		map.put(PROP_SUBJECT, String.valueOf(certificate.getSubjectDN()));
		map.put(PROP_ISSUER, String.valueOf(certificate.getIssuerDN()));
		// The serial number is written in base 16 with lowercase digits, so a serial of 255 is
		// stored as "ff".
		map.put(PROP_SERIALNUMBER, certificate.getSerialNumber().toString(16));

		DateFormat formatter = DateFormats.getDateTimeInstance(java.text.DateFormat.LONG, 
				java.text.DateFormat.LONG);
		Date notBefore = certificate.getNotBefore();
		Date notAfter = certificate.getNotAfter();
		Date now = new Date();
		// The flag is "t" only when the current time is strictly after notBefore and strictly
		// before notAfter, so a time equal to either bound yields "f".
		map.put(PROP_ISVALID, 
				(now.after(notBefore) && notAfter.after(now)) ? "t" : "f");
		map.put(PROP_VALID_FROM, formatter.format(notBefore));
		map.put(PROP_VALID_TO, formatter.format(notAfter));
	}

	/**
	 * Takes any of the PROP_ codes from this class. Will return null
	 * for unknown properties.
	 */
	public String getProperty(String name) {
		return map.get(name);
	}
}
