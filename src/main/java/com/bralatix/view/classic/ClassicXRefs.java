/*
 * Renders the cross-reference view for the first entry named in the request URL, as a two-frame
 * HTML page whose frames both point back into the system. Without side=2 it writes only the
 * frameset: the top frame shows the entry or its history, and the bottom frame reloads this view
 * with side=2. With side=2 it loads the entry's reference grid and draws a timeline table, with
 * one row per reference type and one column per grid column, followed by a details block per
 * active type and a combined listing. Drawing goes through the timelinenew helper held in t and
 * the writer held in out, which generate sets before any helper method here runs.
 */
package com.bralatix.view.classic;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.view.html.timelinenew;

public class ClassicXRefs extends TractionView {
	/**
	 * Frame name used as the link target for every entry link, so clicks in the timeline open in
	 * the top frame.
	 */
	public static final String NAV_FRAME    = "framexrefs";
	public static final String XREF_FRAME   = "framesingle";
	public static final String IMG_OUTGOING = "/images/circlealpha.gif";
	public static final String IMG_INCOMING = "/images/circlealphahollow.gif";
	public static final String IMG_SUM_BEGIN= "/images/circlealphaArrow1.gif";
	public static final String IMG_SUM_END  = "/images/circlealphaArrow2.gif";
	/**
	 * Configuration key for the bottom frame's height in percent; generate defaults it to 40,
	 * which gives rows "60%,40%".
	 */
	public static final String PROP_PANEL_SIZE = "panelsize";
	
	//
	// view objects
	//
	
	public timelinenew t;
	/**
	 * Set only on the side=2 path and reused by every row and details writer that links back to
	 * the current entry.
	 */
	public String curEntryName;
	public String curEntryUrl;
	
	//
	// tmp
	//
	
	public PrintWriter out;
	
	public ClassicXRefs (ViewAssembly context) {
		super (context);
	}
	
