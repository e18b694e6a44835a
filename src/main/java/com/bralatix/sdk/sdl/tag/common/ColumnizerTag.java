package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag that splits its body into N roughly-equal columns; each
 * column is not necessarily the same height as the others, but the columns
 * are all within +-1 of each other in height.
 * 
 * The columnizer uses the variables columnizer.(row|column|index) for the
 * loops that do actual evaluation of body rows, columns and indexes.
 *
 */
public class ColumnizerTag extends Tag {
    
    // attribute constants
    public static final String ATTR_SIZE = "size";
    public static final String ATTR_COLS = "columns";
    
    // namespace constants
    public static final String VAR_ROW = "columnizer.row";
    public static final String VAR_COL = "columnizer.column";
    public static final String VAR_IDX = "columnizer.index";
    public static final String VAR_SIZE = "columnizer.size";
    public static final String VAR_MAP = "columnizer.map";
    public static final String VAR_ROWS = "columnizer.numrows";
    public static final String VAR_COLS = "columnizer.numcols";

    public ColumnizerTag(Configuration parent) {
        super(parent);
    }

    /**
     * Worked example: size 7, columns 3 gives sizes 3,2,2. The columns get indexes 0-2, 3-4 and
     * 5-6, and there are 3 rows.
     */
    @Override
    public void eval(Scope iScope, PrintWriter iWriter)
            throws IOException {
        
        // basic algorithm here: create a column map that has size 
        // equal to the column count; the first (size % columns) columns
        // get one slot more than the rest.
        int theSize = NativeTypeConversion.string2int(getAttributeValue(ATTR_SIZE, iScope), 0);
        int theForcedCount = NativeTypeConversion.string2int(getAttributeValue(ATTR_COLS, iScope), 0);
        
        // A missing or non-positive size or column count renders nothing at all, not even the
        // body.
        if (theSize > 0 && theForcedCount > 0) {
            int theSmallerSize = theSize / theForcedCount;
            int theLargerSize = theSmallerSize + 1;
            int theLargerCount = theSize % theForcedCount;
            int theSmallerCount = theForcedCount - theLargerCount;
            int theCount = 0;
            int theIdx=0;
            // rows use the larger column size unless all columns are the same size
            int[][] theMap = new int[theForcedCount][theSmallerCount == theForcedCount ? theSmallerSize : theLargerSize];
            
            // first put in all the larger columns
            for (int i=0, theMax=theLargerCount; i<theMax; i++, theCount++) {
                for (int j=0, theMax2=theLargerSize; j<theMax2; j++, theIdx++) {
                    theMap[theCount][j] = theIdx;
                }
            }
            
            // now put in all the smaller columns
            for (int i=0, theMax=theSmallerCount; i<theMax; i++, theCount++) {
                for (int j=0, theMax2=theSmallerSize; j<theMax2; j++, theIdx++) {
                    theMap[theCount][j] = theIdx;
                }
            }
            
            // now save things
            Scope theScope = iScope.create(this);
            
            theScope.setVariable(VAR_MAP, theMap);
            SimpleProperties.saveInt(theScope, VAR_SIZE, theSize);
            // The stored row count matches the map: the larger size only when columns differ.
            // For 6 in 3 this says 2 rows, as the map has.
            SimpleProperties.saveInt(theScope, VAR_ROWS, theMap[0].length);
            SimpleProperties.saveInt(theScope, VAR_COLS, theForcedCount);
            
            evalChildren(theScope, iWriter);
        }
    }

}
