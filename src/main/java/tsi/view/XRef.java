/*
 * A cross-reference between a shown entry, identified by showid and showitem, and an optional
 * target entry, identified by objid and objitem, tagged with a date, verb, type and display
 * column. Subclasses extend it, and instances sort by compareTo into a date-first order. Callers
 * check isVisibleToUser before display, which combines EntryPermission with a label-read check.
 * Titles, URLs and entry names are read from the journal when asked for, and the URL and entry
 * name are cached on the instance after the first call. dt stays null until initDate runs or a
 * caller assigns it.
 */
package tsi.view;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Date;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.entry;
import tsi.journal.dbdriver;
import tsi.sdk.CheckDraft;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;
import tsi.util.TsiComparable;

public abstract class XRef extends TsiComparable<XRef> {
	public static final String IMG_THIS_SUBJECT = "/images/circlealpha.gif";
	public static final String IMG_THIS_OBJECT = "/images/circlealphahollow.gif";
	public static final String IMG_SUM_BEGIN = "/images/circlealphaArrow1.gif";
	public static final String IMG_SUM_END = "/images/circlealphaArrow2.gif";

	/**
	 * Values for type: getImage picks the subject image only for THIS_SUBJECT, and isVisibleToUser
	 * skips the label check only for THIS.
	 */
	public static final int THIS = 1;
	public static final int THIS_SUBJECT = 2;
	public static final int THIS_OBJECT = 3;

	public String toString() {
		return "ref: dt=" + dt + "   verb=" + verb + "   showid=" + showid
				+ "   type=" + type + "   column=" + column;
	}

	/**
	 * Both sides' dt are dereferenced by compareTo, so every instance being sorted needs a date
	 * first.
	 */
	public Date dt;
	/** The entry the xrefs are shown around; may be null. */
	protected final entry centerMsg;
	protected long showid;
	/**
	 * -1 means no target, and getTargetId then returns null instead of building an id.
	 */
	protected long objid = -1;
	protected int objitem = -1;
	protected int showitem = -1;
	protected int type;
	protected int column = -1;
	/**
	 * When 0 or more it is treated as a label name id by isVisibleToUser; getTitle reads it only
	 * to test for -3.
	 */
	protected int verb = 0;

	protected XRef(entry centerMsg) {
		this.centerMsg = centerMsg;
	}

	/**
	 * A description of the shown side, as text in a given format.
	 */
	public static final class Description {
		private final String full;

		public Description(String full) {
			this.full = full;
		}

		public String getFull() {
			return full;
		}

		@Override
		public String toString() {
			return full;
		}
	}

	public void initDate() {
		// The fully qualified showid is split into its project id and record id for the date
		// lookup.
		dt = tsiDb.Meta.getEntryDate(entry.projid(showid), entry.recid(showid));
	}

