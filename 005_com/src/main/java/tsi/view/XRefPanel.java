/*
 * Lays out an entry's cross-references as a grid of date columns by verb rows, and writes it as
 * timeline HTML together with per-verb and all-verb detail lists. Construction runs init, which
 * collects the verb rows, then mapColumns gives each reference a column and a date label, then
 * fillArray places references into grid[column][verb row]. Each of these steps reads what the step
 * before it set, so their order is fixed. display, countXRefs, getViewAllLink and
 * getEntriesEmailed then work from grid, verbs, columnDate and centerxref. The center reference
 * fills every row of its own column, and readers recognize it by type 1.
 */
package tsi.view;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import tsi.entry;
import tsi.io.TsiOutputStream;
import tsi.journal.dbdriver;
import tsi.sdk.JournalRequest_;
import tsi.sdk.ReferenceType_;
import tsi.sdk.TractionSecurityManager_;
import tsi.tsiDb;
import tsi.util.DateFormatUtil;
import tsi.util.TsiSortedVector;
import tsi.view.html.timelinenew;

/**
 * Holds referencing data for an entry in grid form.
 */

public class XRefPanel {

// ------------
// Data Members
// ------------

	private static final String NAV_FRAME = "framexref";

	// the look of the grid -- built in mapColumns() and fillArray()
	public long center;					// center entry of matrix
	/**
	 * Stands for the center entry itself; its URL and name head the grid and appear in every
	 * detail row that links back to the center.
	 */
	public XRef centerxref;
	public short projid;					// project id of center
	/**
	 * Indexed [column][verb row]; stays null until fillArray runs, and readers treat null as an
	 * empty panel.
	 */
	public XRef[][] grid = null;			// the inner matrix
	/**
	 * One label per grid column, with spaces turned into &nbsp;. A null means the column's
	 * formatted date equals the last label written, so the label is not repeated. Column 0 always
	 * has a label.
	 */
	public Vector<String> columnDate = null;
    /**
     * Parallel to columnDate, holding the Date of the reference that opened each column.
     */
    public Vector<Date> columnDateObjects = null;
    public XRefVector xrefs = null;
    // logical verbs, including standard ones and the real ones
	public TsiSortedVector<XRefVerb> verbs = null;

	public dbdriver Journalf;
	/**
	 * Built from copy() of the request's URL spec with the find part removed; display derives the
	 * multi-entry view URL from it.
	 */
	public URLspec url;
	public URLgen urlgen;
	public final JournalRequest_ jreq;
	public int numxrefs = 0;		// total xrefs placed in the grid, center excluded
	private final DateFormat df = DateFormatUtil.getViewDateFormat();

// ----------
// Properties
// ----------

	public boolean areRefs()
	{
		return xrefs.hasCrossReferences(true);
	}

	public int totalXRefs()
	{
		return numxrefs;
	}

// ------------
// Constructors
// ------------

	public XRefPanel(long center, entry centerMsg, JournalRequest_ jreq) throws EntryOutOfRangeException
	{
		this.jreq = jreq;
		// Builds the reference set for the center here; the other constructor takes a set that is
		// already built.
		XRefSet xrefset = new XRefSet(center,centerMsg,524287,3,true,jreq);
	    init(xrefset);
	}

	public XRefPanel(JournalRequest_ jreq, XRefSet xrefset)
	{
		this.jreq = jreq;
		init(xrefset);
	}

	/**
	 * projid comes from the center's id and must be set before getVerbList, which loads the
	 * project's response verbs with it. verbs must be complete before fillArray sizes the grid
	 * rows.
	 */
	private void init(XRefSet xrefset)
	{
		url = jreq.ctx.getUrlspec().copy();
		this.center = xrefset.getCenter();
		projid = (short) entry.projid(center);	
		url.removeFind();
		urlgen = url.getUrlgen();
		xrefs = xrefset.getReferences();
		centerxref = new XRefCenter(xrefset.getCenter());
		verbs = new TsiSortedVector<XRefVerb>(false,15);
		getVerbList();
		mapColumns();
		fillArray();
	}

// -------
// Methods
// -------

	public TsiSortedVector<XRefVerb> verbs() {
		return verbs;
	}

