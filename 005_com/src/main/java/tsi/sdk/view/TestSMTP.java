/*
 * Checks outgoing mail for the administrator. It reads the server's SMTP settings and checks the
 * host, the digest sender and the current user's preferred address. It then writes HTML tables of
 * the message details and of the server settings, sends one test message and reports the result.
 * Output is flushed after each section, so progress shows before the send, which may block. Any
 * failure while building or sending the message is handed to analyzeMailException, inherited from
 * TestMail.
 */
package tsi.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.MailTransportSessionSettings;
import com.bralatix.sdk.mail.SecurityMethod;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.mail.MailMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Tests a SMTP server.
 */
public class TestSMTP extends TestMail {

   /**
    * Runs the SMTP test.
    */
   @Override
protected void test(PrintWriter out) throws IOException {

      // Get mail server settings.
      MailTransportSessionSettings smtpSettings =
         ServerAdmin.getServerSettings().getSmtpSettings();
      // A null value means no POP pre-authentication is configured; it selects the "no" answer
      // below and skips the server and username rows.
      MailStoreSessionSettings preAuthSettings =
         smtpSettings.getPreAuthenticationMailboxSettings();

      // Make sure we have a server to talk to.
      if (StringUtils.isBlank(smtpSettings.getHost())) {
         // Each precondition failure writes a complete error page through writeError and returns
         // before any other output, so the page title is written only once.
         writeError(out, i18n.core ("ssetup_mailtest_set_SMTP_server_message"));
         return;
      }

      // Check sender address.
      String digestSender = ServerAdmin.getServerDataInterpreter ().getDigestSender ();
      if (StringUtils.isBlank(digestSender)) {
         writeError(out, i18n.core ("mailtest_mail_sender_address_missing_message"));
         return;
      }

      // Check administrator's email address.
      String adminEmailAddress = context.getPersonal().getPreferences().getPreferredEmail();
      if (StringUtils.isBlank(adminEmailAddress)) {
         writeError(out, i18n.core ("ssetup_mailtest_no_preferred_email_address_error_message"));
         return;
      }

      // Generate message subject.
      String subject = i18n.core ("mailtest_test_SMTP_message_subject");

      // Write title.
      out.println("<h1>" + i18n.core ("mailtest_SMTP_test_page_title") + "</h1>");
      // Flushing here lets the browser show the title before the slower steps below.
      out.flush();

      // Write basic message information.
      out.print("<h2>" + i18n.core ("mailtest_SMTP_test_message_heading") + "</h2>");
      out.print("<table border=1 cellpadding=2 cellspacing=0>");
      printInfoRow(out, i18n.core ("mailheader_from") + ":", digestSender);
      printInfoRow(out, i18n.core ("mailheader_to") + ":", adminEmailAddress);
      printInfoRow(out, i18n.core ("mailheader_subject") + ":", subject);
      out.println("</table>");
      out.flush();

      // Print mail server settings.
      out.print("<h2>" + i18n.core ("mailtest_SMTP_settings_heading") + "</h2>");
      out.println("<table border=1 cellpadding=2 cellspacing=0>");
      // The pre-authentication row shows "yes" whenever settings exist, whether or not a host or
      // username is filled in.
      printInfoRow(out, i18n.core ("mailtest_Requires_POP_preauthentication_label"),
                   preAuthSettings == null ? i18n.core ("no") : i18n.core ("yes"));
      if (preAuthSettings != null) {
         printInfoRow(out, i18n.core ("mailtest_POP_preauthentication_server_label"),
                      preAuthSettings.getHost());
         printInfoRow(out, i18n.core ("mailtest_POP_preauthentication_username_label"),
                      preAuthSettings.getUsername());
      }
      printInfoRow(out, i18n.core ("mailtest_SMTP_server_label"), smtpSettings.getHost());
      printInfoRow(out, i18n.core ("mailtest_Requires_SMTP_authentication_label"),
    		  smtpSettings.requiresAuthentication() ? i18n.core ("yes") : i18n.core ("no"));
      // The username row appears only when SMTP authentication is required, matching the yes/no
      // row above it.
      if (smtpSettings.requiresAuthentication()) {
         printInfoRow(out, i18n.core ("mailtest_SMTP_authentication_username_label"),
                      smtpSettings.getUsername());
      }
      printInfoRow(out, i18n.core ("mailtest_SMTP_connection_timeout_label"),
                   smtpSettings.getConnectionTimeoutMs() + "ms");
      printInfoRow(out, i18n.core ("mailtest_SMTP_data_timeout_label"),
                   smtpSettings.getTimeoutMs() + "ms");
      // The security method is shown as two yes/no rows: STARTTLS sets only this row to yes,
      // TLS_SSL sets only the next one, and any other method shows no in both.
      printInfoRow
         (out,
          i18n.core ("ssetup_email_outgoing_use_ssl"),
          smtpSettings.getSecurityMethod() == SecurityMethod.STARTTLS ? i18n
              .core ("yes") : i18n.core ("no"));
      printInfoRow
         (out,
          i18n.core ("ssetup_email_outgoing_use_smtps"),
          smtpSettings.getSecurityMethod() == SecurityMethod.TLS_SSL ? i18n
              .core ("yes") : i18n.core ("no"));
      printInfoRow(out, i18n.core ("setting_server_mail_smtp_port_displayname"),
                   Integer.toString (smtpSettings.getPort ()));
      out.println("</table>");
      out.flush();

      // Send message.
      try {
    	  final MailMessage m = MailMessage.createInstance(context, MailMessage.Type.TEST);
    	  	 // We use the system sender address.
    	  	 m.setFrom(digestSender);

    	  	 // Send to the administrator's preferred address.
    	  	 m.addTo(adminEmailAddress);

    	  	 // Encode the subject safely, falling back to the plain subject.
    	  	 subject = Objects.toString (MailUtil.getSafelyEncodedToken(subject), subject);

    	  	 // The subject is the encoded token, or the plain subject when getSafelyEncodedToken
    	  	 // returns null, because Objects.toString falls back to its second argument.
    	  	 m.setSubject(subject);
    	  	 m.setBodyText(i18n.core ("mailtest_SMTP_message_body"));

	         // The sending label is printed without a line break and flushed before send, so the
	         // success text joins it on the same line only if send returns without throwing.
	         out.print("<br>"+ i18n.core ("mailtest_SMTP_sending_status"));
	         out.flush();
	         m.send();
	         out.println(" " + i18n.core ("success") + ".<br>");
	         out.flush();
	         out.println("<br>"
                         + i18n.core ("mailtest_SMTP_tests_succeeded_message")
                         + "<br><br>");
	         out.flush();
      }
      catch (Exception e) {
         // Something bad happened.
         Debug.mailserver.printStackTrace(e);
         // Any exception from message creation or sending ends here after the stack trace is
         // logged; the sending label then stays without a success mark above the analysis.
         analyzeMailException(e, out);
      }
   }


   /**
    * Writes the page title, an error heading, a fixed "cannot initialize" notice and the given
    * message, then flushes; callers return right after.
    */
   private final void writeError(PrintWriter out, String message) {
      out.println("<h1>" + i18n.core ("mailtest_SMTP_test_page_title") + "</h1>");
      out.println("<h2>" + i18n.core ("Error") + "</h2>");
      out.println("<p><strong>" + i18n.core ("mailtest_cannot_initialize_tester_message") + "</strong></p>");
      out.println("<p>" + message + "</p>");
      out.println();
      out.flush();
   }

}
