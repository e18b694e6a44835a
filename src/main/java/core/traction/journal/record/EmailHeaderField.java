/*
 * Holds one email header as its parsed name and value plus the raw header text, bound to XML by
 * field. The factories either parse a raw line with MailUtil.headerLineToHeader or take an
 * existing javax.mail Header. equals and hashCode compare all three strings case-sensitively.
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
    public static final EmailHeaderField fromRawHeader(String rawHeader) {
        // The raw line is kept exactly as passed in, alongside whatever name and value the parser
        // extracts from it.
        return fromProcessedAndRawHeader(MailUtil.headerLineToHeader(rawHeader), rawHeader);
    }

    public static final EmailHeaderField fromProcessedAndRawHeader(Header header) {
        // With no raw line available, the Header object's own toString result is stored as the raw
        // text.
        return new EmailHeaderField(header.getName(), header.getValue(), ((Object)header).toString());
    }

    public static final EmailHeaderField fromProcessedAndRawHeader(Header header, String rawHeader) {
        return new EmailHeaderField(header.getName(), header.getValue(), rawHeader);
    }


    public String name;
    public String value;
    public String rawHeader;
    
    public EmailHeaderField() {
        
    }
    
    public EmailHeaderField(String name, String value, String rawHeader) {
        super();
        this.name = name;
        this.value = value;
        this.rawHeader = rawHeader;
    }
    
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        // NOTE: Blank String values are not tested for, only null ones
        
        ret.append(ObjectUtils.getIfNull(name, "[no name]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(value, "[no value]"));
        ret.append(" / ");

        ret.append(ObjectUtils.getIfNull(rawHeader, "[no raw header]"));

        return ret.toString();
    }
    
    @Override
    public final boolean equals(Object other) {
        if (other instanceof EmailHeaderField otherField) {
            // Header names are compared with exact case here, so Subject and subject count as
            // different fields.
            return Objects.equals(name, otherField.name) &&
                   Objects.equals(value, otherField.value) &&
                   Objects.equals(rawHeader, otherField.rawHeader) ;
        }

        return false;
    }
    
    @Override
    public final int hashCode() {
        return Objects.hash(name, 
                            value, 
                            rawHeader );
    }

}
