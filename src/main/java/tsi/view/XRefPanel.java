package tsi.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import tsi.entry;
import tsi.journal.dbdriver;
import tsi.rs.RsProcessor;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;
import tsi.util.DateFormatUtil;
import tsi.util.TsiSortedVector;
import tsi.view.html.timelinenew;

/*
 * The public interface to build a structure describing the cross-references.
 */
public class XRefPanel 
{

	private final static String NAV_FRAME = "framexref";

    //
    // Returns true if the user can read the ENTRY or ITEM's history.  FQID can reference an atom
    // or synthesized item, in which case we need to translate it to a true entry ID (e.g., an 
    // atom in entry 18+5.4 should become 18, an RS item 81+20.1 should become 20)
    //
	public static final boolean canReadHistory(Context_ context, entry centerMsg, long fqid) {
				
		// Preview entries have no ID of their own for the file or item. A type-1 preview checks
		// history against its original Traction ID; any other preview is allowed.
		if (centerMsg != null && centerMsg.isPreviewFor(fqid)) {
			// if we loaded the central entry and it's for the fqid, then handle a bit specially
			// this handles file preview items _and_ RS preview items
			// because they don't actually have an ID for the file (or other item)
			if (centerMsg.getEntryType() == Entry.Type.UPDATE) {
				// use the original Id to check for this on the file
				return context.security().checkReadHistoryQ(centerMsg.getOriginalTractionId());
			} else {
				// otherwise, they're good if they can see the original item
				return true;
			}
			
		} else {
			// ok, we have a regular entry (or we didn't load it) so figure out its id
			TractionId eid = XRef.atoms().getEntryId(fqid);
			
			return context.security().checkReadHistoryQ(eid);
		}
	}
	
	public static final XRefVerb[] getAllVerbs(final int projid) {

		// false means duplicates are rejected, so a semantic verb equal to a builtin is inserted
		// only once.
		TsiSortedVector<XRefVerb> verbs = new TsiSortedVector<XRefVerb>(false, 15); // no dups
		
		// add all the builtin ones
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
		
		List<String> vbs = tsiDb.Meta.getList(RsProcessor.TYPE_SEMANTIC, projid, false);
		
		if (!CollectionsUtil.isNullOrEmpty(vbs)) {
			for (String verb : vbs) {
				verbs.insert(new XRefVerb(verb, projid));
			}
		}
			
		return verbs.data().toArray(XRefVerb[]::new);
	}
	
	/**
	 * Finds the name of a standard verb
	 */
	protected final static String standard_verb_name(int reference_type_id) {
		return (ReferenceType.getStandardNameForTypeId(reference_type_id));
	}

	/**
	 * Given a verb, look up its verb name
	 *
	 * Standard verbs are negative numbers and map to reference type ids;
	 * other verbs are looked up in the symbol table.
	 */
	protected final static String verb_name_from_id(int verb) {
		String ret;
		if (verb < 0) {
			String s;

			// The keys are grammar ids, negated; each maps to a reference type id bit. Ids 1 and 4
			// share a name, and unlisted ids, including 7, fall back to type 8.
			switch (-verb) {
			case 1:
			case 4:   s = standard_verb_name(4);    break;
			case 2:   s = standard_verb_name(32);   break;
			case 3:   s = standard_verb_name(2);    break;
			case 6:   s = standard_verb_name(16);   break;
			case 8:   s = standard_verb_name(64);   break;
			case 11:  s = standard_verb_name(128);  break;
			case 12:  s = standard_verb_name(256);  break;
			case 13:  s = standard_verb_name(512);  break;
			case 15:  s = standard_verb_name(8192); break;
			case 16:  s = standard_verb_name(2048); break;
			case 17:  s = standard_verb_name(1024); break;
			case 18:  s = standard_verb_name(4096); break;
			default:       
				s = standard_verb_name(8);
				break;
			}
			
			ret = s;
		} else {
			// Positive verbs are looked up as symbols, with the high 16 bits passed separately
			// from the full value.
			ret = tsiDb.Meta.findSymbol(2, verb >> 16, verb);
		}

		return ret;
	}

    //
    //
    // The stuff below gets created as part of this class 
    //
    //
    public XRef grid[][] = null;
    public Vector<String> columnDate = null;   // Date to use for each column (or null)
    public Vector<Date> columnDateObjects = null;   // Date to use for each column
    public XRefVector xrefs = null;
    public TsiSortedVector<XRefVerb> verbs = null;
    public long center;
    public XRef centerxref;
    public short projid;
    public dbdriver Journalf;
    public URLspec url;
    public URLgen urlgen;
    public final JournalRequest_ jreq;

