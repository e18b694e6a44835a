/*
 * JAXB-mapped email header kept both parsed, as name and value, and raw. Factories build it from a
 * raw header line parsed by MailUtil, or from a javax.mail Header with or without separate raw
 * text. Equality and hashing use all three fields, and toString substitutes a bracketed
 * placeholder for each null.
 */
package core.traction.journal.record;

import com.bralatix.sdk.util.MailUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import javax.mail.Header;

import org.apache.commons.lang3.ObjectUtils;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class EmailHeaderField {
	public static final EmailHeaderField fromRawHeader (String rawHeader) {
		// The raw line is stored exactly as given, next to the name and value that MailUtil parses
		// from it.
		return fromProcessedAndRawHeader (MailUtil.headerLineToHeader(rawHeader), rawHeader);
	}
	
	public static final EmailHeaderField fromProcessedAndRawHeader (final Header header) {
		// With no raw line supplied, the stored raw text is the Header's own toString result.
		return new EmailHeaderField (header.getName(), header.getValue(), header.toString());
	}
	
	public static final EmailHeaderField fromProcessedAndRawHeader (final Header header, final String rawHeader) {
		return new EmailHeaderField (header.getName(), header.getValue(), rawHeader);
	}
	
	public String  name;
	public String  value;
	public String  rawHeader;
	
	/**
	 * No-argument constructor for JAXB, which sets the public fields directly.
	 */
	public EmailHeaderField() {}
	
	public EmailHeaderField (final String name, final String value, final String rawHeader) {
		this.name = name;
		this.value = value;
		this.rawHeader = rawHeader;
	}
	
	@Override public final String toString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.name, "[no name]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.value, "[no value]"));
		ret.append 	  			   (" / ");
		ret.append 	  ((String) ObjectUtils.defaultIfNull(this.rawHeader, "[no raw header]"));
		
		return ret.toString();
	}

	@Override public final boolean equals (final Object other) {
		if (other instanceof EmailHeaderField) {
			final EmailHeaderField otherField = (EmailHeaderField) other;
			
			// Objects.equals treats two nulls as equal, so two instances with all fields unset
			// compare equal.
			if (Objects.equals (this.name,      otherField.name)
					&& Objects.equals (this.value,     otherField.value)
					&& Objects.equals (this.rawHeader, otherField.rawHeader))
					return true;
			else
				return false;
		}
		else {
			return false;
		}
	}
	@Override public final int hashCode() {
		return Objects.hash (this.name, this.value, this.rawHeader);
	}
}
