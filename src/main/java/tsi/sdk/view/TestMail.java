/*
 * Abstract base for the admin mail-test pages. It fixes the admin access level, icon and title,
 * and sends body rendering to the subclass's test(PrintWriter). process only checks the browser
 * id; displayBody runs test and logs an IOException instead of rethrowing it. Two static helpers
 * are shared by subclasses: printInfoRow writes one two-cell HTML table row, and
 * analyzeMailException prints a failed test's exception text followed by a localized hint chosen
 * from that text.
 */
package tsi.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

public abstract class TestMail extends AdminView
{
	/**
	 * Label and value both go through HtmlUtil.getClassicHtmlText. A blank value (null, empty or
	 * whitespace) is shown as a localized "None" in italics.
	 */
	protected final static void printInfoRow(PrintWriter out, String inLabel, String inResult)
	{
		out.print("<tr><td>"); //$NON-NLS-1$
		out.print(HtmlUtil.getClassicHtmlText(inLabel));
		out.print("</td><td>"); //$NON-NLS-1$
		if (StringUtils.isBlank(inResult))
			out.print("<em>(" + i18n.core("None") + "</em>)"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			out.print(HtmlUtil.getClassicHtmlText(inResult));
		out.println("</tr>"); //$NON-NLS-1$
	}

	protected final static void analyzeMailException(Exception e, PrintWriter out) {
		// When the exception wraps a MessagingException, the cause is reported instead, so the
		// cause's text both appears on the page and decides the hint.
		if (e.getCause() instanceof MessagingException)
			e = (MessagingException) e.getCause();
		String exc = e.toString();
		out.println("<br><br>" + i18n.core("mailtest_test_failed_exception_message") + "<br>"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		out.println("<code>" + HtmlUtil.getClassicHtmlText(exc) + "</code><br><br>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
		// Hints are chosen by substring of the lowercased text; the SSL check also accepts a match
		// at the very start of the text, where the exception's class name stands.
		exc = exc.toLowerCase();
		// The hints are exclusive and checked in order: mailbox in use, bad login, connect failed,
		// then SSL. For example, "javax.mail.AuthenticationFailedException: bad login" gets only
		// the bad-login hint.
		if (exc.indexOf("mailbox in use") > 0) //$NON-NLS-1$
			out.println("<i>" + i18n.core("mailtest_exception_mailbox_in_use_details") + "</i>"); //$NON-NLS-1$ //$NON-NLS-2$
		else if (exc.indexOf("bad login") > 0) //$NON-NLS-1$
			out.println("<i>" + i18n.core("mailtest_exception_bad_login_details") + "</i>"); //$NON-NLS-1$ //$NON-NLS-2$
		else if (exc.indexOf("connect failed") > 0) //$NON-NLS-1$
			out.println("<i>" + i18n.core("mailtest_exception_connect_failed_details") + "</i>"); //$NON-NLS-1$ //$NON-NLS-2$
		else if (exc.indexOf("javax.net.ssl") >= 0) { //$NON-NLS-1$
			// The SSL hint adds the encryption tip and a link that opens the trust-store
			// management page in a popup window.
			out.println("<i>" + i18n.core("mailtest_exception_ssl_problem") + "<br>" + //$NON-NLS-1$ //$NON-NLS-2$
					i18n.core("setting_server_mail_smtp_encryption_tip") + "<br>" + //$NON-NLS-1$
					"<a href=\"javascript:void(0);\" onclick=\"window.open('" + TractionUrlGenerator.getReadOnlyFormAction() + "?type=managetruststore&name=trustcerts', '', 'width=400,height=650,scrollbars=no,titlebar=no,resizable=yes,alwaysRaised=no,menubar=no,location=no,status=no,toolbar=no,directories=no');\">" + //$NON-NLS-1$ //$NON-NLS-2$
					i18n.core("manage_certs_link_text") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		out.flush();
	}

	public static final String FM_TESTMAIL_SERVER = "server"; //$NON-NLS-1$

	public TestMail(ViewAssembly inAssembly)
	{
		super(inAssembly);
	}

	@Override
	protected String getDefaultIconPath() {
		return "/images/modern/icons/ic_sendpage.gif"; //$NON-NLS-1$
	}

	@Override
	protected String getDefaultTitle() {
		return "Mailbox Test";
	}

	@Override
	protected final AdminType getAdminType() {
		return AdminType.SERVER_OR_ANY_PROJECT;
	}

	@Override
	protected void process(String verb) throws IOException
	{
		// Only the browser id is verified here; the actual mail test runs later, while the body is
		// displayed.
		ctx().checkBrowserIdX();
	}

	@Override
	protected void displayBody(Scope scope, PrintWriter out) throws IOException {

		// An IOException from test is printed to Debug.err and not rethrown, so the page still
		// renders whatever was written before the failure.
		try {
			test(out);
			out.flush();
		} catch (IOException e) {
			Debug.err.println(e);
		}
	}

	@Override
	protected void modifyScopeOther(Scope scope) {
		// Do nothing
	}

	/**
	 * Subclasses write their whole report, headings included, to out.
	 */
	protected abstract void test(PrintWriter out) throws IOException;
}
