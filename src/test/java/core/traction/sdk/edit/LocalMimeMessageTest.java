package core.traction.sdk.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.mail.Session;

import org.junit.jupiter.api.Test;

/**
 * A message whose Message-ID is set by the caller.
 */
class LocalMimeMessageTest {

    @Test
    void savesTheMessageIdItWasGiven() throws Exception {
        LocalMimeMessage message = new LocalMimeMessage(Session.getInstance(new Properties()));
        message.setMessageId("<a1@example.com>");
        message.setText("Hello");
        message.saveChanges();

        assertEquals("<a1@example.com>", message.getHeader("Message-ID", null));
    }
}