    public int numxrefs = 0;

    public boolean areRefs() {
    	return xrefs.hasCrossReferences(true);
    } 
    
    public int totalXRefs() {
    	return numxrefs;
    } 

    /**
     * Create the xref
     * @param center
     * @param centerMsg
     * @param jreq
     * @throws EntryOutOfRangeException
     */
    public XRefPanel(final long center, entry centerMsg, final JournalRequest_ jreq) throws EntryOutOfRangeException {

    	this.jreq = jreq;
         
        // this actually initializes everything
        XRefSet xrefset = new XRefSet(center, centerMsg, 
        		524287, 3, true, jreq); // web mode
        init(xrefset);
    }
    
    /**
     * Create a panel from a given cross reference set.
     * 
     * @param jreq
     * @param xrefset
     */
    public XRefPanel(final JournalRequest_ jreq, XRefSet xrefset) {
        this.jreq = jreq;
        init(xrefset);
	}

	private void init(XRefSet xrefset) {
    
        // get a copy of the URL
        this.url = jreq.ctx.getUrlspec().copy();
        
        // get the center
        this.center = xrefset.getCenter();
        // The narrowing cast keeps only the low 16 bits of the project id.
        this.projid = (short) entry.projid( center );

        // because we will be landing on XRef, remove any existing "find"
        url.removeFind();
        
        // and create the urlgen
        this.urlgen = url.getUrlgen();
         
        // other initialization
        this.xrefs = xrefset.getReferences();

        this.centerxref = new XRefCenter(xrefset.getCenter(), xrefs.getCenterMsg());

        // verbs we will have to dynamically build as we can have tons of them
        // only allowing exact matches, for our list
        this.verbs = new TsiSortedVector<XRefVerb>(false, 15); 	

        // The order matters. Verbs must exist before columns and grid are built, and fillArray()
        // sizes the grid from both columns and verbs.
        getVerbList();
        mapColumns();
        fillArray();
    }
    
    
    public TsiSortedVector<XRefVerb> verbs() {
        return verbs;
    }

    /**
     * column is the index of the verb
     */
    public int countXRefs(final int column) {
        
    	// no such verb
        if ( column == -1 ) {
        	return 0;
        }
        
        if (grid == null) {
        	return 0;
        }
        
        // returns the number of entries
        int count = 0;
        for (XRef[] xRefs : grid) {
            if (xRefs[column] != null) {
            	count += xRefs[column].count();
            }
        }

        // remove 1, to account for the Origin (which has a count of 1)
        return count - 1;
    }

    public String getViewAllLink(int j, URLgen urlgen) {

        // set up the base list to contain the center entry (unless we're landing there)
        StringBuilder rec;
        XRefVerb curverb = verbs.elementAt(j);
        // For verbs -3 and -1 the list starts empty instead of with the center entry name.
        if (curverb.verbid == -3 || 
        	curverb.verbid == -1) {
            // there is no center, just the view, so don't put the center
            // in the view    
            rec = new StringBuilder();
        } else {
            rec = new StringBuilder(centerxref.getEntryName());  
        }

        // walk the columns in reverse and for any item which matches
        // the verb, add it to the list
        int xsz = grid.length;
        for (int i=xsz-1; i>= 0; --i) {
            XRef curxref = grid[i][j];
            // Avatar cells are skipped because the center is either prepended above or left out
            // entirely for the -3 and -1 verbs.
            if (curxref == null || curxref.type() == 1) {
                continue;
            }
            
            // for verb -1, don't add the center entry itself
            if ((curverb.verbid == -1) && (curxref.showFqid() == centerxref.showFqid())) {
            	continue;
            }
            
            rec.append(" ").append(curxref.getEntryName());
        }
        
        return urlgen.rsNavigate(rec.toString());
    }

