/*
 * Labels incoming mail when a named header contains a configured substring, compared without
 * regard to case. header and match are trimmed and become null when blank. loadInstance rejects a
 * rule missing either of them and reads the label from a "label." property namespace. match first
 * checks the header name, which allows some aliases, then searches the raw value. If that fails,
 * From, To, Cc and Bcc rules fall back to RFC 2047-decoded address lists, and other rules fall
 * back to decoding the whole value when it is enclosed in '='. The fields are volatile, so values
 * set by loadInstance are visible to other threads that read them.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

import javax.mail.Address;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsProjectTypeValue;

public final class HeaderLabelRule_ extends HeaderLabelRule {

	/**
	 * Detects values that start and end with '='; RFC 2047 encoded words begin with "=?" and end
	 * with "?=".
	 */
	private static final StringUtil.TextEnclosureScheme HEADER_ENCODING_MARKER_ENCLOSURE_SCHEME=new StringUtil.TextEnclosureScheme() {
		@Override
		public final char start() { return '='; }
	
		@Override
		public final char end() { return '='; }
	};

	public static final String HEADER_ALIAS_RECIPIENT="Recipient";

	private volatile String header;
	private volatile String match;
	private volatile RsProjectTypeValue label;

	/**
	 * Leaves every field null until loadInstance fills them.
	 */
	public HeaderLabelRule_() { }

	public HeaderLabelRule_(String header, String match, RsProjectTypeValue label) {
		super();
		// A blank header or match becomes null, the same as in loadInstance.
		this.header=StringUtils.trimToNull(header);
		this.match=StringUtils.trimToNull(match);
		this.label=label;
	}

	@Override
	public final boolean loadInstance(GetProperty p)
	{
		header=StringUtils.trimToNull(SimpleProperties.loadString(p, "header"));
		match=StringUtils.trimToNull(SimpleProperties.loadString(p, "match"));
		// Returns before the label is touched, so a rejected load leaves the label as it was (null
		// on a new instance).
		if (header==null || match==null)
			return false;

		// Label properties are read under the "label" prefix with '.' as separator, which matches
		// the namespace saveInstance writes.
		GetProperty labelNS=p.getNamespace("label", '.');
		label=new RsProjectTypeValue();
		label.loadInstance(labelNS);
		return true;
	}

	@Override
	public final void saveInstance(GetPutProperty p)
	{
		// Writes the same keys and label namespace that loadInstance reads.
		SimpleProperties.saveString(p, "header", header);
		SimpleProperties.saveString(p, "match", match);
		GetPutProperty labelNS=p.getNamespace("label", '.');
		label.saveInstance(labelNS);
	}

	@Override
	public final String getProperty(String name)
	{
		// A null name and any unknown name both yield null; the label_* names also yield null
		// while no label is set.
		if (name==null)
			return null;
		switch (name) {
			case "header": return header;
			case "match": return match;
			case "label_project": return label==null?null:label.projectName;
			case "label_type": return label==null?null:label.getEffectiveTypeName();
			case "label_name": return label==null?null:label.value;
			default: return null;
		}
	}

	@Override
	public final String getHeader() { return header; }

	@Override
	public final String getMatch() { return match; }

	@Override
	public final String getLabelString() { return label.toString(); }
	
	public final RsProjectTypeValue getLabel() { return label; }

	@Override
	public final String toString() { return getClass().getSimpleName()+":{"+header+": matching '"+match+"' => "+label+"}"; }

	private final boolean headerNameMatches(String incomingHeaderName)
	{
		// The exact name is checked first, so a "Bcc" rule still matches a real Bcc header.
		// Otherwise, a "Recipient" rule matches for example an incoming "cc" header, and a "Bcc"
		// rule matches X-Original-To or Delivered-To.
		if (header.equalsIgnoreCase(incomingHeaderName))
			//
			//	direct-match
			//
			return true;
		else if ("Bcc".equalsIgnoreCase(header))
			//
			//	alternate-match
			//
			return "X-Original-To".equalsIgnoreCase(incomingHeaderName)
				|| "Delivered-To".equalsIgnoreCase(incomingHeaderName);
		else if ("Recipient".equalsIgnoreCase(header))
			return "To".equalsIgnoreCase(incomingHeaderName)
					|| "Cc".equalsIgnoreCase(incomingHeaderName)
					|| "X-Original-To".equalsIgnoreCase(incomingHeaderName)
					|| "Delivered-To".equalsIgnoreCase(incomingHeaderName);
		else
			return false;
	}
	
	@Override
	public final boolean match(String incomingHeaderName, String incomingHeaderValue, MessageAddressData mad)
	{
		// Normalised to a non-null trimmed string before any comparison or logging.
		incomingHeaderName=StringUtils.trimToEmpty(incomingHeaderName);
		Debug.mailheader.println("Comparing myself, \"", header, "\", to incoming \"", incomingHeaderName, "\"");
		//
		//	Check whether header name matches
		//
		if (!headerNameMatches(incomingHeaderName))
			return false;

		try
		{
			Debug.mailheader.println("Header name matched.  Now looking for \"", match, "\" in \"", incomingHeaderValue, "\"");
			// A null header value never matches here. If the raw value misses, the fallback is
			// chosen by the rule's header, not by the incoming one. For example, a Bcc rule that
			// matched a Delivered-To header searches mad.getBcc() next.
			if (Strings.CI.contains(incomingHeaderValue, match))
			{
				Debug.mailheader.println("Found match.");
				return true;
			}
			else if ("From".equalsIgnoreCase(header))
			{
				//
				//	Use the email address data (copy of the headers converted to real email addesses)
				//
				if (matchAgainstDecodedAddressList(mad.getFrom()))
				{
					Debug.mailheader.println("Found decoded match (friendly from name).");
					return true;
				}
				else
					return false;
			}
			else if ("To".equalsIgnoreCase(header))
			{
				//
				//	Use the email address data (copy of the headers converted to real email addesses)
				//
				if (matchAgainstDecodedAddressList(mad.getTo()))
				{
					Debug.mailheader.println("Found decoded match (friendly to name).");
					return true;
				}
				else
					return false;
			}
			else if ("Cc".equalsIgnoreCase(header))
			{
				//
				//	Use the email address data (copy of the headers converted to real email addesses)
				//
				if (matchAgainstDecodedAddressList(mad.getCc()))
				{
					Debug.mailheader.println("Found decoded match (friendly cc name).");
					return true;
				}
				else
					return false;
			}
			else if ("Bcc".equalsIgnoreCase(header))
			{
				//
				//	Use the email address data (copy of the headers converted to real email addesses)
				//
				if (matchAgainstDecodedAddressList(mad.getBcc()))
				{
					Debug.mailheader.println("Found decoded match (friendly bcc name).");
					return true;
				}
				else
					return false;
			}
			else if (StringUtil.isEnclosed(incomingHeaderValue, HEADER_ENCODING_MARKER_ENCLOSURE_SCHEME))
			{
				// Reached only for rules other than From, To, Cc and Bcc, including Recipient. The
				// whole value is decoded and then searched again.
				if (Strings.CI.contains(MailUtil.getRfc2047DecodedText(incomingHeaderValue), match))
				{
					Debug.mailheader.println("Found decoded match.");
					return true;
				}
				else
					return false;
			}
			else {
				//
				//	fall through to no-match
				//
				Debug.mailheader.println("Did NOT find match.");
			}
		}
		catch (RuntimeException e)
		{ Debug.logError(e, "Unexpected error attempting to match header label rule "+this); }

		// Reached on no match, and also after a RuntimeException is logged, so an error in
		// matching counts as no match.
		return false;
	}

	private final boolean matchAgainstDecodedAddressList(Collection<? extends Address> addresses)
	{
		// A null or empty address list never matches.
		if (CollectionsUtil.isNullOrEmpty(addresses))
			return false;

		for (Address address: addresses)
		{
			// Each address's string form is decoded so that encoded display names can be compared;
			// the loop stops at the first hit.
			String decodedAddressString=MailUtil.getRfc2047DecodedText(address.toString());
			if (Strings.CI.contains(decodedAddressString, match))
			{
				Debug.mailheader.println(address, " matched ", match);
				return true;
			}
			else
			{ Debug.mailheader.println(address, " did not match ", match); }
		}
		return false;
	}
}
