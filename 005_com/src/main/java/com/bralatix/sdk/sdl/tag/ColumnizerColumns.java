package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates a "Columnizer" loop.  This loop tag is normally occurs
 * within an enclosing Columnizer tag.  For each column value
 * in the active row it executes the subtags of this tag.   
 * Each loop exposes a column/index property. 
 *
 */
public class ColumnizerColumns extends LoopTag {
	public ColumnizerColumns(Configuration config) {
		super(config);
	}


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // map is indexed [column][row]. All columns share the row length of map[0].
        int[][] map = (int[][]) scope.getVariable(ColumnizerTag.VAR_MAP);
        
        if (map != null) {
        	int numRows = map[0].length;
        	int row = SimpleProperties.loadInt(scope, ColumnizerTag.VAR_ROW, -1);
        	
        	// This only produces output when run inside a rows loop that has set a valid row.
        	if (row > -1 && row < numRows) {
	        	int column = 0;
	        	int numColumns = map.length;        	
	            int max = getMaxAttribute(scope);
	
		        Scope s = scope.create(this);
		        	
		        for (; column < numColumns; column++) {
		        	if (!shouldContinueLoop(column, ((column+1) < numColumns), s, max))
		        		break;
	        		
		            SimpleProperties.saveInt(s, ColumnizerTag.VAR_COL, column);
		
		        	// cells past the end of a short column are marked empty
		        	int index = map[column][row];
		            // Unfilled array cells stay 0. Only cell [0][0] really holds element 0, so any
		            // other 0 means an empty slot.
		            if (index==0 && (column>0||row>0)) {
			        	index = -1;
		            }
		            
		            SimpleProperties.saveInt(s, ColumnizerTag.VAR_IDX, index);
		            evalChildren(s, out);
		        }
        	}
        }
    }

}
