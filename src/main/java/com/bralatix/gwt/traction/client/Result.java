/*
 * Carries an outcome of Success, Warning or Error with a message in text and optional HTML form; a
 * new Result defaults to Success.
 */
package com.bralatix.gwt.traction.client;

public class Result implements ViewContent {

	public static enum Type
	{
		Success,
		Warning,
		Error,
	}
	
	public Type type = Type.Success;

	public String messageText;
	public String messageHtml;

	public Result(){};

	public Result(Type type, String messageText, String messageHtml)
	{
		this.type = type;
		this.messageText = messageText;
		this.messageHtml = messageHtml;
	}
	
	public boolean wasSuccessful()
	{
		return (Type.Success == type);
	}
	
	public String getMessageText()
	{
		return messageText;
	}
	
	/**
	 * Falls back to the plain text when no HTML was given, so callers can always ask for HTML.
	 */
	public String getMessageHtml()
	{
		if(null == messageHtml)
			return messageText;
		return messageHtml;
	}
}
