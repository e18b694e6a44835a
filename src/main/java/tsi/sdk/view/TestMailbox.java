/*
 * Tests an incoming mailbox connection and writes an HTML report. When the URL flag
 * "servermailbox" is true, the settings are the server mailbox settings from the journal data;
 * otherwise they are the mailbox settings of the request's default project. The test runs only if
 * those settings pass checkValidAndCompleteQ. It prints a settings table, builds a connection
 * factory, opens the mailbox read-only and counts its messages, flushing the output between steps.
 * Failures while opening or counting go to analyzeMailException; a RuntimeException from building
 * the factory prints only its message.
 */
package tsi.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.Project_;
import core.traction.sdk.mail.SimpleMailboxReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import javax.mail.Folder;

import tsi.admin.ServerAdmin;

public class TestMailbox extends TestMail
{
	public TestMailbox(ViewAssembly inAssembly)
	{
		super(inAssembly);
	}

	@Override
	protected void test(PrintWriter out) throws IOException {

		final MailStoreSessionSettings settings = getMailStoreSessionSettings();

		// When the settings are not valid and complete, this view writes nothing.
		if (settings.checkValidAndCompleteQ()) {
			test(settings, out);
		}
	}

	protected MailStoreSessionSettings getMailStoreSessionSettings() {

		final MailStoreSessionSettings settings;

		if (SimpleProperties.loadBoolean(context.getUrl(), "servermailbox", false)) {
			Debug.mail.println("- Using server mailbox settings from journal props.");
			settings = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxSettings();
		} else {
			final Project_ project = (Project_)context.getDefaultJournalRequest().getProject();
			Debug.mail.println("- Using project mailbox settings for ", project);
			settings = project.getProjectDataInterpreter().getMailboxSettings();
		}

		return settings;
	}

	protected String getPageTitle() {

		// The same flag as in getMailStoreSessionSettings is read here, so the title always
		// matches the settings source.
		if (SimpleProperties.loadBoolean(context.getUrl(), "servermailbox", false)) {
			return i18n.core("ssetup_mailtest_mailbox_page_title");
		} else {
			// The default project's name is substituted into the localized project title.
			return i18n.core("psetup_mailtest_mailbox_page_title", new String[] { context.getDefaultJournalRequest().getProject().getName() });
		}
	}

	private final void test(MailStoreSessionSettings settings,
			PrintWriter out) {
		
		Debug.mail.println("Testing mailbox settings ", settings);

		out.println("<h1>" + getPageTitle() + "</h1>");

		String protocol = settings.getProtocolName();
		// The base protocol name builds the localized keys for the two timeout labels. With base
		// protocol "imap", for example, the key is "setting_server_mail_imap_timeout_displayname".
		final String baseProtocol = settings.getJavaMailBaseProtocolName();

		out.println("<h2>" + i18n.core("mailtest_mail_server_settings_heading") + "</h2>");
		out.println("<table border=1 cellpadding=2 cellspacing=0 style=\"font-size: smallest;\">");
		printInfoRow(out, i18n.core("setting_project_mailprotocol_displayname"), protocol);
		printInfoRow(out, i18n.core("setting_project_mailhost_displayname"), settings.getHost());
		printInfoRow(out, i18n.core("mail_encryption_option_starttls"), (settings.getSecurityMethod() == SecurityMethod.STARTTLS) ? i18n.core("yes") : i18n.core("no"));
		printInfoRow(out, i18n.core("setting_project_mail_pop_port_displayname"), Integer.toString(settings.getPort()));
		// A null username is shown as "?" instead of the "None" placeholder.
		printInfoRow(out, i18n.core("setting_project_mailuser_displayname"), Objects.toString(settings.getUsername(), "?"));
		printInfoRow(out, i18n.core("setting_server_mail_" + baseProtocol + "_connectiontimeout_displayname"), settings.getConnectionTimeoutMs() + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		printInfoRow(out, i18n.core("setting_server_mail_" + baseProtocol + "_timeout_displayname"), settings.getTimeoutMs() + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("</table><br>");

		try {
			// Only a RuntimeException thrown while the connection factory is created reaches this
			// catch; failures during the connection test itself are handled inside the called
			// method.
			test(SimpleMailboxReader.createConnectionFactory(settings), out);
		}
		catch (RuntimeException e) {
			out.println("<br>"); //$NON-NLS-1$
			out.println(e.getMessage());
		}

		out.flush();
	}

	private final void test(MailStoreConnectionFactory connectionFactory, PrintWriter out) {

		Debug.mail.println("Testing mailbox for ", connectionFactory);

		// The progress text depends on canUseToConnect: contacting the mail server when true,
		// contacting the mail store otherwise.
		if (connectionFactory.canUseToConnect()) {
			out.println((i18n.core("psetup_mailtest_contacting_mail_server_message"))); //$NON-NLS-1$
		} else {
			out.println((i18n.core("psetup_mailtest_contacting_mail_store_message"))); //$NON-NLS-1$
		}
		out.flush();
		// try-with-resources closes the opened mailbox after counting, and also when opening or
		// counting throws. Each flush pushes the progress text out before the next step that may
		// block.
		try (OpenedMailbox opened = connectionFactory.createOpenedMailbox(Folder.READ_ONLY)) {
			out.println(i18n.core("success") + "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(i18n.core("psetup_mailtest_counting_messages_message")); //$NON-NLS-1$
			out.flush();
			int totalMessages = opened.getFolder().getMessageCount();
			out.println(i18n.core("success") + ". " + i18n.core("psetup_mailtest_message_count_message", new String[] { String.valueOf(totalMessages) }) + "<br><br>"); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(i18n.core("psetup_mailtest_all_tests_succeeded_message") + "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
			out.flush();
		} catch (Exception e) {
			Debug.logWarning(Debug.mailserver, e, "Mailbox connection test failed");
			analyzeMailException(e, out);
		}

		// This note is added whatever the test result, whenever server-wide email is disabled.
		if (ServerAdmin.getServerDataInterpreter().getEmailDisabled()) {
			out.println("<br>" + i18n.core("psetup_mailtest_email_fetching_disabled_note")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
