package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Spreads size items across columns column-major, putting the extra items in the leftmost columns.
 * With size 7 and columns 3, the columns hold 0-2, 3-4 and 5-6, across 3 rows.
 */
public class ColumnizerTag extends Tag {
    // attribute
    public static final String ATTR_SIZE = "size";
    public static final String ATTR_COLS = "columns";
    
    // saves
    public static final String VAR_ROW = "columnizer.row";
    public static final String VAR_COL = "columnizer.column";
    public static final String VAR_IDX = "columnizer.index";
    public static final String VAR_SIZE = "columnizer.size";
    public static final String VAR_MAP = "columnizer.map";
    /**
     * This count is the tallest column's height, i.e. the number of rows.
     */
    public static final String VAR_ROWS = "columnizer.numrows";
    public static final String VAR_COLS = "columnizer.numcols";
    
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // get attribute values
        final int size = NativeTypeConversion.string2int(getAttributeValue(ATTR_SIZE,scope),0);
        final int cols = NativeTypeConversion.string2int(getAttributeValue(ATTR_COLS,scope),0);
        
        // don't output if we don't have enough data
        if ((size <= 0) || (cols <= 0)) return;
        
        // create the maps
        int     smallSize = size / cols;
        // When size divides evenly, largeSize is one more than the real row count.
        int     largeSize = smallSize+1;
        int     numLarge = size % cols;
        int     numSmall = cols - numLarge;
        int     col = 0;
        int     index = 0;

        // When there are no large columns, the rows are sized to smallSize. Unfilled cells keep
        // the default 0, and ColumnizerColumns treats that as empty except at the first row and
        // column.
        final int[][] map = new int[cols][(numSmall == cols) ? smallSize : largeSize];
        
        for (int larges=0; larges<numLarge; larges++) {
            for (int row=0; row<largeSize; row++) {
                map[col][row] = index++;
            }
            col++;
        }

        for (int smalls=0; smalls<numSmall; smalls++) {
            for (int row=0; row<smallSize; row++) {
                map[col][row] = index++;
            }
            col++;
        }
        
        // create the scope
        final Scope s = scope.create(this);
        
        // save the map
        s.setVariable(VAR_MAP,map);
        
        // save size
        SimpleProperties.saveInt(s, VAR_SIZE, size);
        // Stores the map's row count, which is smallSize when every column is small.
        SimpleProperties.saveInt(s, VAR_ROWS, map[0].length);
        SimpleProperties.saveInt(s, VAR_COLS, cols);
        
        // now render the content
        evalChildren(s,out);
    }

}
