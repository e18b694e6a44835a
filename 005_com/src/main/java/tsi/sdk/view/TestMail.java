/*
 * Abstract admin view for mail tests: displayBody runs the subclass's test method to write results
 * straight to the page, then flushes. The static helpers write HTML rows with escaped label and
 * value, and report a failed test by printing the exception plus a hint chosen by matching its
 * lower-cased text. process only verifies the browser ID, so every page render runs the test.
 */
package tsi.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the status of the email account.
 *
 */
public abstract class TestMail extends AdminView {

	public static final String FM_TESTMAIL_SERVER = "server";

	/**
	 * Writes one two-cell row; a null, empty or whitespace-only value is shown as the localized
	 * "None" in italics.
	 */
	protected static final void printInfoRow( PrintWriter out, String labelText, String valueText ) {
		out.print("<tr><td>");
		out.print(HtmlUtil.getClassicHtmlText(labelText));
		out.print("</td><td>");

		if( StringUtils.isBlank(valueText) ) {
			out.print("<em>("+ i18n.core("None") +"</em>)");
		} else {
			out.print(HtmlUtil.getClassicHtmlText(valueText));
		}

		out.println( "</tr>" );
	}

	// Prints the exception and, for common failures, a human-readable explanation.
	protected static final void analyzeMailException(Exception e, PrintWriter out) {
		// Unwrap a MessagingException to make it as clear as possible
		if(e.getCause() instanceof MessagingException m) {
			// Only one level is unwrapped, and only when the direct cause is a MessagingException;
			// the printed text is then the cause's toString.
			e = m;
		}

		String exc = e.toString();
		out.println( "<br><br>" + i18n.core("mailtest_test_failed_exception_message") + "<br>" );
		out.println( "<code>" + HtmlUtil.getClassicHtmlText( exc ) + "</code><br><br>" );
		out.flush();

		// Matching is on the lower-cased text; the SSL check also accepts a match at position 0.
		exc = exc.toLowerCase();
		// The branches are checked in order and the first match wins, so at most one hint is
		// printed; for "javax.net.ssl.SSLHandshakeException: ..." the SSL phrase sits at index 0,
		// which only the >= 0 test accepts.
		if( exc.indexOf( "mailbox in use" ) > 0 ) {
			out.println( "<i>" + i18n.core("mailtest_exception_mailbox_in_use_details") + "</i>" );
		} else if( exc.indexOf( "bad login" ) > 0 ) {
			out.println( "<i>" + i18n.core("mailtest_exception_bad_login_details") + "</i>" );
		} else if( exc.indexOf( "connect failed" ) > 0 ) {
			out.println( "<i>" + i18n.core("mailtest_exception_connect_failed_details") + "</i>" );
        } else if( exc.indexOf( "javax.net.ssl" ) >= 0 ) {
            // Besides the hint, adds a link that opens the trust store management form in a small
            // popup window.
            out.println( "<i>" + i18n.core("mailtest_exception_ssl_problem") +  "<br>"
                    + i18n.core("setting_server_mail_smtp_encryption_tip") + "<br>"
                    +"<a href=\"javascript:void(0);\" onclick=\"window.open('"+
                    TractionUrlGenerator.getReadOnlyFormAction()+"?type=managetruststore&name=trustcerts', '', '" +
                    "width=400,height=650,scrollbars=no,titlebar=no,resizable=yes" + 
                    ",alwaysRaised=no,menubar=no,location=no,status=no,toolbar=no,directories=no" +
                    "');\">"
                    + i18n.core("manage_certs_link_text") + "</a>" );
		}

		out.flush();
	}

	@Override
	protected String getDefaultIconPath() {
		return "/images/modern/icons/ic_sendpage.gif";
	}

	@Override
	protected String getDefaultTitle() {
		return "Mailbox Test";
	}

	@Override
	protected final AdminType getAdminType() {
		return AdminView.AdminType.SERVER_OR_ANY_PROJECT;
	}

	@Override
	protected void process( String trigger ) throws IOException {
		ctx().verifyBrowserIdX();
	}

	@Override
	protected void displayBody( Scope scope, PrintWriter out ) throws IOException {
		try {
			// An IOException from the test is logged to Debug.err and swallowed, so the rest of
			// the page still renders.
			test(out);
			out.flush();
		} catch( IOException e ) {
			Debug.err.println(e);
		}
	}

    /**
     * The empty body skips the superclass's scope changes.
     */
    @Override
    protected void modifyScopeOther( Scope scope ) {
	}

	protected abstract void test(PrintWriter out) throws IOException ;

}