    /**
     * This shows the table with the real references
     * @param out
     * @throws IOException
     */
	public void display(PrintWriter out) throws IOException {
		
		// the timeline HTML
		final timelinenew t = new timelinenew();
				
		if (grid == null || grid.length == 0) {
			t.writeOpen(out, "");
			out.println("None.");
			t.writeClose(out);
			return;
		}

		int i, j;

		// trackers to see which rows have values, and
		// which have any hits at all
		int[] occupied = new int[grid.length];
		// This indexes grid[0], so the grid must have at least one column. With empty xrefs,
		// mapColumns() leaves zero columns, which the check above handles by showing "None.".
		int[] active = new int[grid[0].length];
		boolean allActive = false;

		int xsz = grid.length;
		int ysz = grid[0].length;

		// maps
		for (i=0; i<grid.length; ++i) {
			occupied[i] = 0;

			for (j=0; j<ysz; ++j) {
				XRef curxref = grid[i][j];
				if (curxref == null || curxref.type() == 1) {
					continue;
				}

				// This holds the highest verb row with a real reference in column i. Empty cells
				// above that row are drawn as lines in the column.
				occupied[i] = j;
				active[j]++;
				allActive = true;
			}
		}

		// opening tag
		t.writeOpen(out, "");

		// this is the last date
		int thiscol = 0;
		String curdate = null;

		// JS needed
		out.println("<!--");
		for (j=0; j<ysz; ++j) {
			XRefVerb curverb = verbs.elementAt(j);
			if (active[j] > 0) {
				out.println("hideDetailsLayer('"+curverb.shortverb+"');");
			}
		}
		t.writeAfterHideAllFunc(out);

		// print the dates at the top
		t.writeRowBegin(out);
		t.writeSpacerCell(out);

		for (i=0; i<xsz; ++i) {
			curdate = columnDate.elementAt(i);

			// the center entry's column
			if (grid[i][0] != null && grid[i][0].type() == 1) {
				// display a cell with the avatar for this item
				// and omit the date cell
				t.writeDateOmitCell(out);
				t.writeThisEntryCell(out, NAV_FRAME, centerxref.getURL(jreq.ctx.getUrlspec().getUrlgen()), centerxref.getEntryName()); 
				t.writeDateOmitCell(out);
			}
			else if (curdate == null) {
				t.writeDateOmitCell(out);
			}
			else {
				t.writeDateCell(out, curdate);
			}
		}      

		t.writeSpacerCell(out);
		t.writeRowEnd(out);

		// print each encumbant row
		for (j=0; j<ysz; ++j) {
			XRefVerb curverb = verbs.elementAt(j);

			t.writeRowBegin(out);
			t.writeSpacerCell(out);

			XRef curxref = null;
			for (i=0; i<xsz; ++i) {
				curxref = grid[i][j];

				// cell empty
				if (curxref == null) {

					// if the row is occupied, and there is a date for 
					// the column draw a line
					if (j < occupied[i] && columnDate.elementAt(i) != null) {
						// the line uses this column's own date
						t.writeLineCell(out, columnDate.elementAt(i));
					} else {
						t.writeEmptyCell(out);
					}
				}

				// cell not empty
				else {
					int curtype = curxref.type();
					// The value is discarded; only the call is made.
					curxref.showFqid();

					// if it's an avatar
					if (curtype == 1) {                            
						// thiscol records the avatar's column so the bottom date row can put the
						// view-all cell there. If there is no avatar, thiscol stays 0.
						thiscol = i;    
						t.writeEmptyCell(out);

						if (active[j] > 0 ) {
							t.writeActiveLegendCell(out, curverb.shortverb, curverb.color, curverb.verb);
						} else {
							t.writeInactiveLegendCell(out, curverb.color, curverb.verb);
						}

						t.writeEmptyCell(out);
					} 

					// write the reference circle
					else {
					
						t.writeFilledCell(out, curverb.color, NAV_FRAME,
								curxref.getURL(urlgen), curxref.getImage(), curxref.getEntryName()+": "+curxref.getDescription(jreq, TextFormat.TEXT_ONLY));
					} 
				}
			}

			t.writeSpacerCell(out);
			t.writeRowEnd(out);
		}             

		// print the dates at the bottom
		t.writeRowBegin(out);
		t.writeSpacerCell(out);

		// print all the dates before the avatar
		for (i=0; i<thiscol; ++i) {
			curdate = columnDate.elementAt(i);
			if (curdate == null) {
				t.writeDateOmitCell(out);
			} else {
				t.writeDateCell(out, curdate);
			}                
		}

		// print the date/avatar column
		t.writeDateOmitCell(out);

		// the view all link, active or inactive
		if (allActive){ 
			t.writeActiveViewAllCell(out);     //view all link
		} else {
			t.writeInactiveViewAllCell(out);   //view all link not used
		}

		t.writeDateOmitCell(out); // Spacer

		// print all the dates after the avatar
		for (i=thiscol+1; i<xsz; ++i) {
			curdate = columnDate.elementAt(i);

			if (curdate == null) {
				t.writeDateOmitCell(out);
			}
			else {
				t.writeDateCell(out, curdate);
			}
		} 

		// write the last spacer cell and close the row
		t.writeSpacerCell(out);
		t.writeRowEnd(out);

		// close the table
		t.writeCloseMap(out);

		// make a copy of the URL for the rows
		URLspec viewurl = url.copy();
		viewurl.setType("multi");
		viewurl.removeRec();

		// write details tables for each verb
		for (j=0; j<ysz; ++j) {
			if (active[j] == 0) {
				continue;
			}

			XRefVerb curverb = verbs.elementAt(j);

			t.writeDetails(out, curverb.shortverb, NAV_FRAME);

			if (curverb.verbid != -3 && curverb.verbid != -1) {
				// this is the center entry 
				t.writeDetailsCenterHidden(out, centerxref.getEntryName());
			}

			// included in every row                        
			t.writeDetailsHiddens(out, viewurl.toForm(), curverb.verb);

			boolean wroteView = false;

			// walk backwards adding each row
			for (i=xsz-1; i>=0; --i) {
				XRef curxref = grid[i][j];
				
				// walk back and find date
				for (int d=i; d>=0; --d) {
					curdate = columnDate.elementAt(d);
					if (curdate != null) {
						break;
					}
				}

				// good to go
				if (curxref != null) {
					String curauthor = curxref.getAuthorName();
					
                    // write the view header once, before the first row
                    if (!wroteView) {
                    	t.writeDetailsView(out);
                    	wroteView = true;
					}

					if (Debug.xref.enabled()) Debug.xref.println( "printing xref in " + i + "," + j + " to details" );

					// label entry
					switch (curxref.type()) {

					case 2:
						String showdate = curdate;

						t.writeDetailsRowSubject(out, 
								NAV_FRAME, centerxref.getURL(urlgen), centerxref.getEntryName(), showdate, curauthor, 
								curxref.getURL(urlgen), curverb.color, curxref.getEntryName(), curxref.getDescription(jreq, TextFormat.TEXT_ONLY).getFull());

						t.writeDetailsRowSpacer(out);
						break;

					case 3:
						// it's the center entry itself, so just the object
						if (curverb.verbid == -1 && curxref.showFqid() == centerxref.showFqid()) {                               
							t.writeDetailsRowObjectNoHidden(out, NAV_FRAME, curxref.getURL(urlgen), curverb.color,
									curxref.getEntryName(), curxref.getDescription(jreq, TextFormat.TEXT_ONLY).getFull(), curdate, curauthor, 
									centerxref.getURL(urlgen), centerxref.getEntryName());
						} 

						// full link
						else {
							t.writeDetailsRowObject(out, NAV_FRAME, 
									curxref.getURL(urlgen), curverb.color, 
									curxref.getEntryName(), curxref.getDescription(jreq, TextFormat.TEXT_ONLY).getFull(), 
									curdate, curauthor, centerxref.getURL(urlgen), centerxref.getEntryName());
						}

						t.writeDetailsRowSpacer(out);
						break;

					default:
						break;
					}
				}
			}

			// write a blank row
			if (wroteView == false) {
				t.writeDetailsBlank(out);
			}

			// completely hidden, which is fine
			t.writeDetailsDownArrow(out);
			t.writeDetailsClose(out);
		}

		boolean wroteView = false;

		// this table is for all the headers
		t.writeInstructions(out);
		t.writeHeader(out, NAV_FRAME, centerxref.getURL(urlgen), centerxref.getEntryName(), centerxref.getDescription(jreq, TextFormat.TEXT_ONLY_FOR_HTML).getFull());

		// this is the big detailsAll, where it's just our old rows all stacked up
		t.writeDetailsAll(out, NAV_FRAME);

		// detailsAll hiddens
		t.writeDetailsAllCenterHidden(out, centerxref.getEntryName());
		t.writeDetailsAllHiddens(out, viewurl.toForm());

		// walk backwards adding each row
		for (i=xsz-1; i>=0; --i) {
			for (j=0; j<ysz; ++j) {
				XRefVerb curverb = verbs.elementAt(j);
				XRef curxref = grid[i][j];
				
				// walk back and find date
				for (int d=i; d>=0; --d) {
					curdate = columnDate.elementAt(d);
					if (curdate != null) {
						break;
					}
				}

				// good to go
				if (curxref != null) {                    
					String curauthor = curxref.getAuthorName();

					if (Debug.xref.enabled()) Debug.xref.println( "printing xref in " + i + "," + j + " to detailsAll" );

                    // write the view header once, before the first row
					if ( wroteView == false) {
                        wroteView = true;
                        t.writeDetailsAllView(out);
					}

					// label entry
					switch (curxref.type()) {

					case 2:

						String showdate = curdate;

						t.writeDetailsAllRowSubject(out, 
								NAV_FRAME, centerxref.getURL(urlgen), centerxref.getEntryName(), curverb.color, curverb.verb, showdate, 
								curauthor, curxref.getURL(urlgen), curxref.getEntryName(), curxref.getDescription(jreq, TextFormat.TEXT_ONLY).getFull());

						t.writeDetailsAllRowSpacer(out);
						break;

					case 3:
						t.writeDetailsAllRowObject(out, NAV_FRAME, curxref.getURL(urlgen), curverb.color, 
								curxref.getEntryName(), curxref.getDescription(jreq, TextFormat.TEXT_ONLY).getFull(),
								curdate, curauthor, curverb.verb, centerxref.getURL(urlgen), centerxref.getEntryName());

						t.writeDetailsAllRowSpacer(out);
						break;

					default:
						break;
					}

				}
			}
		}	

        // write a blank row
        if ( !wroteView ) {
            t.writeDetailsAllBlank(out);
        }
        
		// completely hidden, which is fine
		t.writeDetailsAllDownArrow(out);
		t.writeDetailsAllClose(out);

		// close timeline document
		t.writeClose(out);

		Debug.xref.println("display } (end)");
	}

