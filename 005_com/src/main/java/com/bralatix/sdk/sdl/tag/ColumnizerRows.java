package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a "Columnizer" loop.  This loop tag is normally occurs
 * within an enclosing Columnizer tag.  For each row on the currently
 * active column it executes the subtags of this tag.   
 * Each loop exposes a row/index property. 
 *
 */
public class ColumnizerRows extends LoopTag {
	public ColumnizerRows(Configuration config) {
		super(config);
	}


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Rows are taken from the column array length, which is the tallest column.
        int[][] map = (int[][]) scope.getVariable(ColumnizerTag.VAR_MAP);
        if (map != null) {
	        int row = 0;
	        // Every column array has this length, and shorter columns are padded with 0.
	        int numRows = map[0].length;
	        int max = getMaxAttribute(scope);
	
	        Scope s = scope.create(this);
	        
	        for (; row < numRows; row++) {
	        	if (!shouldContinueLoop(row, ((row+1) < numRows), s, max))
	        		break;
	        		
	            SimpleProperties.saveInt(s, ColumnizerTag.VAR_ROW, row);
	            evalChildren(s, out);
	        }
        }
    }

}
