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

/**
 * Reference grid: reference types * reference dates combinations. Each element in the grid is a reference to an entry made on the represented
 * date.
 */
public abstract class SdkReferenceGrid implements ReferenceGrid
{
  /**
   * Indexed [column][row]: the first index is a date column, the second a type row.
   */
  public Reference[][] grid;
  public Date[] dates;
  public ArrayList<ReferenceType> types = new ArrayList<ReferenceType>();
  /**
   * Stays 0 until a center column is added.
   */
  private int center = 0;

  public SdkReferenceGrid(ReferenceSet references, Date centerEntryDate)
  {
    // Iterates references in source order; a new column starts only when the date changes, so
    // input sorted by date gives one column per date.
    ReferenceIterator refiter = references.getAllReferences(3);

    // 1. Determine the unique types and dates
    addStandardTypes(this.types);

    // There is one unique reference per cell.
    ArrayList<Reference> refs = new ArrayList<Reference>();

    ArrayList<Date> dates = new ArrayList<Date>();

    // This provides a mapping for how the refs and dates relate.
    ArrayList<Integer> ref_columns = new ArrayList<Integer>();

    Date prevDate = null;

    boolean hasReferencesAfter = false;
    while (refiter.hasNext())
    {
      Reference ref = refiter.next();

      // new type
      ReferenceType curType = ref.getType();

      // add unique types
      int row = findMatchingRow(curType);
      // Unknown types are appended after the standard ones and take a row.
      if (row == -1)
        this.types.add(curType);

      // new date
      Date curDate = ref.getDate();

      // insert the center column before the first reference after the center entry date
      if (curDate.after(centerEntryDate) && !hasReferencesAfter)
      {
        // The center column has a null date and is inserted once, before the first reference dated
        // after the center entry.
        dates.add(null);
        this.center = dates.size() - 1;
        hasReferencesAfter = true;
      }

      // create a new column if the date is new or the same type repeats on a date
      if (curDate.equals(prevDate))
      {
        // A reference whose type the column already holds gets its own null-dated column so
        // no cell is overwritten; other types share the column.
        boolean typeInColumn = false;
        for (int j = refs.size() - 1; j >= 0 && ref_columns.get(j) == dates.size() - 1; j--)
        {
          if (refs.get(j).getType().getUniqueId() == curType.getUniqueId())
            typeInColumn = true;
        }
        if (typeInColumn)
          dates.add(null);
      }
      else
        dates.add(ref.getDate());

      // add reference to the unique refs
      refs.add(ref);
      // Records the column now so the reference can be placed once the types are known.
      ref_columns.add(dates.size() - 1);
      prevDate = curDate;
    }

    // Sorting changes row order, so rows are looked up again in step 3 instead of using the
    // indexes found during the scan.
    Collections.sort(this.types);
    // only insert center if we have any dates and nothing after that (otherwise the center line will become visible)
    if (this.center == 0 && dates.size() > 0 && hasReferencesAfter == false)
    {
      // With no later references the center goes last; a center already added at column 0 fails
      // the check and is not repeated.
      dates.add(null);
      this.center = dates.size() - 1;
    }

    // 2. Create the fixed-size matrix of reference types x dates
    this.dates = dates.toArray(new Date[dates.size()]);
    this.grid = new Reference[this.dates.length][this.types.size()];

    // 3. Map the references into the table.
    for (int i = 0; i < refs.size(); ++i)
    {
      Reference ref = refs.get(i);
      int row = findMatchingRow(ref.getType());
      // Every type was added above, so row is never -1 here.
      this.grid[ref_columns.get(i)][row] = ref;
    }
  }

  /**
   * Standard types always get rows, even ones with no references.
   */
  private void addStandardTypes(ArrayList<ReferenceType> types)
  {
    // controls order in which standard reference types are added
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
   * Matches on unique id, not identity; returns -1 if the type is absent.
   */
  private int findMatchingRow(ReferenceType type)
  {
    long uniqueId = type.getUniqueId();
    for (int i = 0; i < this.types.size(); ++i)
    {
      if (uniqueId == types.get(i).getUniqueId())
        return i;
    }
    return -1;
  }

  @Override
  public int getCenterColumnIndex()
  {
    return this.center;
  }

  @Override
  public final ReferenceIterator getReferencesFast(int typeIndex, int direction)
  {
    ReferenceGridRowIterator_ ret = new ReferenceGridRowIterator_(this.grid, typeIndex, direction);
    // An index out of range leaves the main type unset, but the iterator is still returned.
    if (typeIndex >= 0 && typeIndex < this.types.size())
    {
      ReferenceType from = this.types.get(typeIndex);
      ret.setMainType(from);
    }
    ret.reset();
    return ret;
  }

  @Override
  public final Date[] getDates()
  {
    return this.dates;
  }

  @Override
  public final ReferenceType[] getTypes()
  {
    return this.types.toArray(new ReferenceType[types.size()]);
  }

  @Override
  public final Reference[][] getReferences()
  {
    return this.grid;
  }

  @Override
  public final ReferenceIterator getReferences(int referenceTypeMask, int direction)
  {
    return new ReferenceGridIterator_(this.grid, referenceTypeMask, direction);
  }

  @Override
  public final ReferenceIterator getReferences(ReferenceType type, int direction)
  {
    // fast version
    return getReferencesFast(findMatchingRow(type), direction);
  }

  public abstract ReferenceType createStandardType(ReferenceTypeCode typeCode);
}