	/**
	 * Sums count() over every column of the verb row, then subtracts one because fillArray puts
	 * the center in every row of its column. An index of -1, the verb_index miss value, or a
	 * missing grid gives 0.
	 */
	public int countXRefs ( int verbindex )
	{
		if (verbindex == -1) return 0;
		if (grid == null) return 0;
		
		int count = 0;
		for (int i=0;i<grid.length;i++) if (grid[i][verbindex] != null) count += grid[i][verbindex].count();

		return count - 1;	// don't count center xref
	}
	
	/**
	 * Builds a space-separated list of entry names for the verb in row j and turns it into a link
	 * through rslink. The center's name leads unless the verb id is -3 or -1. References are taken
	 * from the last column back to the first, skipping the center; for verb -1, those whose show()
	 * equals the center's are left out.
	 */
	public String getViewAllLink (int j, URLgen urlgen)
	{		
		XRefVerb curverb = verbs.elementAt(j);
		String rec = "";
		if (curverb.verbid != -3 && curverb.verbid != -1) rec = centerxref.getEntryName();
		
		int xsz = grid.length;
		for (int i=xsz-1;i>=0;i--)
		{
			XRef curxref = grid[i][j];
			if (curxref == null) continue;
			if (curxref.type() == 1) continue;	// center
			if (curverb.verbid != -1 || curxref.show() != centerxref.show()) rec += " " + curxref.getEntryName();
		}
		return urlgen.rslink(rec);
	}