	@Override
	public void generate () throws IOException {
		CTractionUrl url = context.getUrl();
		TractionUrlGenerator urlgen = url.getUrlGenerator ();
		int panelsize = SimpleProperties.loadInt (context.getViewAssembly ().getConfiguration (), PROP_PANEL_SIZE, 40);
		
		// Only the first entry is used; an empty set is rejected because the whole view is built
		// around one entry.
		SequencedSet<? extends TractionId> ids = context.getUrl ().getEntries ();
		if (ids.isEmpty ()) {
			throw new TractionRuntimeException (i18n.core ("xrefs_need_entry_exception"));
		}
		TractionId id = ids.getFirst ();
		
		String side = url.getParameter ("side");
		
		out = context.getWriter();
		
		// Any value other than "2", including a missing parameter, produces the frameset rather
		// than the timeline.
		if (!"2".equals (side)) {
			//no side specified, print out the frames
			out.print ("<html><title>");
			out.print (StringEscapeUtils.escapeHtml4 (id.getName ()) + " ");
			out.print (i18n.core ("xrefs_framset_title_References"));
			out.print ("</title><frameset rows=\"" + (100-panelsize) + "%," + panelsize + "%\">");
			
				out.print ("<frame src=\"");
				String maintype = url.getParameter ("maintype");
				if ("history".equals (maintype)) {
					out.print (urlgen.history (null, id));
				} else {
					out.print (urlgen.singleEntry (id));
				}
				out.print ("\" name=\"");
				out.print (NAV_FRAME);
				out.print ("\">");
				
				//now setup the side 2
				TractionUrl side2 = url.copy ();
				side2.setParameter ("side", "2");
				
				out.print ("<frame src=\"");
				out.print (side2);
				out.print ("\" name=\"");
				out.print (XREF_FRAME);
				out.print ("\">");
			
			out.println ("</frameset></html>");
		} else {
			try {
				Journal journal = context.getJournal();
				Entry msg = journal.getEntry (id, jreq);
				t = new timelinenew();
				curEntryName = id.getName ();
				curEntryUrl = msg.getTitleURL (urlgen);
				
				if (msg.hasReferences ()) {
					ReferenceSet xrefs = msg.getReferences ();
					ReferenceGrid xrefgrid = xrefs.getReferenceGrid ();
					DateFormat df = context.getViewGenUtil ().getDateFormat ();
					String[] dates = formatDates (xrefgrid.getDates (), df);
					List<? extends ReferenceType> types = xrefgrid.getTypes ();
					Reference[][] grid = xrefgrid.getReferences ();
					int centerColumn = xrefgrid.getCenterColumnIndex ();
					// The grid is indexed grid[column][row], where a column is a date slot and a
					// row is a reference type; occupied is per column and active is per row.
					int[]     occupied = new int[grid.length];
					int[]       active = new int[grid[0].length];
					boolean allActive = false;
					
					int xsz = grid.length;
					int ysz = (xsz > 0 ? grid[0].length : 0);
					
					// One pass records, for each column, the last row holding a reference, counts
					// references per row, and notes whether any reference exists at all.
					for (int i=0; i<grid.length; i++) {
						occupied[i] = 0;
						for (int j=0; j<ysz; j++) {
							Reference curxref = grid[i][j];
							if (curxref != null) {
								occupied[i] = j;
								active[j]++;
								allActive = true;
							}
						}
					}
					
					t.writeOpen (out, " " + curEntryName);
					out.println ("<!--");
					// A hide call is written only for types that have references, matching the
					// details layers written later, which exist only for active rows.
					for (int j=0; j<ysz; j++) {
						ReferenceType curtype = types.get (j);
						if (active[j] > 0) out.println ("hideDetailsLayer('" + curtype.getActiveName () + "');");
					}
					t.writeAfterHideAllFunc (out);
					
					
					t.writeRowBegin (out);
					
					t.writeSpacerCell (out);
					
					// The center column is skipped in both date ranges because it is drawn as
					// three cells (omit, entry, omit), the same three-cell width the legend takes
					// in each type row.
					printDateCells (0, centerColumn, dates);
					t.writeDateOmitCell (out);
					t.writeThisEntryCell (out, NAV_FRAME, curEntryUrl, curEntryName);
					t.writeDateOmitCell (out);
					
					printDateCells (centerColumn + 1, xsz, dates);
					
					t.writeSpacerCell (out);
					
					t.writeRowEnd (out);
					
					String[] curcolor = new String[ysz];
					for (int j=0; j<ysz; j++) {
						ReferenceType curtype = types.get (j);
						// Colors cycle every seven types, so rows 0 and 7 share a color.
						curcolor[j] = assignColor (j);
	
						t.writeRowBegin (out);
						t.writeSpacerCell (out);
						
						for (int i=0; i<xsz; i++) {
							Reference curxref = grid[i][j];
							if (i == centerColumn) {
								//center
								t.writeEmptyCell (out);
								if (active[j] > 0) {
									t.writeActiveLegendCell (out, curtype.getActiveName (), curcolor[j], curtype.getActiveName ());
								} else {
									t.writeInactiveLegendCell (out, curcolor[j], curtype.getActiveName ());
								}
								t.writeEmptyCell (out);
								
							} else if (curxref == null) {
								// An empty cell above the column's last filled row gets a line if
								// the column has a shown date; with references in rows 1 and 3 of
								// a column, rows 0 and 2 get lines and row 4 stays empty.
								if (j < (occupied[i]) && dates[i] != null) {
									t.writeLineCell (out, dates[i]);
								} else {
									t.writeEmptyCell (out);
								}
							} else {
								t.writeFilledCell (
									out,
									curcolor[j],
									NAV_FRAME,
									curxref.getURL (urlgen),
									getImage (curxref.getDirection ()),
									curxref.getTractionId ().getName() + ": " + curxref.getDescription ()
								);
							}
						}
						
						t.writeSpacerCell (out);
						
						t.writeRowEnd (out);
					}
					
					t.writeRowBegin (out);
					t.writeSpacerCell (out);
					
					printDateCells (0, centerColumn, dates);
					t.writeDateOmitCell (out);
					if (allActive) {
						t.writeActiveViewAllCell (out);
					} else {
						t.writeInactiveViewAllCell (out);
					}
					t.writeDateOmitCell (out);
					
					printDateCells (centerColumn + 1, xsz, dates);
					
					t.writeSpacerCell (out);
					t.writeRowEnd (out);
					
					t.writeCloseMap (out);
					
					// Hidden form fields for the details panels come from this copy, switched to
					// type "multi" with removeRec applied.
					TractionUrl viewurl = url.copy ();
					viewurl.setType ("multi");
					viewurl.removeRec ();
					
					String curdate = null;
					for (int j=0; j<ysz; j++) {
						if (active[j]!=0) {
							ReferenceType curtype = types.get (j);
							t.writeDetails (out, curtype.getActiveName (), NAV_FRAME);
							
							// Types 2 and 4 omit the hidden field carrying the current entry's
							// name.
							if (curtype.getType () == 2 ||
								curtype.getType () == 4) {
								//do nothing
							} else {
								t.writeDetailsCenterHidden (out, id.getName ());
							}
							t.writeDetailsHiddens (out, viewurl.toForm (), curtype.getActiveName ());
							
							
							boolean wroteView = false;
							// References are listed from the last column back to the first.
							for (int i=xsz-1; i>=0; i--) {
								Reference curxref = grid[i][j];
								// Walks back to the nearest column with a shown date, since
								// formatDates blanks repeats; if none is found, curdate ends as
								// dates[0], which may be null.
								for (int d=i; d >= 0; d--) {
									curdate = dates[d];
									if (curdate != null) break;
								}
								
								if (curxref != null) {
									User author = curxref.getAuthor ();
									String fullname = author.getFullName ();
									String curauthor;
									// A non-blank full name is shown as "full name (name)",
									// otherwise just the name.
									if (StringUtils.isNotBlank (fullname)) {
										curauthor = fullname + " (" + author.getName () + ")";
									} else {
										curauthor = author.getName ();
									}
									// The view header is written once, before the first reference;
									// if none is written, a blank placeholder follows instead.
									if (!wroteView) {
										wroteView = true;
										t.writeDetailsView (out);
									}
									if (Debug.xref.enabled()) {
										Debug.xref.println ("printing xref in " + i + "," + j + " to details");
									}
									// Directions other than 1 and 2 write no row, though they have
									// already caused the view header to be written.
									switch (curxref.getDirection ()) {
										case 1:
											// A type-4 reference pointing back at the current
											// entry itself uses the variant without hidden fields.
											if (curtype.getType () == 4 &&
												id.equals (curxref.getTractionId ())) {
												t.writeDetailsRowObjectNoHidden (
													out,
													NAV_FRAME,
													curxref.getURL (urlgen),
													curcolor[j],
													curxref.getTractionId ().getName (),
													curxref.getHtmlDescription (),
													curdate,
													curauthor,
													curEntryUrl,
													curEntryName
												);
											} else {
												t.writeDetailsRowObject (
													out,
													NAV_FRAME,
													curxref.getURL (urlgen),
													curcolor[j],
													curxref.getTractionId ().getName (),
													curxref.getHtmlDescription(),
													curdate,
													curauthor,
													curEntryUrl,
													curEntryName
												);
											}
											t.writeDetailsRowSpacer (out);
											break;
										case 2:
											String showdate = curdate;
											t.writeDetailsRowSubject (
												out,
												NAV_FRAME,
												curEntryUrl,
												curEntryName,
												showdate,
												curauthor,
												curxref.getURL (urlgen),
												curcolor[j],
												curxref.getTractionId ().getName (),
												curxref.getHtmlDescription ()
											);
											t.writeDetailsRowSpacer (out);
											break;
									}
								}
							}
							
							if (!wroteView) {
								t.writeDetailsBlank (out);
							}
							
							t.writeDetailsDownArrow (out);
							
							t.writeDetailsClose (out);
						}
					}
					
					
					//write instructions
					{
						boolean wroteView = false;
						
						t.writeInstructions (out);
						
						t.writeHeader (out, NAV_FRAME, curEntryUrl, curEntryName, msg.getTitleItem().getContent ());
						
						t.writeDetailsAll (out, NAV_FRAME);
						t.writeDetailsAllCenterHidden (out, curEntryName);
						t.writeDetailsAllHiddens (out, viewurl.toForm());
						
						//give a listing by date
						for (int i=xsz-1; i>=0; i--) {
							for (int j=0; j<ysz; j++) {
								ReferenceType curtype = types.get (j);
								
								Reference curxref = grid[i][j];
								for (int d=i; d >= 0; d--) {
									curdate = dates[d];
									if (curdate != null) break;
								}
								if (curxref != null) {
									// Unlike the per-type details, only the author's short name is
									// shown here.
									String curauthor = curxref.getAuthor ().getName ();
									if (Debug.xref.enabled()) {
										Debug.xref.println ("printing xref in " + i + "," + j + " to detailsAll");
									}
									if (!wroteView) {
										wroteView = true;
										t.writeDetailsAllView (out);
									}
									switch (curxref.getDirection ()) {
										case 1:
											t.writeDetailsAllRowObject (
												out,
												NAV_FRAME,
												curxref.getURL (urlgen),
												curcolor[j],
												curxref.getTractionId ().getName (),
												curxref.getHtmlDescription(),
												curdate,
												curauthor,
												curtype.getActiveName(),
												curEntryUrl,
												curEntryName
											);
											t.writeDetailsAllRowSpacer (out);
											break;
										case 2:
											String showdate = curdate;
											t.writeDetailsAllRowSubject (
												out,
												NAV_FRAME,
												curEntryUrl,
												curEntryName,
												curcolor[j],
												curtype.getActiveName(),
												showdate,
												curauthor,
												curxref.getURL (urlgen),
												curxref.getTractionId ().getName (),
												curxref.getHtmlDescription ()
											);
											t.writeDetailsAllRowSpacer (out);
											break;
									}
								}
							}
						}
						
						if (!wroteView) {
							t.writeDetailsAllBlank (out);
						}
						
						t.writeDetailsAllDownArrow (out);
						t.writeDetailsAllClose (out);
					}
					
					t.writeClose (out);
					out.flush ();
				} else {
					// With no references, a minimal page is written: one spacer row and an empty
					// header linking to the entry.
					t.writeOpen (out, " " + curEntryName);
					t.writeAfterHideAllFunc (out);
					t.writeRowBegin (out);
					t.writeSpacerCell (out);
					t.writeRowEnd (out);
					t.writeEmptyHeader (out, NAV_FRAME, curEntryUrl, curEntryName, msg.getTitleItem().getContent ());
					t.writeClose (out);
				}
			} catch (AuthenticationException xcp) {
				out.println ("<i>" + i18n.core ("authmessage_no_entries_permissions") + "</i>");
			} catch (JournalException e) {
				out.println ("<b>" + StringEscapeUtils.escapeHtml4 (e.getMessage ()) + "</b>");
			}
		}
	}
	
