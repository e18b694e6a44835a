/*
 * Sends a test message through the server's SMTP settings and writes an HTML report. test checks
 * three values in order: the SMTP host, the digest sender address and the current user's preferred
 * email. At the first blank one it writes an error page through writeError and returns without
 * sending. Otherwise it prints a table of the message headers and a table of the SMTP settings,
 * including POP pre-authentication details when configured. It then builds a test MailMessage from
 * the digest sender to the user's address and sends it. Exceptions from building or sending the
 * message are logged and passed to analyzeMailException.
 */
package tsi.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.MailTransportSessionSettings;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.sdk.mail.MailMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public class TestSMTP extends TestMail
{
	public TestSMTP(ViewAssembly inAssembly)
	{
		super(inAssembly);
	}

	@Override
	protected void test(PrintWriter out) throws IOException {

		String subject;
		final String digestSender;
		final MailTransportSessionSettings smtpSettings;
		final MailStoreSessionSettings preAuthSettings;
		final String adminEmailAddress;

		smtpSettings = ServerAdmin.getServerSettings().getSmtpSettings();
		// A null value means no POP pre-authentication is required; the table then shows "no" and
		// omits the pre-authentication server and username rows.
		preAuthSettings = smtpSettings.getPreAuthenticationMailboxSettings();

		if (StringUtils.isBlank(smtpSettings.getHost())) {
			writeError(out, i18n.core("ssetup_mailtest_set_SMTP_server_message")); //$NON-NLS-1$
			return;
		}

		digestSender = ServerAdmin.getServerDataInterpreter().getDigestSender();
		if (StringUtils.isBlank(digestSender)) {
			writeError(out, i18n.core("mailtest_mail_sender_address_missing_message")); //$NON-NLS-1$
			return;
		}

		// The recipient is the preferred address of the user viewing this page.
		adminEmailAddress = context.getPersonal().getPreferences().getPreferredEmail();
		if (StringUtils.isBlank(adminEmailAddress)) {
			writeError(out, i18n.core("ssetup_mailtest_no_preferred_email_address_error_message")); //$NON-NLS-1$
			return;
		}

		// The localized subject is shown unencoded in the header table; it is encoded only when
		// set on the message.
		subject = i18n.core("mailtest_test_SMTP_message_subject"); //$NON-NLS-1$

		out.println("<h1>" + i18n.core("mailtest_SMTP_test_page_title") + "</h1>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();

		out.print("<h2>" + i18n.core("mailtest_SMTP_test_message_heading") + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.print("<table border=1 cellpadding=2 cellspacing=0>"); //$NON-NLS-1$
		printInfoRow(out, i18n.core("mailheader_from") + ":", digestSender); //$NON-NLS-1$ //$NON-NLS-2$
		printInfoRow(out, i18n.core("mailheader_to") + ":", adminEmailAddress); //$NON-NLS-1$ //$NON-NLS-2$
		printInfoRow(out, i18n.core("mailheader_subject") + ":", subject); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("</table>"); //$NON-NLS-1$
		out.flush();

		out.print("<h2>" + i18n.core("mailtest_SMTP_settings_heading") + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<table border=1 cellpadding=2 cellspacing=0>"); //$NON-NLS-1$
		printInfoRow(out, i18n.core("mailtest_Requires_POP_preauthentication_label"), (preAuthSettings == null) ? i18n.core("no") : i18n.core("yes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (preAuthSettings != null) {
			printInfoRow(out, i18n.core("mailtest_POP_preauthentication_server_label"), preAuthSettings.getHost()); //$NON-NLS-1$
			printInfoRow(out, i18n.core("mailtest_POP_preauthentication_username_label"), preAuthSettings.getUsername()); //$NON-NLS-1$
		}
		printInfoRow(out, i18n.core("mailtest_SMTP_server_label"), smtpSettings.getHost()); //$NON-NLS-1$
		printInfoRow(out, i18n.core("mailtest_Requires_SMTP_authentication_label"), smtpSettings.requiresAuthentication() ? i18n.core("yes") : i18n.core("no")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The SMTP username row is shown only when authentication is required.
		if (smtpSettings.requiresAuthentication()) {
			printInfoRow(out, i18n.core("mailtest_SMTP_authentication_username_label"), smtpSettings.getUsername()); //$NON-NLS-1$
		}
		printInfoRow(out, i18n.core("mailtest_SMTP_connection_timeout_label"), smtpSettings.getConnectionTimeoutMs() + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		printInfoRow(out, i18n.core("mailtest_SMTP_data_timeout_label"), smtpSettings.getTimeoutMs() + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
		// Two rows come from one SecurityMethod: STARTTLS marks the first row yes and TLS_SSL
		// marks the second. Any other method shows no in both rows.
		printInfoRow(out, i18n.core("ssetup_email_outgoing_use_ssl"), (smtpSettings.getSecurityMethod() == SecurityMethod.STARTTLS) ? i18n.core("yes") : i18n.core("no")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printInfoRow(out, i18n.core("ssetup_email_outgoing_use_smtps"), (smtpSettings.getSecurityMethod() == SecurityMethod.TLS_SSL) ? i18n.core("yes") : i18n.core("no")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printInfoRow(out, i18n.core("setting_server_mail_smtp_port_displayname"), Integer.toString(smtpSettings.getPort())); //$NON-NLS-1$
		out.println("</table>"); //$NON-NLS-1$
		out.flush();

		try {
			final MailMessage m = MailMessage.createInstance(context, MailMessage.Type.TEST);
			m.setFrom(digestSender);
			m.addTo(adminEmailAddress);
			// The encoded subject is used when getSafelyEncodedToken returns a value; a null
			// result falls back to the plain subject.
			subject = Objects.toString(MailUtil.getSafelyEncodedToken(subject), subject);
			m.setSubject(subject);
			m.setBodyText(i18n.core("mailtest_SMTP_message_body")); //$NON-NLS-1$

			// The status text is flushed before send, so "success" is appended to the same line
			// only if send returns without throwing.
			out.print("<br>" + i18n.core("mailtest_SMTP_sending_status")); //$NON-NLS-1$ //$NON-NLS-2$
			out.flush();

			// When send throws, the success lines are skipped and the catch below reports the
			// failure.
			m.send();

			out.println(" " + i18n.core("success") + ".<br>"); //$NON-NLS-1$ //$NON-NLS-2$
			out.flush();

			out.println("<br>" + i18n.core("mailtest_SMTP_tests_succeeded_message") + "<br><br>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			out.flush();
		} catch (Exception e) {
			// report those exceptions that happen so the admin can attempt to
			// retrieve the appropriate trust certs.  This is more a helpful notice
			// for the admin than a detailed error log.
			Debug.mailserver.printStackTrace(e);
			analyzeMailException(e, out);
		}
	}

	/**
	 * Every precondition failure renders the same page: the SMTP test title, an error heading, a
	 * fixed explanation, then the specific detail text.
	 */
	private final void writeError(PrintWriter out, String detailString)
	{
		out.println("<h1>" + i18n.core("mailtest_SMTP_test_page_title") + "</h1>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<h2>" + i18n.core("Error") + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<p><strong>" + i18n.core("mailtest_cannot_initialize_tester_message") + "</strong></p>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<p>" + detailString + "</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println();
		out.flush();
	}
}