	/** THIS method is seriously NOT Fast. */
	public User_ author() {
		try {
			// id type 3: entry
			TractionId_ id = atoms().getId(show(), showid(), 3);
			// The entry is read again on every call, with flags 0 and no moderation parameters,
			// and nothing here is cached.
			entry msg = entry.getEntry(id.fqid(), 0, (RequestModerationParameters) null);
			return atoms().getUser(msg.getUserId());
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}

	public User getAuthor() {
		return author();
	}

	public String getAuthorName() {
		return author().getDisplayName();
	}

	public Date getDate() {
		return dt;
	}

	public TractionId getTractionId() {
		return atoms().getId(show(), showid(), 3);
	}

	public TractionId getTargetId() {
		return objid != -1 ? atoms().getId(objid, objitem, 3) : null;
	}

	public long getFqid() {
		return show();
	}

	public int count() {
		return 1;
	}

	public int column() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int type() {
		return type;
	}

	public int verb() {
		return verb;
	}

	public boolean isPositive() {
		return true;
	}

	public String getRollover() {
		return "<none>";
	}

	public String getImage() {
		if (type == THIS_SUBJECT)
			return IMG_THIS_SUBJECT;
		return IMG_THIS_OBJECT;
	}

	// order!!!!
	public int compareTo(XRef xo) {
		// Ties fall through date, verb, type, showid, showitem, then objitem, so two refs with
		// equal dates and verbs 5 and 7 compare as -1. objid and column are never compared.
		if (dt.after(xo.dt))
			return +1;
		if (dt.before(xo.dt))
			return -1;
		if (verb > xo.verb)
			return +1;
		if (verb < xo.verb)
			return -1;
		if (type > xo.type)
			return +1;
		if (type < xo.type)
			return -1;
		if (showid > xo.showid)
			return +1;
		if (showid < xo.showid)
			return -1;
		if (showitem > xo.showitem)
			return +1;
		if (showitem < xo.showitem)
			return -1;
		if (objitem > xo.objitem)
			return +1;
		if (objitem < xo.objitem)
			return -1;
		return 0; // wow, this must be the same label.
	}

	public long show() {
		return showid;
	}

	public final long showFqid() {
		return showid;
	}

	/**
	 * Returns the shown item id, not showid, and reports an item id of 0 as -1.
	 */
	public final int showid() {
		return notZero(showitem);
	}

	public final int objid() {
		return notZero(objitem);
	}

	public final int getObjectItemId() {
		return objitem;
	}

	private final int notZero(int num) {
		return (num == 0 ? -1 : num);
	}

	public boolean isVisibleToUser(JournalRequest_ jreq, short curProjId,
			boolean canReadCurProj) {
		// Draft handling uses PERMISSION mode, so the request's draft preview setting is not
		// consulted.
		EntryPermission perm = EntryPermission.checkEntryVisibleToUser(show(),
				true, jreq.ctx.security(), curProjId, canReadCurProj,
				CheckDraft.PERMISSION);
		Debug.xref.println(show(), " is visible to user: ", perm);
		boolean ret = perm.isAllowed();

		// verb is a label name id here, and the user must be able to read labels in that label's
		// project, not the entry's.
		if (ret && verb >= 0 && type != THIS) {
			ret = jreq.ctx.security().checkReadLabelsQ(
					atoms().getProject(atoms().projectIdFromLabelNameId(verb)));
		}

		Debug.xref.println("Xref.isVisibleToUser: ", this, " => ", ret);
		return ret;
	}

	// for smarter sorting: (do not include in CompareTo("<, >")
	protected String rollover = null; // items are displayed by this string
	/**
	 * Records which expandHtml value the cached rollover was built for.
	 */
	protected boolean typeCached = false;
	private String entryname = null;
	private String url = null;

	public String getURL(URLgen gen) throws IOException {
		// Once a URL has been stored, later calls return it and ignore gen.
		return url == null ? (url = gen.rsNavigate(getEntryName())) : url;
		// this will speed up the compilation only if two labels refer to the same message
	}

	public String getEntryName() {
		if (entryname == null) {
			// The name is the project's symbol followed by the record number, for example a symbol
			// plus 42.
			entryname = tsiDb.Meta.findSymbol(0, 0, entry.projid(showid))
					+ entry.recid(showid);
		}
		return entryname;
	}

	public String getRollover(dbdriver Journalf, JournalRequest_ jreq,
			int projid, boolean expandHtml) throws IOException {
		// A cached rollover is returned only if it was built for the same expandHtml. Otherwise
		// expandHtml is recorded and a fresh title is built, but that title is not stored into
		// rollover here.
		if (rollover != null && typeCached == expandHtml) {
			return rollover;
		}
		typeCached = expandHtml;
		return getTitle(Journalf, jreq, expandHtml);
	}

	public String getTitle(dbdriver Journalf, JournalRequest_ jreq,
			boolean expandHtml) throws IOException {
		return getTitle(Journalf, jreq, expandHtml, null);
	}

	public String getTitle(dbdriver Journalf, JournalRequest_ jreq,
			boolean expandHtml, StringBuffer originalTitle) throws IOException {
		String title;
		int readflags = 2;
		// frag must be read in order to check for draft labels.
		if (verb != -3) {
			readflags |= 1;
		}
		try {
			entry msg = Entry_.getEntry(showid, readflags, jreq);
			// Only the first item's text gives the title, and originalTitle gets it before the
			// draft wrapper is added.
			title = msg.getItemAt(0).getText(msg, jreq).trim();
			if (originalTitle != null) {
				originalTitle.append(title);
			}
			if (msg.isDraft()) {
				title = i18n.core("draft_article_title", new String[] {title});
			}
			// this is saved db data, and it is only cached... so, only generate
			// safe options atm
			title = FormUtil.removeChars(title, '"');
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}

		return title;
	}

	public final Description getDescription(JournalRequest_ jreq, TextFormat format) {
		return loadDescription(jreq, format);
	}

	/**
	 * By default the title of the shown entry (see getTitle), as plain text put into the format.
	 */
	protected Description loadDescription(JournalRequest_ jreq, TextFormat format) {
		try {
			// getTitle does not use its dbdriver argument, so null is passed.
			return new Description(format.getFormattedOutput(getTitle(null, jreq, false)));
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}

	protected static final TsiDbAtomFactory atoms() {
		// The current journal is looked up again on every call instead of being held by the
		// instance.
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}

}