	@Override
	public int getVolumeIndex() {
		return 0;
	}
	
	/**
	 * For negative indexes the remainder is negative, so the default case is reached; for 9 the
	 * result is case 2.
	 */
	public static final String assignColor (int index) {
		switch (index % 7) {
			case 0: return "#663333";
			case 1: return "#6699CC";
			case 2: return "#336699";
			case 3: return "#666666";
			case 4: return "#999900";
			case 5: return "#FF9900";
			case 6: return "#996666";
			default: return "#000000";
		}
	}
	/**
	 * Direction 1 maps to the hollow image and any other value, including 2, to the filled one.
	 */
	public static final String getImage (int direction) {
		switch (direction) {
			case 1: return IMG_INCOMING;
			case 2: return IMG_OUTGOING;
			default: return IMG_OUTGOING;
		}
	}
	
	/**
	 * Writes one cell per column in [start, end); columns whose date was blanked by formatDates
	 * get an omit cell.
	 */
	public final void printDateCells (int start, int end, String[] dates) throws IOException {
		for (int i=start; i<end; i++) {
			if (dates[i] == null) {
				t.writeDateOmitCell (out);
			} else {
				t.writeDateCell (out, dates[i]);
			}
		}
	}

	/**
	 * Returns one string per date, with null for missing dates and for a date whose text matches
	 * the last one shown; prev is not reset by nulls, so for dates formatting to A, A, missing, A,
	 * B the result is A, null, null, null, B.
	 */
	public static final String[] formatDates (List<Date> dates, DateFormat df) {
		String[] ret = new String[dates.size ()];
		String prev = null;
		for (int i=0; i<ret.length; i++) {
			if (dates.get (i) == null) {
				ret[i] = null;
			} else {
				String cur = df.format (dates.get (i));
				if (cur.equals (prev)) {
					ret[i] = null;
				} else {
					// Spaces become &nbsp; so a date such as "Jan 5, 2004" stays on one line in
					// its cell. The result is then HTML, not plain text.
					ret[i] = StringUtil.findReplace (cur, " ", "&nbsp;");
					prev = cur;
				}
			}
		}
		return ret;
	}
}