	/**
	 * convenience method for adding the builtin verbs
	 * 
	 * Note that -1 and -4 map to the same verb name.
	 * 
	 * @param grammar_id
	 * @param reference_type_id
	 */
	private final void insertStandardVerb(int grammar_id, int reference_type_id) {
		// reference_type_id is not used; the verb name is derived from the grammar id alone
		// through verb_name_from_id().
		verbs.insert(new XRefVerb(-grammar_id));
	}
	
	private void getVerbList() {

        // first, some default ones
		//
    	if (canReadHistory(jreq.ctx, centerxref.centerMsg, center)) {
    		// The history verb is offered only when the user can read the center's history. Its
    		// references then have no row and are dropped in fillArray().
    		insertStandardVerb(3, 2);
    	}
 
    	insertStandardVerb(1, 4);
    	insertStandardVerb(7, 8);
    	insertStandardVerb(8, 64);
        insertStandardVerb(2, 32);
        insertStandardVerb(11, 128);
        insertStandardVerb(12, 256);
        insertStandardVerb(13, 512);
    	insertStandardVerb(17, 1024);
    	insertStandardVerb(16, 2048);
    	insertStandardVerb(18, 4096);
    	insertStandardVerb(15, 8192);

    	// get the semantic verbs so we don't dupe, then include any other ones we had inline in the code    	    	
    	List<String> vbs = tsiDb.Meta.getList(RsProcessor.TYPE_SEMANTIC, projid, false);
    	if (!CollectionsUtil.isNullOrEmpty(vbs)) {
    		for (String verb : vbs) {
    			verbs.insert(new XRefVerb(verb, projid));
    		}
    	}
    	    	
    	// then collect all the other verbs
		int xsz = xrefs.size();
		for (int i=0; i<xsz; ++i) {
			XRef cur = xrefs.elementAt(i);
			// Standard (negative) and zero verbs are skipped here; only positive semantic verbs
			// found on references are added.
			if (cur.verb() <= 0) {
				continue;
			}
			
			// semantic verb, use a real Verb instance; one whose symbol is missing is left out, as
			// its references are left out of the grid
			XRefVerb semantic = new XRefVerb(cur.verb, projid);
			if (semantic.verb != null) {
				verbs.insert(semantic);
			}
		}
    }
    
