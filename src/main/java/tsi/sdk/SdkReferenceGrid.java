package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
A ReferenceGrid built by scanning a ReferenceSet and putting the references
into a grid by type (rows) and date (columns). A null date column marks the
center point relative to the given center entry date.
*/

public abstract class SdkReferenceGrid implements ReferenceGrid
{

    /**
     * Indexed as grid[column][row]: the first index is the date column, the second the type row
     * from types.
     */
    public Reference[][] grid;
    public List<Date> dates;
    public ArrayList<ReferenceType> types = new ArrayList<ReferenceType>();
    
    /**
     * Index of the null column that marks the center date. Stays 0 when no reference is returned.
     */
    private int center = 0;
    
    public SdkReferenceGrid(ReferenceSet references, Date centerEntryDate)
    {

        // Comments below assume the iterator returns references in date order. Columns are
        // appended in arrival order and never sorted.
        ReferenceIterator refiter = references.getAllReferences(Reference.DIRECTION_BOTH);

        // Standard types are added first, so every grid has their rows even when no reference of
        // that type exists.
        addStandardTypes(types);

        ArrayList<Reference> refs = new ArrayList<Reference>();
        ArrayList<Date> dates = new ArrayList<Date>();
        ArrayList<Integer> ref_columns = new ArrayList<Integer>();

        Date prevDate = null;
        boolean hasReferencesAfter = false;

        while (refiter.hasNext())
        {
            Reference ref = refiter.next();

            // See if the type exists in the list and if it doesn't then add it.
            ReferenceType curType = ref.getType();
            if (findMatchingRow(curType) == -1)
            {
                types.add(curType);
            }

            Date curDate = ref.getDate();

            // The comparison is strict, so a reference dated exactly at the center date falls
            // before the center column.
            if (curDate.after(centerEntryDate) && !hasReferencesAfter)
            {
                // The first reference after the center date gets a null date
                // column in front of it, which marks the center.
                dates.add(null);
                center = dates.size() - 1;
                hasReferencesAfter = true;
            }

            // Same-date references share a column unless the column already holds one of the same
            // type. For example, two comments at 10:00 get a second column whose date is null.
            if (curDate.equals(prevDate))
            {
                // Types are compared by unique ID, not by identity. Only references already placed
                // in the current column are checked.
                boolean typeInColumn = false;
                for (int j = refs.size() - 1; j >= 0 && ref_columns.get(j) == dates.size() - 1; j--)
                {
                    if (refs.get(j).getType().getUniqueId() == curType.getUniqueId())
                    {
                        typeInColumn = true;
                    }
                }
                if (typeInColumn)
                {
                    dates.add(null);
                } // if there are two of the same type with the same date then
                  // we start a new column on that date
            }
            else
            {
                dates.add(ref.getDate());
            }

            refs.add(ref);
            // Remember the column now. The row is worked out after types is sorted.
            ref_columns.add(dates.size() - 1);

            prevDate = curDate;
        }

        // Sorting reorders rows after insertion, so rows are looked up again below rather than
        // remembered.
        Collections.sort(types);

        // The center check also fails when the center column was legitimately placed at index 0,
        // for example when the first reference is already after the center date. That case is kept
        // because hasReferencesAfter is true.
        if (center == 0 && !dates.isEmpty() && !hasReferencesAfter)
        {
            // No reference is after the center date, so the null center
            // column goes at the end.
            dates.add(null);
            center = dates.size() - 1;
        }

        this.dates = dates;

        // One column per date, one row per type; empty cells stay null.
        grid = new Reference[this.dates.size()][types.size()];
        
        for (int i = 0; i < refs.size(); i++)
        {
            Reference ref = refs.get(i);
            int row = findMatchingRow(ref.getType());
            // Two same-type references in one column cannot happen, because of the new-column rule
            // above. A different type overwrites nothing.
            grid[ref_columns.get(i)][row] = ref;
        }
    }

    private void addStandardTypes(ArrayList<ReferenceType> types)
    {
        // The standard types always get rows, in this fixed order.
        addStandardType(types, ReferenceTypeCode.UPDATES);
        addStandardType(types, ReferenceTypeCode.RECLASSIFIES);
        addStandardType(types, ReferenceTypeCode.REFERENCES);
        addStandardType(types, ReferenceTypeCode.EMAILS);
        addStandardType(types, ReferenceTypeCode.COMMENTS);
        addStandardType(types, ReferenceTypeCode.TRACKBACKS);
        addStandardType(types, ReferenceTypeCode.PINGS);
        addStandardType(types, ReferenceTypeCode.PAGENAME_ADDS);
        addStandardType(types, ReferenceTypeCode.PUBLISHES);
        addStandardType(types, ReferenceTypeCode.LOCKS);
        addStandardType(types, ReferenceTypeCode.HIDES);
        addStandardType(types, ReferenceTypeCode.PARENTS);
    }

    private void addStandardType(ArrayList<ReferenceType> types, ReferenceTypeCode typeCode)
    {
        types.add(createStandardType(typeCode));
    }

    /**
     * Returns the row for the matching reference type, or -1 if not found.
     * Types are matched by unique ID.
     */
    private int findMatchingRow(ReferenceType type)
    {
        long uniqueId = type.getUniqueId();
        for (int i = 0; i < types.size(); i++)
        {
            if (uniqueId == types.get(i).getUniqueId())
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCenterColumnIndex()
    {
        return center;
    }

    @Override
    final public ReferenceIterator getReferencesFast(int typeIndex, int direction)
    {
        ReferenceGridRowIterator_ ret = new ReferenceGridRowIterator_(grid, typeIndex, direction);

        // An out-of-range index, including -1 from findMatchingRow, still yields an iterator, just
        // without a main type.
        if (typeIndex >= 0 && typeIndex < types.size())
        {
            ret.setMainType(types.get(typeIndex));
        }

        ret.reset();

        return ret;
    }

    @Override
    final public List<Date> getDates()
    {
        return Collections.unmodifiableList(dates);
    }

    @Override
    final public List<? extends ReferenceType> getTypes()
    {
        return Collections.unmodifiableList(types);
    }

    @Override
    final public Reference[][] getReferences()
    {
        // The live array is returned, so callers see and can change the grid itself.
        return grid;
    }

    @Override
    final public ReferenceIterator getReferences(int referenceTypeMask, int direction)
    {
        return new ReferenceGridIterator_(grid, referenceTypeMask, direction);
    }

    @Override
    final public ReferenceIterator getReferences(ReferenceType type, int direction)
    {
        // An unknown type becomes index -1, which getReferencesFast passes through without a main
        // type.
        return getReferencesFast(findMatchingRow(type), direction);
    }

    public abstract ReferenceType createStandardType(ReferenceTypeCode typeCode);
}
