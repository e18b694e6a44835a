/*
 * Builds display text for a page rename, either as HTML spans or as plain text, and supplies a
 * sort date for page name operations. When no sort date has been set explicitly, the operation's
 * own date from getDate() is used instead.
 */
package core.traction.sdk;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;

import java.util.Date;

/**
 * Base implementation of {@link PageNameOperation}.
 */
public abstract class PageNameOperation_ implements PageNameOperation {

	/**
	 * In HTML mode, each name becomes a span whose class is its status display name, and the two
	 * spans are joined by the &rarr; entity. In text mode, the raw names are joined by U+2192 with
	 * no spaces, so renaming "Old" to "New" gives "Old→New".
	 */
	protected static final String getRenameDisplay(PageName oldName, PageName newName, boolean html) {
		return (html)
			? "<span class=\"" + escapeHtml(oldName.getStatusDisplayName()) + "\">" + escapeHtml(oldName.getName()) + "</span> &rarr; " +
			  "<span class=\"" + escapeHtml(newName.getStatusDisplayName()) + "\">" + escapeHtml(newName.getName()) + "</span>"
			: oldName.getName() + '\u2192' + newName.getName();
	}

	private static String escapeHtml(Object value) {
		// String.valueOf turns a null value into the text "null" instead of failing.
		String s = String.valueOf(value);
		// The 16 spare chars leave room for entity expansion, since each escaped char grows to
		// four to six chars.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


// -------------------------------------------------------------------------------------------------------------------
//
//  Members
//

	private Date sortDate;

// -------------------------------------------------------------------------------------------------------------------
//
//  Methods
//

	public final void setSortDate(Date sortDate) { this.sortDate = sortDate; }

	/** Returns the explicitly set sort date, or the operation date if none was set. */
	public final Date getSortDate() {
		// Because a null sortDate falls back to getDate(), passing null to setSortDate restores
		// the default ordering.
		if (sortDate == null) {
			return getDate();
		} else {
			return sortDate;
		}
	}
}