    // Builds the columns: each column gets the formatted date of its references,
    // or null as a placeholder when it shows the same date as the column before.
    private void mapColumns() {
        columnDate = new Vector<String>();
        columnDateObjects = new Vector<Date>();

        if (xrefs.isEmpty()) return;

        int sz;
        XRef xref = xrefs.elementAt(0);
        // The first reference always opens column 0, and its formatted date is recorded as that
        // column's label. The loop below compares each later reference against this one.
        xref.column = 0;

	// prev=Date of the previous reference, prevf=its formatted date, prevverb=its verb
	Date prev = xref.dt;
	
	// "format" and "stuff" the Date into a string
	String prevf = df.format(prev);

	int prevverb = xref.verb();

	final String store = StringUtil.findReplace(prevf, " ", "&nbsp;");
	columnDate.addElement(store);
	columnDateObjects.addElement(prev);
        
	sz = xrefs.size();

        for (int i = 1; i < sz; ++i) {
			xref = xrefs.elementAt(i);

            final Date cur = xref.dt;
            final String curf = df.format(cur);
            final int curverb = xref.verb();

			// start a new column unless this reference has the same date as the
			// previous one and both have different, non-zero verbs, in which case
			// they share the column
            if (cur.equals(prev) == false ||
                curverb == prevverb || 
                prevverb == 0 || 
                curverb == 0) {

				// Two columns whose Dates differ but format to the same text get a null label, so
				// the date is printed once. display() later treats null as "omit the date cell".
				if (curf.equals(prevf)) {
					// same as before
					columnDate.addElement(null);
				} else {
					// new date
					final String stuff2 = StringUtil.findReplace(curf, " ", "&nbsp;");
					
					columnDate.addElement(stuff2);
					prevf = curf;
				}

				columnDateObjects.addElement(cur);
			}
        	
            // Every reference is stamped with the index of the last column added, whether or not
            // it opened a new one. fillArray() uses this index as the first grid coordinate, so it
            // must stay below columnDate.size().
            xref.column = columnDate.size() - 1;
            // prev and prevverb advance on every reference, not only on new columns. As a result,
            // a run of equal-Date references alternates between sharing and splitting columns
            // according to neighbouring verbs only.
            prev = cur;
            prevverb = curverb;
        }
    }

