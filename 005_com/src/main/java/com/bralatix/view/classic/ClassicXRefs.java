/*
 * Renders the cross-reference view for one journal entry as HTML. Without side=2 it writes a
 * frameset whose upper frame shows the entry or its history and whose lower frame requests this
 * same URL with side=2. With side=2 it loads the entry's reference grid and drives a timelinenew
 * writer through a header row, one row per reference type, a footer row, a details block per type
 * that has references, and one combined block for all references. The grid is indexed by column
 * (one date each) and then by row (one reference type each), and the center column stands for the
 * entry itself. The writer t and the stream out are stored in fields during generate so
 * printDateCells can reach them.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.view.html.timelinenew;

public class ClassicXRefs extends TractionView
{
    /**
     * Name of the upper frame, which shows the entry; the grid passes it to the writer calls that
     * render entry links, cells and details blocks.
     */
    public static final String NAV_FRAME = "framexrefs";
    /**
     * Name of the lower frame, whose source is this view with side=2.
     */
    public static final String XREF_FRAME = "framesingle";
    /**
     * getImage returns IMG_INCOMING for direction 1 and IMG_OUTGOING for any other direction.
     */
    public static final String IMG_OUTGOING = "/images/circlealpha.gif";
    public static final String IMG_INCOMING = "/images/circlealphahollow.gif";
    public static final String IMG_SUM_BEGIN = "/images/circlealphaArrow1.gif";
    public static final String IMG_SUM_END = "/images/circlealphaArrow2.gif";

    /**
     * Configuration key for the lower frame's height in percent; with the default of 40 the
     * frameset rows come out as 60%,40%.
     */
    public static final String PROP_PANEL_SIZE = "panelsize";
    /**
     * Set by generate and read by printDateCells, so that helper works only after generate has
     * assigned t and out.
     */
    public timelinenew t;
    /**
     * Name and title URL of the entry being shown; they are passed to most details rows so each
     * row can link back to the center entry.
     */
    public String curEntryName;
    public String curEntryUrl;

    public PrintWriter out;

    @Override
    public void generate() throws IOException
    {
        // The cast gives access to the URL generator, which builds every link written below, and
        // to the side and maintype parameters.
        CTractionUrl url = ((CTractionUrl) context.getUrl());
        TractionUrlGenerator urlgen = url.getUrlGenerator();
        int panelsize = SimpleProperties.loadInt(context.getViewAssembly().getConfiguration(), PROP_PANEL_SIZE, 40);

        //we must have a single explicit id to proceed
        TractionId[] ids = context.getUrl().getEntries();
        if (ids.length < 1)
        {
            throw new TractionRuntimeException(i18n.core("xrefs_need_entry_exception"));
        }
        // Only the first id is used; any further ids in the URL are ignored.
        TractionId id = ids[0];

        String side = url.getParameter("side");
        out = context.getWriter();

        // Any side value other than exactly "2", a missing one included, takes the frameset branch
        // at the end. The frameset's lower frame then requests side=2, which is what reaches the
        // grid code.
        if ("2".equals(side))
        {
            try
            {
                Journal journal = context.getJournal();
                Entry msg = journal.getEntry(id, jreq);

                t = new timelinenew();

                curEntryName = id.getName();
                curEntryUrl = msg.getTitleURL(urlgen);

                // Entries without references get a shell page with one spacer row and an empty
                // header instead of the grid.
                if (msg.hasReferences())
                {

                    ReferenceSet xrefs = msg.getReferences();
                    ReferenceGrid xrefgrid = xrefs.getReferenceGrid();

                    DateFormat df = context.getViewGenUtil().getDateFormat();
                    // dates has one slot per column; formatDates nulls a slot whose text repeats
                    // the last shown date, so later code walks left to recover the date that
                    // applies.
                    String[] dates = formatDates(xrefgrid.getDates(), df);

                    ReferenceType[] types = xrefgrid.getTypes();
                    Reference[][] grid = xrefgrid.getReferences();
                    // The center column stands for the current entry. It gets no date or reference
                    // cells, only the entry and view-all cells in the outer rows and a legend cell
                    // in each type row.
                    int centerColumn = xrefgrid.getCenterColumnIndex();

                    //to get the entries that go up "before" the current node
                    //have to calculate depth of each column.
                    int[] occupied = new int[grid.length];
                    //also calculate active references per row
                    int[] active = new int[grid[0].length];
                    // Becomes true once any cell holds a reference and decides whether the
                    // footer's view-all cell is active.
                    boolean allActive = false;

                    //no rows if there are no columns
                    int xsz = grid.length;
                    // ysz is the number of reference types, taken from the length of the first
                    // column.
                    int ysz = (xsz > 0) ? grid[0].length : 0;

                    // Each pass fills occupied and active for one column. occupied[i] ends as the
                    // highest row index holding a reference in column i, or 0 if none, and
                    // active[j] counts references in row j across all columns. With references in
                    // rows 1 and 3 of a column, occupied is 3.
                    for (int i = 0; i < grid.length; i++)
                    {
                        occupied[i] = 0;
                        for (int j = 0; j < ysz; j++)
                        {
                            Reference curxref = grid[i][j];
                            if (curxref != null)
                            {
                                occupied[i] = j;
                                active[j]++;
                                allActive = true;
                            }
                        }
                    }

                    t.writeOpen(out, " " + curEntryName);
                    out.println("<!--");
                    // One hideDetailsLayer call is printed for each row that has references, named
                    // by the same active name that writeDetails later receives for that row's
                    // block.
                    for (int j = 0; j < ysz; j++)
                    {
                        ReferenceType curtype = types[j];
                        if (active[j] > 0)
                        {
                            out.println("hideDetailsLayer('" + curtype.getActiveName() + "');");
                        }
                    }
                    t.writeAfterHideAllFunc(out);

                    // Top row: date cells for the columns left of the center, then an omitted-date
                    // cell, the entry cell and another omitted-date cell, then date cells for the
                    // columns right of it. Those three middle cells line up with the empty, legend
                    // and empty cells written at the center of each type row.
                    t.writeRowBegin(out);
                    t.writeSpacerCell(out);
                    printDateCells(0, centerColumn, dates);
                    t.writeDateOmitCell(out);
                    t.writeThisEntryCell(out, NAV_FRAME, curEntryUrl, curEntryName);
                    t.writeDateOmitCell(out);
                    printDateCells(centerColumn + 1, xsz, dates);
                    t.writeSpacerCell(out);
                    t.writeRowEnd(out);

                    String[] curcolor = new String[ysz];

                    for (int j = 0; j < ysz; j++)
                    {
                        ReferenceType curtype = types[j];
                        // Colors cycle through seven values, so row 9 gets the same color as row 2
                        // (9 % 7 = 2); the array keeps them for the details blocks.
                        curcolor[j] = assignColor(j);

                        t.writeRowBegin(out);
                        t.writeSpacerCell(out);
                        for (int i = 0; i < xsz; i++)
                        {
                            Reference curxref = grid[i][j];
                            if (i == centerColumn)
                            {
                                //at center column, draw the legend cell for this row;
                                //it is only active if the row has references.
                                t.writeEmptyCell(out);
                                // The legend is active only for rows with references, the same
                                // rows whose layers were named in the hide calls.
                                if (active[j] > 0)
                                {
                                    t.writeActiveLegendCell(out, curtype.getActiveName(), curcolor[j], curtype.getActiveName());
                                }
                                else
                                {
                                    t.writeInactiveLegendCell(out, curcolor[j], curtype.getActiveName());
                                }
                                t.writeEmptyCell(out);
                            }
                            else if (curxref == null)
                            {
                                //row above the column's deepest reference: draw a line.
                                if ((j < occupied[i]) && (dates[i] != null))
                                {
                                    // A null cell above its column's deepest reference is drawn as
                                    // a line, so with references in rows 0 and 3, rows 1 and 2 get
                                    // lines and rows below 3 stay empty. Columns whose date was
                                    // collapsed to null get empty cells instead.
                                    t.writeLineCell(out, dates[i]);
                                }
                                else
                                {
                                    t.writeEmptyCell(out);
                                }
                            }
                            else
                            {

                                // The cell's label is the referenced entry's name, a colon and its
                                // description; the image follows the reference's direction through
                                // getImage.
                                t.writeFilledCell(out, curcolor[j], NAV_FRAME,
                                        curxref.getURL(urlgen),
                                        getImage(curxref.getDirection()),
                                        curxref.getTractionId().getName() + ": " + curxref.getDescription());
                            }
                        }
                        t.writeSpacerCell(out);
                        t.writeRowEnd(out);
                    }

                    // The bottom row mirrors the top row, with the view-all cell in place of the
                    // entry cell.
                    t.writeRowBegin(out);
                    t.writeSpacerCell(out);
                    printDateCells(0, centerColumn, dates);
                    t.writeDateOmitCell(out);
                    if (allActive)
                    {
                        t.writeActiveViewAllCell(out);
                    }
                    else
                    {
                        t.writeInactiveViewAllCell(out);
                    }
                    t.writeDateOmitCell(out);
                    printDateCells(centerColumn + 1, xsz, dates);
                    t.writeSpacerCell(out);
                    t.writeRowEnd(out);
                    t.writeCloseMap(out);

                    // Every details form below shares this copy of the URL, switched to the multi
                    // view type and with its record removed.
                    TractionUrl viewurl = (TractionUrl) url.copy();
                    viewurl.setType("multi");
                    viewurl.removeRec();
                    //generate details for each active row

                    String curdate = null;

                    // One details block for each row with references, in row order.
                    for (int j = 0; j < ysz; j++)
                    {
                        if (active[j] != 0)
                        {
                            ReferenceType curtype = types[j];
                            t.writeDetails(out, curtype.getActiveName(), NAV_FRAME);

                            //the center entry is not added for these two reference types
                            switch (curtype.getType())
                            {
                                // For type codes 2 and 4 the current entry's name is not written
                                // as a hidden field of the block; every other type writes it.
                                case 2:
                                    break;
                                case 4:
                                    break;
                                default:
                                    t.writeDetailsCenterHidden(out, id.getName());
                            }

                            t.writeDetailsHiddens(out, viewurl.toForm(), curtype.getActiveName());

                            //in order from the last column to the first.
                            boolean wroteView = false;
                            // Columns are visited from right to left, so the block lists
                            // references from the last date column to the first.
                            for (int i = (xsz - 1); i >= 0; i--)
                            {
                                Reference curxref = grid[i][j];

                                //use the nearest non-null date at or before this column
                                for (int d = i; d >= 0; d--)
                                {
                                    // This inner walk yields the nearest shown date at or left of
                                    // column i, and if every slot down to 0 is null, curdate ends
                                    // null. For example, dates [A, null, B, null] give A for
                                    // column 1 and B for column 3.
                                    curdate = dates[d];
                                    if (curdate != null)
                                    {
                                        break;
                                    }
                                }

                                if (curxref != null)
                                {
                                    // An author with a non-blank full name is shown as the full
                                    // name followed by getName in parentheses, otherwise as
                                    // getName alone; the combined block below uses getName only.
                                    User author = curxref.getAuthor();
                                    String fullname = author.getFullName();
                                    String curauthor;

                                    if (StringUtils.isNotBlank(fullname))
                                    {
                                        curauthor = fullname + " (" + author.getName() + ")";
                                    }
                                    else
                                    {
                                        curauthor = author.getName();
                                    }

                                    // The view section opens on the first reference, and a block
                                    // where none is printed gets writeDetailsBlank instead. A
                                    // reference whose direction is neither 1 nor 2 still opens the
                                    // view but writes no row.
                                    if (!wroteView)
                                    {
                                        wroteView = true;
                                        t.writeDetailsView(out);
                                    }
                                    if (Debug.xref.enabled())
                                    {
                                        Debug.xref.println("printing xref in " + i + "," + j + " to details");
                                    }

                                    switch (curxref.getDirection())
                                    {
                                        case 1:

                                            // For type 4, a reference whose id equals the current
                                            // entry uses the NoHidden row variant; every other
                                            // direction-1 reference uses the regular object row.
                                            if (curtype.getType() == 4
                                                && id.equals(curxref.getTractionId()))
                                            {
                                                t.writeDetailsRowObjectNoHidden(out, NAV_FRAME,
                                                    curxref.getURL(urlgen),
                                                    curcolor[j],
                                                    curxref.getTractionId().getName(),
                                                    curxref.getHtmlDescription(),
                                                    curdate, curauthor, curEntryUrl, curEntryName);
                                            }
                                            else
                                            {
                                                t.writeDetailsRowObject(out, NAV_FRAME,
                                                    curxref.getURL(urlgen),
                                                    curcolor[j],
                                                    curxref.getTractionId().getName(),
                                                    curxref.getHtmlDescription(),
                                                    curdate, curauthor, curEntryUrl, curEntryName);
                                            }

                                            t.writeDetailsRowSpacer(out);
                                            break;
                                        case 2:
                                            String showdate = curdate;
                                            // Direction-2 rows take the current entry's URL and
                                            // name before the referenced entry, the reverse of the
                                            // argument order in the object rows above.
                                            t.writeDetailsRowSubject(out, NAV_FRAME,
                                                curEntryUrl, curEntryName,
                                                showdate, curauthor, curxref.getURL(urlgen),
                                                curcolor[j],
                                                curxref.getTractionId().getName(),
                                                curxref.getHtmlDescription());
                                            t.writeDetailsRowSpacer(out);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (!wroteView)
                            {
                                t.writeDetailsBlank(out);
                            }
                            t.writeDetailsDownArrow(out);
                            t.writeDetailsClose(out);
                        }
                    }
                    //"view all"
                    boolean wroteView = false;
                    // After the per-type blocks come the instructions, the header carrying the
                    // entry's title content, and the combined block's hidden fields.
                    t.writeInstructions(out);

                    t.writeHeader(out, NAV_FRAME, curEntryUrl, curEntryName,
                        msg.getTitleItem().getContent());
                    t.writeDetailsAll(out, NAV_FRAME);

                    t.writeDetailsAllCenterHidden(out, curEntryName);
                    t.writeDetailsAllHiddens(out, viewurl.toForm());

                    // The combined block walks columns from right to left and, within a column,
                    // types in row order, tagging each row with its type's color and active name.
                    for (int i = (xsz - 1); i >= 0; i--)
                    {
                        for (int j = 0; j < ysz; j++)
                        {
                            ReferenceType curtype = types[j];
                            Reference curxref = grid[i][j];

                            //use the nearest non-null date at or before this column
                            for (int d = i; d >= 0; d--)
                            {
                                curdate = dates[d];
                                if (curdate != null)
                                {
                                    break;
                                }
                            }

                            if (curxref != null)
                            {
                                // Only the author's name is used here, without the full-name form
                                // of the per-type blocks.
                                String curauthor = curxref.getAuthor().getName();
                                if (Debug.xref.enabled())
                                {
                                    Debug.xref.println("printing xref in " + i + "," + j + " to detailsAll");
                                }

                                if (!wroteView)
                                {
                                    wroteView = true;
                                    t.writeDetailsAllView(out);
                                }

                                // Unlike the per-type blocks, there is no NoHidden case: every
                                // direction-1 reference uses the object row, and other directions
                                // write nothing.
                                switch (curxref.getDirection())
                                {
                                    case 2:
                                        String showdate = curdate;
                                        t.writeDetailsAllRowSubject(out, NAV_FRAME,
                                            curEntryUrl, curEntryName,
                                            curcolor[j], curtype.getActiveName(),
                                            showdate, curauthor, curxref.getURL(urlgen),
                                            curxref.getTractionId().getName(),
                                            curxref.getHtmlDescription());
                                        t.writeDetailsAllRowSpacer(out);
                                        break;
                                    case 1:
                                        t.writeDetailsAllRowObject(out, NAV_FRAME,
                                            curxref.getURL(urlgen),
                                            curcolor[j],
                                            curxref.getTractionId().getName(),
                                            curxref.getHtmlDescription(),
                                            curdate, curauthor, curtype.getActiveName(), curEntryUrl, curEntryName);
                                        t.writeDetailsAllRowSpacer(out);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // The blank marker is written only when no cell of the grid held a reference.
                    if (!wroteView)
                    {
                        t.writeDetailsAllBlank(out);
                    }
                    t.writeDetailsAllDownArrow(out);
                    t.writeDetailsAllClose(out);
                    t.writeClose(out);
                    out.flush();

                }
                else
                {
                    t.writeOpen(out, " " + curEntryName);
                    t.writeAfterHideAllFunc(out);
                    t.writeRowBegin(out);
                    t.writeSpacerCell(out);
                    t.writeRowEnd(out);
                    t.writeEmptyHeader(out, NAV_FRAME, curEntryUrl, curEntryName,
                        msg.getTitleItem().getContent());
                    t.writeClose(out);
                }
            }
            catch (AuthenticationException authException)
            {
                // A permission failure prints a localized message in italics and other journal
                // errors print the exception message in bold; neither is rethrown.
                out.println("<i>" + i18n.core("authmessage_no_entries_permissions") + "</i>");
            }
            catch (JournalException e)
            {
                out.println("<b>" + e.getMessage() + "</b>");
            }
        }
        else
        {
            //draw frameset: entry frame on top, references frame below

            out.print("<html><title>");
            out.print(id.getName() + " ");
            out.print(i18n.core("xrefs_framset_title_References"));
            // panelsize is the lower frame's share of the height; 25, for example, gives
            // rows="75%,25%". The value is written as read, with no range check.
            out.print("</title><frameset rows=\"" + (100 - panelsize) + "%," + panelsize + "%\">");
            out.print("<frame src=\"");
            // maintype=history makes the upper frame show the entry's history instead of the
            // single entry.
            String maintype = url.getParameter("maintype");
            if ("history".equals(maintype))
            {
                out.print(urlgen.history(null, id));
            }
            else
            {
                out.print(urlgen.singleEntry(id));
            }
            out.print("\" name=\"");
            out.print(NAV_FRAME);
            out.print("\">");
            // The lower frame's URL keeps the same entries and only sets side to 2, so its request
            // goes down the grid branch.
            TractionUrl sideUrl = (TractionUrl) url.copy();
            sideUrl.setParameter("side", "2");
            out.print("<frame src=\"");
            out.print(sideUrl);
            out.print("\" name=\"");
            out.print(XREF_FRAME);
            out.println("\"></frameset></html>");
        }
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }

    /**
     * Maps an index to one of seven hex colors by index % 7, so index 7 repeats index 0. A
     * negative index leaves a negative remainder that matches no case, and the method returns
     * #000000.
     */
    public static final String assignColor(int index)
    {
        String color = "#000000";
        switch (index % 7)
        {
            case 0:
                color = "#663333";//brown
                break;
            case 1:
                color = "#6699CC";//lightblue;
                break;
            case 2:
                color = "#336699";//darkerblue;
                break;
            case 3:
                color = "#666666";//gray
                break;
            case 4:
                color = "#999900";//gold
                break;
            case 5:
                color = "#FF9900";//orange
                break;
            case 6:
                color = "#996666";//tan;
                break;
        }
        return color;
    }

    /**
     * Direction 1 returns the hollow image; 2 and any other value keep the filled default.
     */
    public static final String getImage(int direction)
    {
        String image = IMG_OUTGOING;
        switch (direction)
        {
            case 2:
                image = IMG_OUTGOING;
                break;
            case 1:
                image = IMG_INCOMING;
                break;
        }
        return image;
    }

    /**
     * Writes one cell per column from start inclusive to end exclusive, with an omitted-date cell
     * where the collapsed date is null. generate calls it for 0..center and center+1..xsz, so the
     * center column is skipped.
     */
    public final void printDateCells(int start, int end, String[] dates)
        throws IOException
    {
        for (int i = start; i < end; i++)
        {
            if (dates[i] == null)
            {
                t.writeDateOmitCell(out);
            }
            else
            {
                t.writeDateCell(out, dates[i]);
            }
        }
    }

    /**
     * Formats each date and nulls any result that repeats the last shown text, so a run of columns
     * on the same day shows one label. prev survives null slots, so [d1, null, d1] gives [text,
     * null, null].
     */
    public static final String[] formatDates(Date[] dates, DateFormat df)
    {
        String[] ret = new String[dates.length];

        String prev = null;
        for (int i = 0; i < ret.length; i++)
        {
            if (dates[i] == null)
            {
                ret[i] = null;
            }
            else
            {
                String cur = df.format(dates[i]);
                if (cur.equals(prev))
                {
                    ret[i] = null;
                }
                else
                {
                    // Spaces become &nbsp; only in the stored result, while prev keeps the
                    // unescaped text used for comparison.
                    ret[i] = StringUtil.findReplace(cur, " ", "&nbsp;");
                    prev = cur;
                }
            }
        }
        return ret;
    }

}
