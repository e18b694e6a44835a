/*
 * Turns numeric security-violation codes into MessageFormat objects. init must run before any code
 * other than 1 is requested: it loads misc/security_messages.properties from the config dir, and
 * getMessage looks codes up there. Code 1 is the exception; its text is built from the server's
 * login message.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.util.PropertyPackerUtil;

import core.traction.Engine;

import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import tsi.admin.ServerAdmin;

public final class SecurityViolationMessageFactory implements MessageFactory {

	private volatile Configuration messages;


	/**
	 * Escapes the text so that MessageFormat prints it literally: "it's {x}" becomes "it''s
	 * '{'x'}'".
	 */
	private static final String getWelcomeMessage() {
		return PropertyPackerUtil.packMultiLineString(ServerAdmin.getServerDataInterpreter().getLoginMessage())
			.replace("'", "''").replace("{", "'{'").replace("}", "'}'");
	}
	
	public final void init(final String configdir) {
		final String messagesFilePath = configdir + File.separator + "misc" + File.separator + "security_messages.properties";
		final Properties props = Engine.config.loadSpecificProperties(new File(messagesFilePath));
		this.messages = new Configuration_("security_messages", props, messagesFilePath);
	}
	
	@Override
	public final MessageFormat getMessage(final int code) {
		final String format = getRawMessageFormatSpec(code);
		// A code with no entry returns null instead of a MessageFormat.
		if(format == null) return null;
		return new MessageFormat(format);
	}

	private final String getRawMessageFormatSpec(final int code) {
		switch(code) {
			// code 1 is the login welcome message from the server settings
			case 1:
				return getWelcomeMessage();

			default:
				return messages.getProperty(String.valueOf(code));
		}
	}

}