	/**
	 * Writes the cross-reference grid to the TsiOutputStream.
	 */
	public void display(TsiOutputStream out) throws IOException
	{
		timelinenew t = new timelinenew();

		// catch the case of no cross-references
		if (grid == null || grid.length == 0)
		{
			t.writeOpen(out,"");
			out.println("None.");
			t.writeClose(out);
			return;
		}

		// After the scan, occupied[i] is the highest row holding a non-center reference in column
		// i, or 0 if there is none; line cells are drawn only in rows above it.
		int[] occupied = new int[grid.length];		// last occupied row in each date column
		int[] active = new int[grid[0].length];		// count of active entries in each verb
		boolean allActive = false;					// whether any are active

		int xsz = grid.length;
		int ysz = grid[0].length;
		for (int i=0;i<grid.length;i++)
		{
			occupied[i] = 0;
			for (int j=0;j<ysz;j++)
			{
				XRef curxref = grid[i][j];
				if (curxref == null) continue;
				if (curxref.type() == 1) continue;	// center
				occupied[i] = j;
				++active[j];
				allActive = true;
			}
		}
		
		t.writeOpen(out,"");
		// j is row (verb), i is column (date)
		int thiscol = 0;
		String curdate = null;
		// Inside a script comment block, emits hideDetailsLayer calls only for verbs that have
		// references, matching the details layers written later, which are also limited to active
		// verbs.
		out.println("<!--");
		for (int j=0;j<ysz;j++)
		{
			XRefVerb curverb = verbs.elementAt(j);
			if (active[j] > 0) out.println("hideDetailsLayer('" + curverb.shortverb + "');");
		}
		t.writeAfterHideAllFunc(out);
		t.writeRowBegin(out);
		t.writeSpacerCell(out);
		for (int i=0;i<xsz;i++)
		{
			curdate = columnDate.elementAt(i);
			// The center's column is found by the center in row 0. It spans three cells (omit,
			// this-entry, omit), and every verb row writes three cells there too, so the columns
			// line up.
			if (grid[i][0] != null && grid[i][0].type() == 1)
			{
				// this is the center entry's column
				t.writeDateOmitCell(out);
				t.writeThisEntryCell(out, NAV_FRAME, centerxref.getURL(jreq.ctx.getUrlspec().getUrlgen()), centerxref.getEntryName());
				t.writeDateOmitCell(out);
			}
			else if (curdate == null) t.writeDateOmitCell(out);
			else t.writeDateCell(out,curdate);
		}
		t.writeSpacerCell(out);
		t.writeRowEnd(out);
		for (int j=0;j<ysz;j++)
		{
			XRefVerb curverb = verbs.elementAt(j);
			t.writeRowBegin(out);
			t.writeSpacerCell(out);
			for (int i=0;i<xsz;i++)
			{
				XRef curxref = grid[i][j];
				if (curxref == null)
				{
					// the line uses this column's own date
					if (j < occupied[i] && columnDate.elementAt(i) != null) t.writeLineCell(out,columnDate.elementAt(i));
					else t.writeEmptyCell(out);
					continue;
				}
				int curtype = curxref.type();
				curxref.show();
				if (curtype == 1)
				{
					// Remembers the center's column so the bottom row can place the view-all cell
					// under it.
					thiscol = i;
					t.writeEmptyCell(out);
					if (active[j] > 0) t.writeActiveLegendCell(out,curverb.shortverb,curverb.color,curverb.verb);
					else t.writeInactiveLegendCell(out,curverb.color,curverb.verb);
					t.writeEmptyCell(out);
				}
				else
				{
					t.writeFilledCell(out,curverb.color,NAV_FRAME,curxref.getURL(urlgen),curxref.getImage(),curxref.getEntryName()+": "+curxref.getRollover(Journalf,jreq,projid,false));
				}
			}
			t.writeSpacerCell(out);
			t.writeRowEnd(out);
		}
		// The bottom date row mirrors the header, with the three center cells replaced by the
		// view-all control, which is active when any verb has references.
		t.writeRowBegin(out);
		t.writeSpacerCell(out);
		for (int i=0;i<thiscol;i++)
		{
			curdate = columnDate.elementAt(i);
			if (curdate == null) t.writeDateOmitCell(out); else t.writeDateCell(out,curdate);
		}
		t.writeDateOmitCell(out);
		if (allActive) t.writeActiveViewAllCell(out); else t.writeInactiveViewAllCell(out);
		t.writeDateOmitCell(out);
		for (int i=thiscol+1;i<xsz;i++)
		{
			curdate = columnDate.elementAt(i);
			if (curdate == null) t.writeDateOmitCell(out); else t.writeDateCell(out,curdate);
		}
		t.writeSpacerCell(out);
		t.writeRowEnd(out);
		
		t.writeCloseMap(out);

		// Detail forms submit to a multi-entry view built from a copy of the URL with the record
		// removed.
		URLspec viewurl = url.copy();
		viewurl.setType("multi");
		viewurl.removeRec();
		boolean wroteView = false;
		// One details layer for each active verb, listing its references from the last column back
		// to the first.
		for (int j=0;j<ysz;j++)
		{
			if (active[j] == 0) continue;
			XRefVerb curverb = verbs.elementAt(j);
			t.writeDetails(out,curverb.shortverb,NAV_FRAME);
			if (curverb.verbid != -3 && curverb.verbid != -1) t.writeDetailsCenterHidden(out,centerxref.getEntryName());
			t.writeDetailsHiddens(out,viewurl.toForm(),curverb.verb);

			wroteView = false;
			for (int i=xsz-1;i>=0;i--)
			{
				XRef curxref = grid[i][j];
				for (int d=i;d>=0;--d)	// nearest column at or before i that has a date label
				{
					// Because a null label means the date repeats, walking left finds the date
					// actually shown: labels [L0, null, null] give column 2 the label L0. Column 0
					// always has a label, so the walk ends on a non-null value.
					curdate = columnDate.elementAt(d);
					if (curdate != null) break;
				}
				if (curxref == null) continue;
				String curauthor = curxref.getAuthorName();
				// The view header is written once, before the first non-null cell of the row; if
				// no cell appears, a blank details block is written instead.
				if (!wroteView)
				{
					wroteView = true;
					t.writeDetailsView(out);
				}
				if (Debug.xref.enabled()) Debug.xref.println("printing xref in "+i+","+j+" to details");
				// Type 3 rows list the reference before the center, type 2 rows list the center
				// before the reference, and the center itself (type 1) adds no row.
				switch (curxref.type())
				{
					case 1:
						break;
					case 3:
						// For verb -1, a reference whose show() matches the center's is written
						// through the variant without the hidden field.
						if (curverb.verbid == -1 && curxref.show() == centerxref.show()) t.writeDetailsRowObjectNoHidden(out,NAV_FRAME,curxref.getURL(urlgen),curverb.color,curxref.getEntryName(),
										curxref.getRollover(Journalf,jreq,projid,false),curdate,curauthor,centerxref.getURL(urlgen),centerxref.getEntryName());
						else t.writeDetailsRowObject(out,NAV_FRAME,curxref.getURL(urlgen),curverb.color,curxref.getEntryName(),
									curxref.getRollover(Journalf,jreq,projid,false),curdate,curauthor,centerxref.getURL(urlgen),centerxref.getEntryName());
						t.writeDetailsRowSpacer(out);
						break;
					case 2:
						String showdate = curdate;
						t.writeDetailsRowSubject(out,NAV_FRAME,centerxref.getURL(urlgen),centerxref.getEntryName(),showdate,curauthor,
											curxref.getURL(urlgen),curverb.color,curxref.getEntryName(),curxref.getRollover(Journalf,jreq,projid,false));
						t.writeDetailsRowSpacer(out);
						break;
				}
			}
			if (!wroteView) t.writeDetailsBlank(out);
			t.writeDetailsDownArrow(out);
			t.writeDetailsClose(out);
		}
		// The all-verbs block walks every column from last to first and every verb row within it,
		// naming the verb on each row; wroteView is reset so this block's header is also written
		// only once.
		wroteView = false;
		t.writeInstructions(out);
		t.writeHeader(out,NAV_FRAME,centerxref.getURL(urlgen),centerxref.getEntryName(),centerxref.getRollover(Journalf,jreq,projid,true));
		t.writeDetailsAll(out,NAV_FRAME);
		t.writeDetailsAllCenterHidden(out,centerxref.getEntryName());
		t.writeDetailsAllHiddens(out,viewurl.toForm());
		for (int i=xsz-1;i>=0;i--)
		{
			for (int j=0;j<ysz;j++)
			{
			XRefVerb curverb = verbs.elementAt(j);
				XRef curxref = grid[i][j];
				for (int d=i;d>=0;--d)	// nearest column at or before i that has a date label
				{
					curdate = columnDate.elementAt(d);
					if (curdate != null) break;
				}
				if (curxref == null) continue;
				String curauthor = curxref.getAuthorName();
				if (Debug.xref.enabled()) Debug.xref.println("printing xref in "+i+","+j+" to detailsAll");
				if (!wroteView)
				{
					wroteView = true;
					t.writeDetailsAllView(out);
				}
				switch (curxref.type())
				{
					case 1:
						break;
					case 3:
						t.writeDetailsAllRowObject(out,NAV_FRAME,curxref.getURL(urlgen),curverb.color,curxref.getEntryName(),
								curxref.getRollover(Journalf,jreq,projid,false),curdate,curauthor,curverb.verb,centerxref.getURL(urlgen),centerxref.getEntryName());
						t.writeDetailsAllRowSpacer(out);
						break;
					case 2:
						String showdate = curdate;
						t.writeDetailsAllRowSubject(out,NAV_FRAME,centerxref.getURL(urlgen),centerxref.getEntryName(),
									curverb.color,curverb.verb,showdate,curauthor,curxref.getURL(urlgen),
										curxref.getEntryName(),curxref.getRollover(Journalf,jreq,projid,false));
						t.writeDetailsAllRowSpacer(out);
						break;
				}
			}
		}
		if (!wroteView) t.writeDetailsAllBlank(out);
		t.writeDetailsAllDownArrow(out);
		t.writeDetailsAllClose(out);
		t.writeClose(out);
		Debug.xref.println("display } (end)");
	}

