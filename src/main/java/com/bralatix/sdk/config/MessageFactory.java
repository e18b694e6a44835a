package com.bralatix.sdk.config;

import java.text.MessageFormat;

/**
 * A factory to retrieve localized messages that can be translated into another
 * language.
 *
 */
public interface MessageFactory
{
    /**
     * Get a message from the xtw prefs.  Will only return a message if the id matches one
     * of the defined message property in the xtw prefs.  Otherwise a message displaying the
     * missing id will be returned.
     *
     *
     * @return a message using the MessageFormat pattern
     */
    MessageFormat getMessage(int messageId);
}
