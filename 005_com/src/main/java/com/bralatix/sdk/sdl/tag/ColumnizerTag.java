package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a "Columnizer" tag.  This grouping tag is used to arrange the enclosed
 * elements (normally a loop tag) into a specified number of columns.
 *
 * Example:
 * <columnizer size=transaction.size columns=transaction.columns>
 *  <loop id=foo>
 *     <div class=bar data-row=columnizer.row data-col=columnizer.column data-idx=columnizer.index/>
 *  </loop>
 * </columnizer>
 * 
 * Nothing is generated unless both size and columns are positive.
 * 
 *
 */
public class ColumnizerTag extends Tag {
	public ColumnizerTag(Configuration config) {
		super(config);
	}


	public static final String ATTR_SIZE = "size";
	public static final String ATTR_COLS = "columns";

    public static final String VAR_ROW = "columnizer.row";
    public static final String VAR_COL = "columnizer.column";
    public static final String VAR_IDX = "columnizer.index";
    public static final String VAR_SIZE = "columnizer.size";
    public static final String VAR_MAP = "columnizer.map";
    
    public static final String VAR_ROWS = "columnizer.numrows";
    public static final String VAR_COLS = "columnizer.numcols";
    
	
	/**
	 * Builds the column/row index map and evaluates the enclosed tags with it.
	 */
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
				
		int size = NativeTypeConversion.string2int(getAttributeValue(ATTR_SIZE, scope), 0);
		int cols = NativeTypeConversion.string2int(getAttributeValue(ATTR_COLS, scope), 0);
		if (size <= 0 || cols <= 0) {
			return;
		}
	
		// This is integer division, so floor does not change it. For example, size 7 with 3
		// columns gives smallSize 2, numLarge 1 and numSmall 2.
		int smallSize = (int) Math.floor(size / cols);
		int largeSize = smallSize + 1;
		int numLarge = size % cols;
		int numSmall = cols - numLarge;
		

		int col = 0;
		int index = 0;
		
		// Rows equal largeSize unless the size divides evenly, in which case no column gets the
		// extra row.
		int[][] map = new int[cols][numSmall == cols ? smallSize : largeSize];
		
		// Larger columns come first and are filled top to bottom. For 7 in 3 columns the map is
		// [0,1,2],[3,4,-],[5,6,-].
		for (int larges=0; larges<numLarge; larges++) {
			for (int y=0; y<largeSize; y++) {
				map[col][y] = index++;
			}
			col++;
		}
		
		for (int smalls=0; smalls<numSmall; smalls++) {
			for (int y=0; y<smallSize; y++) {
				map[col][y] = index++;
			}
			col++;
		}
		
		Scope s = scope.create(this);
		
		s.setVariable(VAR_MAP, map);
		
		SimpleProperties.saveInt(s, VAR_SIZE, size);
		// The map's row count: smallSize when the size divides evenly, else largeSize.
		SimpleProperties.saveInt(s, VAR_ROWS, map[0].length);
		SimpleProperties.saveInt(s, VAR_COLS, cols);
		
	    evalChildren(s, out);
	}
}
