package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * The details of an X500 certificate distinguished name.
 */
public interface DistinguishedName extends GetProperty {
    
    /**
     * Escapes an X500 value.
     */
    public static String escape(String s) {
        // Null passes through unchanged, so a missing value stays missing in getProperty.
        if (s == null)
            return null;
        // Only commas are escaped, so joined OU and DC lists stay splittable on ",".
        return StringEscapeUtil.escapeChars(s, ',');
    }
    
    /** The composed DN field. */
    public String getEncoding();
    
    /** The original composed DN field, from the client certificate. */
    public String getOriginalEncoding();
    
    /** The DN's {@code CN} value. */
    public String getCommonName();
    
    /** The DN's {@code E} value. */
    public String getEmailAddress();
    
    /** The DN's {@code OU} values. */
    public List<String> getOrganizationalUnits();
    
    /** The DN's {@code O} value. */
    public String getOrganization();
    
    /** The DN's {@code L} value. */
    public String getLocality();
    
    /** The DN's {@code ST} value. */
    public String getState();
    
    /** The DN's {@code C} value. */
    public String getCountry();
    
    /** The DN's {@code STREET} value. */
    public String getStreet();
    
    /** The DN's {@code DC} values. */
    public List<String> getDomainComponents();
    
    /** The DN's {@code UID} value. */
    public String getUserId();
    
    /**
     * Unknown and null names return null and never throw.
     */
    @Override default String getProperty(String name) {
        if (name == null)
            return null;
        
        // Checked exactly and case-sensitively before the uppercase switch; "ENCODING" falls
        // through and returns null.
        switch(name) {
        case "encoding":
            return this.getEncoding();
        case "encoding_original":
            return this.getOriginalEncoding();
        default:
        }
        
        // Attribute names match in any case, so "cn" and "Cn" both return the common name.
        switch(name.toUpperCase()) {
            case "DN":
                return this.getEncoding();
                
            case "CN":
                return this.getCommonName();
                
            case "OU":
                // Each unit is escaped before joining, e.g. ["A,B","C"] becomes "A\,B,C". This
                // assumes getOrganizationalUnits() never returns null.
                return StringUtil.join(this.getOrganizationalUnits().stream()
                    .map(DistinguishedName::escape).iterator(), ",");
                
            case "O":
                return this.getOrganization();
                
            case "L":
                return this.getLocality();
                
            case "ST":
                return this.getState();
            case "C":
                return this.getCountry();
                
            case "STREET":
                return this.getStreet();
                
            case "E":
            // Three aliases map to the e-mail value, but only "E" is listed in getPropertyNames().
            case "EMAILADDRESS":
            case "EMAIL":
                return this.getEmailAddress();
                
            case "DC":
                return StringUtil.join(this.getDomainComponents().stream()
                    .map(DistinguishedName::escape).iterator(), ",");
                
            case "UID":
                return this.getUserId();
            default:
                return null;
        }
    }
    
    @Override default Set<String> getPropertyNames() {
        // Returns canonical spellings only; the lowercase and alias forms accepted above are not
        // listed.
        return ImmutableSet.of("encoding", "encoding_original", "DN", "CN", "OU", "O", "L", "ST", "C", "STREET", "E", "DC", "UID");
    }

}
