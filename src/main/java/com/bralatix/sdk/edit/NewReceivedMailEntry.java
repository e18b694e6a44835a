/*
 * Received mail entry being built: headers go in as strings and come back as javax.mail Header
 * objects.
 */
package com.bralatix.sdk.edit;

import java.util.Date;
import java.util.List;

import javax.mail.Header;

public interface NewReceivedMailEntry extends NewEntry {
	public void addEmailHeader(String n);

	public void setEmailHeader(String n);

	public String getEmailHeader(String value);

	public List<Header> getEmailHeaders();

	public String getMessageID();

	public void setRequestedPostDate(Date val) ;
}
