package com.bralatix.sdk.mail.input;

/**
 * The associator of a label with a particular recipient or recipients,
 * looked up by those addresses.
 */
public interface AliasLabelRule {
	
	/**
	 * The "recipient" that matches anything.
	 */
	public static final String RECIPIENT_ANY = "*"; 
	
	/**
	 * The name of the label to associate with this (any type of) object that in some way uses the recipient.
	 * 
	 * @return The name of the label.
	 */
	public String getLabel();
	
	/**
	 * An address that corresponds to some inbox.
	 * 
	 * @return Anything can be returned, even if the address is hopelessly invalid.
	 */
	public String getRecipient();
	
}
