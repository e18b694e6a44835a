package core.traction.util.bootstrap;

import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.util.ConsoleUtil;

public final class HashPasswords implements Runnable {

	/**
	 * Returns -1, 0 or 1. Null versions compare equal. The numeric prefix is compared first, then
	 * the remaining text by string order; for example "1.4b" < "1.5" because 1.4 < 1.5.
	 */
	private static final int compareVersions(String v1, String v2)
	{
		int ret = 0;
		
		if (v1!=null && v2!=null) {
			v1 = chopVersion(v1);
			v2 = chopVersion(v2);
			if (!v1.equals(v2)) {

				StringBuilder r1 = new StringBuilder();
				StringBuilder r2 = new StringBuilder();

				double b1 = baseVersion(v1, r1);
				double b2 = baseVersion(v2, r2);

				if (b1==b2) {
					// compare the rest of the version numbers
					ret = (r1.toString().compareTo( r2.toString())<0) ? -1 : 1;
				}
				else
					ret = (b1<b2) ? -1 : 1;
			}
		}

		return ret;
	}
	
	private static final String chopVersion(String ver)
	{
		return ver.startsWith("Version ") ? ver.substring(8) : ver;
	}
	
	/**
	 * Parses the leading digits and dots as a double and appends the rest to rest; with no numeric
	 * prefix it returns 0.0 and appends nothing. The numeric part ends at a second dot, so for "1.2.3"
	 * 1.2 is parsed and ".3" goes to rest.
	 */
	private static final double baseVersion(String ver, StringBuilder rest)
	{
		int sz = (ver!=null) ? ver.length() : 0;
		char c;
		
		int alpha = sz;
		for (int i = 0; i < sz; i++) {
			c = ver.charAt(i);
			if (!Character.isDigit(c) && c != '.') {
				alpha = i;
				break;
			}
		}
			
		double ret;
		if (alpha==0) {
			ret = 0.0;
		}
		else {
			int second = ver.indexOf('.', ver.indexOf('.') + 1);
			if (second != -1 && second < alpha)
				alpha = second;
			ret = Double.parseDouble(ver.substring(0, alpha));
			rest.append( ver.substring(alpha));
		}
		return ret;
	}

	private final ArgumentInterpreter arguments;
	public HashPasswords(ArgumentInterpreter arguments) {
		this.arguments = arguments;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public final void run() {
		this.hashAll();
	}

	public final void hashAll() {
		if (!this.arguments.hashpwd) return; // no work to do

		JournalInfo<?> cur = ServerAdmin.getDbList().getCurrent();
		boolean okToUpdate = true;

		// Journals created at version 1.5 or later, or with no current journal, need an explicit
		// "yes" before hashing goes ahead.
		if ((cur == null) || (compareVersions(cur.getCreationDetails().getTractionVersion(), "1.5")>=0)) {
			// only do this for old installs, or earlier samples
			okToUpdate = false;
			//warn user
			System.err.println(i18n.core("console_message_password_hashing_old_or_sample_warning"));
			char[] yes = ConsoleUtil.readChars();
			if ("yes".equalsIgnoreCase(new String(yes))) {
				okToUpdate = true;
			} else {
				System.err.println(i18n.core("console_message_ignoring_hashpwd_option"));
			}
		}
		
		if (okToUpdate) {
			System.err.println(i18n.core("console_message_multiple_password_hashing_warning"));
			char[] yes = ConsoleUtil.readChars();
			if ("yes".equalsIgnoreCase(new String(yes))) {
				try {
					Engine.admin.getUserManager().hashAllPasswords();
					System.err.println(i18n.core("console_message_passwords_hashed"));
				} catch (IOException io) {
					System.err.println(i18n.core("console_message_problem_hashing_passwords"));
					io.printStackTrace(System.err);
				}
			} else {
				System.err.println(i18n.core("console_message_passwords_not_hashed"));
			}
			// Reached only when hashing was considered, whatever the answer; Traction then exits
			// after a keypress instead of continuing startup.
			Engine.shutdown.exitTractionAfterKeypress();
		}
	}
}