	/**
	 * Standard verbs are stored under the negated grammar id, which verb_name_from_id maps back to
	 * a standard name.
	 */
	private final void insertStandardVerb ( int grammar_id, int reference_type_id )
	{
		verbs.insert(new XRefVerb(-grammar_id));
	}

	/**
	 * Fills in the fixed and dynamic vertical axis (verbs).
	 */
	private void getVerbList()
	{
		// The verb with grammar id 3 is added only when the user passes the edit check on the
		// center entry; getAllVerbs includes it without that check.
		TractionSecurityManager_ security = jreq.ctx.security();
		if (security.checkEditQ(XRef.atoms().getEntryId(center))) insertStandardVerb(3,2);
		insertStandardVerb(1,4);
		insertStandardVerb(7,8);
		insertStandardVerb(8,64);
		insertStandardVerb(2,32);
		insertStandardVerb(11,128);
		insertStandardVerb(12,256);
		insertStandardVerb(13,512);
		insertStandardVerb(17,1024);
		insertStandardVerb(16,2048);
		insertStandardVerb(18,4096);
		insertStandardVerb(15,8192);
		// Then the project's response verbs are added, followed by each positive verb a reference
		// uses, so references with project verbs get a row of their own.
		Vector<String> vbs = tsiDb.Meta.getList("response",projid,false);
		int sz = (vbs == null) ? 0 : vbs.size();
		for (int i=0;i<sz;i++) verbs.insert(new XRefVerb(vbs.elementAt(i),projid));
		// add the verbs used by the cross-references
		int xsz = xrefs.size();
		for (int i=0; i<xsz; ++i)
		{
			XRef cur = xrefs.elementAt(i);
			if (cur.verb() > 0)
			{
				// a verb whose symbol is missing is left out
				XRefVerb semantic = new XRefVerb(cur.verb,projid);
				if (semantic.verb != null) verbs.insert(semantic);
			}
		}
	}
	
