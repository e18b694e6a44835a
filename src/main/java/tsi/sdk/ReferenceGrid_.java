package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.view.XRef;
import tsi.view.XRefPanel;
import tsi.view.XRefVerb;

/**
 * Wraps an XRefPanel snapshot: the panel's dates, verbs and cell grid are copied once at
 * construction and are not refreshed afterwards.
 */
public class ReferenceGrid_ implements ReferenceGrid {
    private final TsiDbJournalInfo journalInfo;
    private final JournalRequest_ jreq;
    private final Entry_ entry;

    /**
     * Grid for holding references. Grid will be presented as x for columns and y for rows.
     * <p>
     * Internal structure is: grid[column index][row index]
     * <p>
     * Indicies will always align with the arrays of columns and types.
     * <p>
     * Grid with just center is treated as an empty grid.
     */
    public Reference_[][] grid;

    /**
     * The row types associated with this reference grid. Each index in this array
     * matches the row index in the grid.
     */
    public ReferenceType_[] types;

    /**
     * Array of dates for each column.
     */
    private Date[] dates_;

    /**
     * Index of the center column
     */
    private int center_ = 0;

    /**
     * Fully qualified id of center
     */
    private long centerfqid_ = 0;

    /**
     * True if this grid has references
     */
    private boolean hasRefs_ = false;

    public ReferenceGrid_(TsiDbJournalInfo journalInfo, Entry_ entry, XRefPanel panel, JournalRequest_ jreq) {
        this.journalInfo = journalInfo;
        this.entry = entry;
        this.jreq = jreq;
        init(panel);
    }

    private void init(XRefPanel panel) {
        centerfqid_ = panel.center;
        Vector<Date> pdates = panel.columnDateObjects;
        if (pdates == null) {
            dates_ = new Date[0];
        } else {
            dates_ = new Date[pdates.size()];
            pdates.copyInto(dates_);
        }

        ArrayList<XRefVerb> verbs = panel.verbs != null ? panel.verbs.data() : null;
        if (verbs == null) {
            types = new ReferenceType_[0];
        } else {
            int sz = verbs.size();
            types = new ReferenceType_[sz];
            for (int j = 0; j < sz; j++) {
                // Row j of the grid takes its type from verb j, so the verb list and the grid's
                // row count have to line up.
                types[j] = journalInfo.atoms().getReferenceType(verbs.get(j));
            }
        }

        XRef[][] oldgrid = panel.grid;
        // A null or zero-length panel grid produces an empty grid, and center_ keeps its default
        // of 0.
        if (oldgrid == null || oldgrid.length == 0) {
            grid = new Reference_[0][0];
        } else {
            int xsz = oldgrid.length;
            // The row count is read from column 0, so every column is assumed to be as tall as the
            // first one.
            int ysz = oldgrid[0].length;
            grid = new Reference_[xsz][ysz];
            for (int j = 0; j < ysz; j++) {
                for (int i = 0; i < xsz; i++) {
                    XRef cur = oldgrid[i][j];
                    if (cur == null) {
                        grid[i][j] = null;
                    } else if (cur.type() == 1) {
                        // the center cell marks the center column
                        grid[i][j] = null;
                        // Only the center cell's column is recorded and the cell itself stays
                        // null, so a grid holding nothing but the center reports hasReferences()
                        // as false.
                        center_ = i;
                    } else {
                        // Indexes types[j], so a grid with more rows than verbs throws
                        // ArrayIndexOutOfBoundsException here.
                        grid[i][j] = new Reference_(cur, types[j], jreq);
                        hasRefs_ = true;
                    }
                }
            }
        }
    }

    @Override
    public final ReferenceIterator getReferencesFast(int typeIndex, int direction) {
        // An out-of-range typeIndex, for example -1 from getTypeIndex, still yields the plain row
        // iterator with no main type set.
        ReferenceGridRowIterator_ candidate = new ReferenceGridRowIterator_(getReferences(), typeIndex, direction);
        ReferenceIterator ret = candidate;
        //puts in the extra options.
        if (typeIndex >= 0 && typeIndex < types.length) {
            candidate.setMainType(types[typeIndex]);
            if (types[typeIndex].getCode() == ReferenceTypeCode.RECLASSIFIES) {
                // Reclassification rows are wrapped and resolved against the center entry's fqid.
                ret = new ReclassificationIterator_(centerfqid_, ret, jreq);
            } else if (types[typeIndex].getCode() == ReferenceTypeCode.PARENTS) {
                ret = SdkParentReferenceIterator.create(entry, ret, jreq);
            }
        }
        return ret;
    }

    @Override
    public final ReferenceIterator getReferences(int referenceTypeMask, int direction) {
        return new ReferenceGridIterator_(getReferences(), referenceTypeMask, direction);
    }

    @Override
    public final ReferenceIterator getReferences(ReferenceType type, int direction) {
        return getReferencesFast(getTypeIndex(type), direction);
    }

    private int getTypeIndex(ReferenceType type) {
        for (int i = 0; i < types.length; i++) {
            // The first pass matches by unique id, since that is what equals compares.
            if (types[i].equals(type)) {
                return i;
            }
        }
        // fall back to matching by verb; an invalid type has no verb and matches nothing
        if (type.getVerb() != null) {
            String verb = type.getVerb();
            for (int i = 0; i < types.length; i++) {
                if ((verb.equals(types[i].getVerb()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public final List<Date> getDates() {
        // Both list views are read-only, but they are backed by the internal arrays.
        return Collections.unmodifiableList(Arrays.asList(dates_));
    }

    @Override
    public final List<? extends ReferenceType> getTypes() {
        return Collections.unmodifiableList(Arrays.asList(types));
    }

    @Override
    public final Reference[][] getReferences() {
        // Returns the internal array without copying it, so changes made by a caller show up in
        // this grid.
        return grid;
    }

    @Override
    public final int getCenterColumnIndex() {
        return center_;
    }

    /**
     * True if this grid has any references other than the center.
     */
    public final boolean hasReferences() {
        return hasRefs_;
    }
}
