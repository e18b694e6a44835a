/*
 * Abstract rule that applies a label when a configured header matches a configured value. It
 * stores its settings as a complex property that can be read through GetProperty. The
 * MessageAddressData view supplies a message's From, To, Cc and Bcc addresses to match, and the
 * concrete subclass decides how header and match are compared.
 */
package com.bralatix.sdk.mail.input;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;

import javax.mail.Address;

/**
 * Header-based label rules
 */
public abstract class HeaderLabelRule implements ComplexProperty, GetProperty {
    
    /**
     * Address lists of one message, with one accessor per address header.
     */
    public interface MessageAddressData {
        public Collection<? extends Address> getFrom();
        public Collection<? extends Address> getTo();
        public Collection<? extends Address> getCc();
        public Collection<? extends Address> getBcc();
    }
    
    
    public static final String LABEL_PROJECT = "label_project";
    public static final String LABEL_NAME = "label_name";
    public static final String LABEL_TYPE = "label_type";
    
    public static final String HEADER = "header";
    public static final String MATCH = "match";
    public static final String LABEL = "label";

    @Override
    public String[] getPropertyNames() {
        return new String[] {
            HEADER, MATCH, LABEL, LABEL_PROJECT, LABEL_NAME
        };
    }

    public abstract String getHeader();
    public abstract String getMatch();
    public abstract String getLabelString();
    
    /**
     * Check whether the given address data matches this label rule.
     */
    public abstract boolean match(String header, String match, MessageAddressData data);
    
}