	/**
	 * Returns the entire list of verbs (standard and not)
	 */
	public static final XRefVerb[] getAllVerbs(int projid)
	{
		// Builds the same standard and response verb list as getVerbList from a project id alone,
		// with no edit check and no reference verbs.
		TsiSortedVector<XRefVerb> verbs = new TsiSortedVector<XRefVerb>(false,15);
		verbs.insert(new XRefVerb(-3));
		verbs.insert(new XRefVerb(-1));
		verbs.insert(new XRefVerb(-7));
		verbs.insert(new XRefVerb(-8));
		verbs.insert(new XRefVerb(-2));
		verbs.insert(new XRefVerb(-11));
		verbs.insert(new XRefVerb(-12));
		verbs.insert(new XRefVerb(-13));
		verbs.insert(new XRefVerb(-17));
		verbs.insert(new XRefVerb(-16));
		verbs.insert(new XRefVerb(-18));
		verbs.insert(new XRefVerb(-15));
		Vector<String> vbs = tsiDb.Meta.getList("response",projid,false);
		int sz = (vbs == null) ? 0 : vbs.size();
		for (int i=0;i<sz;i++) verbs.insert(new XRefVerb(vbs.elementAt(i),projid));
		ArrayList<XRefVerb> data = verbs.data();
		return (XRefVerb[])data.toArray(new XRefVerb[data.size()]);
	}

	/**
	 * Maps each xref to a column in the matrix.
	 */
	private void mapColumns()
	{
		// initialize first
		XRef xref = (XRef) xrefs.elementAt(0);
		// Assumes at least one reference, because it reads elementAt(0); the first reference opens
		// column 0 with its label.
		xref.column = 0;
		Date prev = xref.dt;
		String prevf = df.format(prev);
		int prevverb = xref.verb();
		Date cur = null;
		String curf = null;
		columnDate = new Vector<String>();
		columnDateObjects = new Vector<Date>();
		String store = FormUtil.findReplace(prevf," ","&nbsp;");
		columnDate.addElement(store);
		columnDateObjects.addElement(prev);
	
		int sz = xrefs.size();
		for (int i=1; i<sz; ++i)	// set all columns
		{
			xref = xrefs.elementAt(i);
			cur = xref.dt;
			curf = df.format(cur);
			int curverb = xref.verb();
			// xref verb 0 means it's the source/center
			if (!cur.equals(prev) || (curverb == prevverb) || prevverb == 0 || curverb == 0)
			{
				if (curf.equals(prevf)) columnDate.addElement(null);
				else
				{
					// Spaces become &nbsp; so the label does not wrap in the HTML.
					store = FormUtil.findReplace(curf," ","&nbsp;");
					columnDate.addElement(store);
					prevf = curf;
				}
				columnDateObjects.addElement(cur);
			}
			// Every reference gets the newest column, whether it opened that column or joined it.
			xref.column = columnDate.size() - 1;
			prev = cur;
			prevverb = curverb;
		}
	}