    /**
     * create the grid
     */
    private void fillArray() {

    	final int csz = columnDate.size();
    	final int vsz = verbs.size();
    	
    	numxrefs = 0;
    	grid = new XRef[csz][vsz];

    	int i;
    	int j;
    	
    	for (i=0; i<csz; i++) {
    		for (j=0; j<vsz; j++) {
    			grid[i][j] = null;
    		}
    	}
        
		final int sz = xrefs.size();
		for (i=0; i<sz; ++i) {
			final XRef cur = xrefs.elementAt(i);
			
			// we track the AVs in every column
			if (cur.type() == 1) {
				for (j=0; j<vsz; ++j) {
					// An avatar (type 1) fills every verb slot of its column. This lets display()
					// and getViewAllLink() recognise the center column by looking at any row, and
					// countXRefs() counts it once per verb.
					grid[cur.column][j] = cur;
				}
			}
			else {
			   // References whose verb resolves to no name or to no entry in verbs are dropped
			   // from the grid and from numxrefs. Because of this, numxrefs can be smaller than
			   // xrefs.size().
			   final int vi = verb_index( cur.verb() );
			   if (vi == -1) {
				   continue;
			   }

			   ++numxrefs;
			   // If two references share a column and a verb index, the later one overwrites the
			   // earlier in the grid, but both were counted in numxrefs.
			   grid[cur.column][vi] = cur;
			}
		}
    }

    /**
     * Given a verb, find its index
     * @param verb
     * @return the index in verbs, or -1 if not found
     */
    private int verb_index(final int verb) {
        
        final String verbName = verb_name_from_id( verb );
        if (verbName == null) {
        	return -1;
        }
        
        final int sz = verbs.size();
        for (int i=0; i<sz; ++i) {
            final XRefVerb cur = verbs.elementAt(i);
            
            // A match is found either by verb id or by name. This lets ids -1 and -4, which map to
            // the same name, resolve to whichever of them was inserted.
            if (cur.verbid == verb || verbName.equals(cur.verb)) {
            	return i;
            }
        }

        return -1;
    }

	public Vector<XRef> getEntriesEmailed() {
		Vector<XRef> ret = new Vector<XRef>();

		// there can be none!
		if (grid != null) {
			int emailIndex = getEmailVerbIndex();
			// Without an email verb row there is nothing to report. Only type-2 cells in that row
			// are returned.
			if (emailIndex == -1 ) {
				return ret;
			}

			for (XRef[] xRefs : grid) {
				XRef cur = xRefs[emailIndex];
				if (cur == null || cur.type() != 2) {
					continue;
				}

				ret.addElement(cur);
			}
		}

		return ret;
	}
	
	private int getEmailVerbIndex() {
		return verb_index(-2);
	}
	
        private final DateFormat df = DateFormatUtil.getViewDateFormat();


}
