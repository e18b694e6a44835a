/*
 * Tests a mailbox's settings by really connecting to it and writing an HTML report. The
 * "servermailbox" URL flag chooses between the server's journal mailbox settings and the current
 * project's. Settings that are not valid and complete produce no report at all. Otherwise a table
 * of the settings is printed, a connection factory is built, the mailbox is opened and its
 * messages are counted. Any failure is passed to analyzeMailException.
 */
package tsi.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.sdk.mail.SimpleMailboxReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import tsi.admin.ServerAdmin;

/**
 * Tests the server or project mailbox settings.
 *
 */
public class TestMailbox extends TestMail {

	@Override
	protected void test(PrintWriter out) throws IOException {
        MailStoreSessionSettings settings = getMailStoreSessionSettings();
        // When this check fails, nothing at all is written.
        if (settings.checkValidAndCompleteQ()) {
            test(settings, out);
        }
	}

    protected MailStoreSessionSettings getMailStoreSessionSettings() {
        if (SimpleProperties.loadBoolean(context.getUrl(), "servermailbox", false)) {
            Debug.mail.println("- Using server mailbox settings from journal props.");
            // Server mode uses the journal settings and ignores the current project.
            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxSettings();
        } else {
             // Project mode takes the project from the default journal request.
             final Project_ project = (Project_) context.getDefaultJournalRequest().getProject();
            Debug.mail.println("- Using project mailbox settings for ", project);
            return project.getProjectDataInterpreter().getMailboxSettings();
        }
    }

    protected String getPageTitle() {
        if (SimpleProperties.loadBoolean(context.getUrl(), "servermailbox", false)) {
            return i18n.core("ssetup_mailtest_mailbox_page_title");
        } else {
            return i18n.core("psetup_mailtest_mailbox_page_title", new String[]{context.getDefaultJournalRequest().getProject().getName()});
        }
    }

    private final void test(MailStoreSessionSettings settings, PrintWriter out) {
        Debug.mail.println("Testing mailbox settings ", settings);
        out.println( "<h1>" + getPageTitle() + "</h1>" );

        final String protocol = settings.getProtocolName();
        // The base protocol name forms the i18n keys of the timeout labels below.
        final String baseProtocol = settings.getJavaMailBaseProtocolName();

		out.println("<h2>" +i18n.core("mailtest_mail_server_settings_heading")+"</h2>");
        out.println("<table border=1 cellpadding=2 cellspacing=0 style=\"font-size: smallest;\">");
        printInfoRow(out, i18n.core("setting_project_mailprotocol_displayname"), protocol);
        printInfoRow(out, i18n.core("setting_project_mailhost_displayname"), settings.getHost());
        printInfoRow(out, i18n.core("mail_encryption_option_starttls"),
                settings.getSecurityMethod() == SecurityMethod.STARTTLS ? i18n.core("yes") : i18n.core("no"));
        // The port is always shown, whatever the protocol.
        printInfoRow(out, i18n.core("setting_project_mail_pop_port_displayname"), Integer.toString(settings.getPort()));
        // A null user name is shown as "?".
        printInfoRow(out, i18n.core("setting_project_mailuser_displayname"), Objects.toString(settings.getUsername(), "?"));
        printInfoRow(out, i18n.core("setting_server_mail_"+ baseProtocol+"_connectiontimeout_displayname"),
                settings.getConnectionTimeoutMs() + "ms");
        printInfoRow(out, i18n.core("setting_server_mail_"+ baseProtocol+"_timeout_displayname"),
                settings.getTimeoutMs() + "ms");
        out.println("</table><br>");

        try {
            // A RuntimeException from building or using the factory prints only its message, not
            // the analysis.
            test(SimpleMailboxReader.createConnectionFactory(settings), out);
        } catch (RuntimeException e) {
            out.println("<br>");
            out.println(e.getMessage());
        }
        out.flush();
    }

    private final void test(MailStoreConnectionFactory connectionFactory, PrintWriter out) {
        Debug.mail.println("Testing mailbox for ", connectionFactory);

		// test getting the mailbox...
		if (connectionFactory.canUseToConnect()) {
			out.println( i18n.core("psetup_mailtest_contacting_mail_server_message") );
		} else {
			out.println( i18n.core("psetup_mailtest_contacting_mail_store_message") );
		}
		out.flush();

        // The opened mailbox is closed by try-with-resources, even when counting fails.
        try (OpenedMailbox opened = connectionFactory.createOpenedMailbox(1)) {
            out.println( i18n.core("success") + "<br>" );

			// read the mail...
			out.println( i18n.core("psetup_mailtest_counting_messages_message") );
			out.flush();

			// Counting messages shows that the folder can really be read, not just that the login
			// worked.
			int totalMessages = opened.getFolder().getMessageCount();
			
			out.println( i18n.core("success") + ". " + 
			        i18n.core("psetup_mailtest_message_count_message", new String[]{String.valueOf(totalMessages)})+ "<br><br>" );
			out.println( i18n.core("psetup_mailtest_all_tests_succeeded_message") + "<br>" );
            out.flush();
		} catch( Exception ex ) {
			Debug.logWarning(Debug.mailserver, ex, "Mailbox connection test failed" );
			analyzeMailException(ex, out);
		}

		// This note is added whether the test passed or failed.
		if(ServerAdmin.getServerDataInterpreter().getEmailDisabled()) {
			out.println( "<br>" +
					i18n.core("psetup_mailtest_email_fetching_disabled_note"));
		}
	}

}
