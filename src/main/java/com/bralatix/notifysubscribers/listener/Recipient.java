/*
 * Immutable holder for one notification target: a display name, an email address, and the User,
 * which Event.getRecipients leaves null for visitors. toString feeds log and error messages.
 */
package com.bralatix.notifysubscribers.listener;

import com.bralatix.sdk.User;

public class Recipient {
    private final String name;
    private final String emailaddress;
    private final User user;

    public Recipient(User user, String name, String emailaddress) {
	this.user = user;
	this.name = name;
	this.emailaddress = emailaddress;
    }

    public String getName() { return name; }
    public String getEmailAddress() { return emailaddress; }
    public User getUser() { return user; }

    public String toString() { return "[Recipient name=" + name + 
				   " email=" + emailaddress + "]"; }
}
