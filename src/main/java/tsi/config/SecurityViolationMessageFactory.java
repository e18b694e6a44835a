/*
 * Supplies MessageFormat objects for numeric security-violation codes. The constructor loads
 * security_messages.properties from the misc folder under the given config directory once.
 * getMessage then asks getRawMessageFormatSpec for a pattern, which for code 1 rebuilds the
 * welcome text from the server's login message on each call and otherwise reads the property keyed
 * by the code.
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

public final class SecurityViolationMessageFactory extends AbstractConfiguredElementFactory implements MessageFactory
{
  private static final String getWelcomeMessage()
    {
        // Quotes are doubled first and braces then quoted so MessageFormat shows the login text
        // literally, e.g. {0} becomes '{'0'}'; doing the brace step first would double the quotes
        // it adds.
        return PropertyPackerUtil.packMultiLineString(ServerAdmin.getServerDataInterpreter().getLoginMessage())
            .replace("'", "''").replace("{", "'{'").replace("}", "'}'");
    }
    
    public static final SecurityViolationMessageFactory createInstance(final String configDirectoryPath)
    {
        return new SecurityViolationMessageFactory(configDirectoryPath);
    }
    
    private final Configuration messages;
    
    private SecurityViolationMessageFactory(final String configDirectoryPath)
    {
        super(configDirectoryPath);
        final String messagesFilePath = 
            configDirectoryPath + File.separator + "misc" + File.separator + "security_messages.properties";
            
        final Properties props = Engine.config.loadSpecificProperties(new File(messagesFilePath));
        this.messages = new Configuration_("security_messages", props, messagesFilePath);
    }

    @Override
    public final MessageFormat getMessage(final int code)
    {
        final String format = getRawMessageFormatSpec(code);
        // Unknown codes give null rather than an empty format.
        if (format == null) { return null; }
        return new MessageFormat(format);
    }

    /**
     * Code 1 is built from the server's current login message on each call; every other code is
     * looked up by its decimal string in security_messages.properties.
     */
    private final String getRawMessageFormatSpec(final int code)
    {
        final String spec;
        switch(code)
        {
            case 1: // welcome message
            {
                spec = getWelcomeMessage();
                break;
            }
            default:
            {
                // Negative codes give keys with a leading minus, such as "-3".
                spec = this.messages.getProperty(String.valueOf(code));
                break;
            }
        }
        return spec;
    }
}