	/**
	 * Fills in the cross-reference matrix, placing each cross-reference at its column
	 * and verb row; the center fills its whole column.
	 */
	private void fillArray()
	{
		// Cells with nothing placed in them stay null; a reference whose verb has no row is left
		// out of both the grid and numxrefs.
		int csz = columnDate.size();
		int vsz = verbs.size();
		numxrefs = 0;
		grid = new XRef[csz][vsz];
		for (int i=0;i<csz;i++)
		{
			for (int j=0;j<vsz;j++) grid[i][j] = null;
		}
		XRef cur = null;
		int sz = xrefs.size();
		for (int i=0;i<sz;++i)
		{
			cur = xrefs.elementAt(i);
			// The center fills every row of its column, which is how display and countXRefs find
			// it.
			if (cur.type() == 1)
			{
				for (int j=0;j<vsz;j++)
					grid[cur.column][j] = cur;
			}
			else
			{
				int vi = verb_index( cur.verb() );
				if (vi != -1)
				{
					++numxrefs;
					grid[cur.column][vi] = cur;
				}
			}
		}
	}
	
	/**
	 * Returns the first row whose id equals the verb or whose name equals the verb's resolved
	 * name, so a response verb and a standard verb with the same name share one row. Returns -1
	 * when the name does not resolve or no row matches.
	 */
	private int verb_index(int verb)
	{
		XRefVerb cur = null;
		int sz, i;
		int ret = -1;
		String verbName = verb_name_from_id(verb);
		if (verbName != null) {
			sz = verbs.size();
			for (i = 0; i < sz; ++i) {
				cur = verbs.elementAt(i);
				if (cur.verbid == verb || verbName.equals(cur.verb)) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
	
	protected static final String standard_verb_name(int reference_type_id)
	{
		return ReferenceType_.getStandardName(reference_type_id);
	}
	
	protected static final String verb_name_from_id(int verb)
	{
		// Negative ids are standard verbs mapped to reference type names; -1 and -4 share a name,
		// and any unlisted negative id falls to the default. Zero and positive ids look up a
		// symbol, for example 0x30005 with project part 3.
		String ret;
		if (verb < 0) {
			switch (-verb) {
			case 1:
			case 4:
				ret = standard_verb_name(4);
				break;
			case 2:
				ret = standard_verb_name(32);
				break;
			case 3:
				ret = standard_verb_name(2);
				break;
			case 6:
				ret = standard_verb_name(16);
				break;
			case 8:
				ret = standard_verb_name(64);
				break;
			case 11:
				ret = standard_verb_name(128);
				break;
			case 12:
				ret = standard_verb_name(256);
				break;
			case 13:
				ret = standard_verb_name(512);
				break;
			case 15:
				ret = standard_verb_name(8192);
				break;
			case 16:
				ret = standard_verb_name(2048);
				break;
			case 17:
				ret = standard_verb_name(1024);
				break;
			case 18:
				ret = standard_verb_name(4096);
				break;
			default:
				ret = standard_verb_name(8);
				break;
			}
		} else {
			// the upper bits of a response verb id hold its project
			ret = tsiDb.Meta.findSymbol(2, verb >> 16, verb);
		}
		return ret;
	}

	/**
	 * Return vector of entries (XRef), with the only non-null cross-reference "emailed".
	 */
	public Vector<XRef> getEntriesEmailed()
	{
		// Reads the row of standard verb -2; comes back empty when the grid is missing or that
		// verb has no row.
		Vector<XRef> ret = new Vector<XRef>();
		if (grid == null) return ret;
		int emailIndex = getEmailVerbIndex();
		if (emailIndex == -1) return ret;
		for (int i = 0; i < grid.length; ++i)
		{
			XRef cur = grid[i][emailIndex];
			if (cur != null)
			{
				int t = cur.type();
				// only subject entries; the center column is skipped
				if (t == 2)
					ret.addElement(cur);
			}
		}
		return ret;
	}

	private int getEmailVerbIndex()
	{
		// -2 is the id stored by insertStandardVerb(2,32).
		return verb_index(-2);
	}
}
