/*
 * Marks a Message as sent over SMTP; adds no members.
 */
package com.bralatix.sdk.mail;

public abstract class SmtpMessage extends Message {

}
