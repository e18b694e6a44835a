/*
 * Holds an email address and an optional friendly name in final fields, and refuses a null
 * address. Equality and hashing both count the friendly name as part of identity, and the text
 * form comes from MailUtil joining the address and the name.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.util.MailUtil;

/**
 * Representation for an email-address - email address and optional
 * friendly name.
 */
public final class EmailAddress {
	private final String address;
	private final String friendlyName;

	public EmailAddress(String address, String friendlyName) {
		if (address == null) {
			// Refusing null here lets equals and hashCode use address without a null check.
			throw new NullPointerException();
		}
		this.address = address;
		this.friendlyName = friendlyName;
	}
	
	public final String getAddress() {
		return this.address;
	}
	
	public final boolean hasFriendlyName() {
		return this.friendlyName != null;
	}
	
	public final String getFriendlyName() {
		return this.friendlyName;
	}
	
	public final String getAddressWithFriendlyName() {
		return MailUtil.makeFriendlyNameAddress(this.address, this.friendlyName); 
	}

	/**
	 * @return a mailto URL for the address
	 */
	public final String getUrl() {
		return "mailto:" + this.address;
	}
		
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof EmailAddress)) {
			return false;
		}
		EmailAddress otherAddress = EmailAddress.class.cast(other);
		if (!this.address.equals(otherAddress.address)) {
			return false;
		}
		// Two null friendly names are equal, but a null name never equals a non-null one.
		if (this.friendlyName == null) {
			if (otherAddress.friendlyName == null) {
				return true;
			}
			return false;
		}
		return this.friendlyName.equals(otherAddress.friendlyName);
	}
	@Override
	public final int hashCode() {
		int ret = 31;
		ret = ret * 31 + this.address.hashCode();
		// A null name adds no term, so objects that are equal under equals still get the same
		// hash.
		if (this.friendlyName != null) {
			ret = ret * 31 + this.friendlyName.hashCode();
		}
		return ret;
	}
	@Override
	public final String toString() {
		return this.getAddressWithFriendlyName();
	}
}
