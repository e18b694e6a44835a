package com.bralatix.sdk.mail.input;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.Set;

import javax.mail.Address;

/**
 * A rule that matches a header of a message against an address and
 * associates a label with the matching messages.
 */
public abstract class HeaderLabelRule implements ComplexProperty, GetProperty {
	
	public static final String LABEL_PROJECT = "label_project";
	public static final String LABEL_NAME = "label_name";
	public static final String LABEL_TYPE = "label_type";
    public final static String HEADER = "header";
    public final static String MATCH = "match"; 
    public static final String LABEL = "label";

    
	/**
	 * LABEL_TYPE is not among the reported property names, so callers that enumerate these will
	 * not see it.
	 */
	@Override
	public Set<String> getPropertyNames() {
		return ImmutableSet.of(HEADER, MATCH, LABEL, LABEL_PROJECT, LABEL_NAME);
	}

	
	/**
	 * The header to check against.
	 * 
	 * @return The header or null if this rule has not been instantiated.
	 */
	abstract public String getHeader();

	/**
	 * The address to attempt to match.
	 * 
	 * @return The address to attempt to match or null if this rule has not been instantiated.
	 */
	abstract public String getMatch();
	
	/**
	 * @return The string representation of the label.
	 */
	abstract public String getLabelString();
	
	/**
	 * The address lists of a message grouped by field, so rules can match without parsing raw
	 * headers.
	 */
	public interface MessageAddressData {
		public Collection<? extends Address> getFrom();

		public Collection<? extends Address> getTo();

		public Collection<? extends Address> getCc();

		public Collection<? extends Address> getBcc();
	}
	
	/**
	 * Matches for the headers, possibly with multiple address per header.
	 * 
	 * @param header The header to check.
	 * @param match An address to match.
	 * @param message The address data.
	 * 
	 * @return true if even just one of the addresses matches.
	 */
	abstract public boolean match(String header, String match, MessageAddressData message);
	
}
