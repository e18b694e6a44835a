package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops over the columns of the current row, publishing each column and its item index. It relies
 * on an enclosing ColumnizerTag for the map and a ColumnizerRows for the row.
 */
public class ColumnizerColumns extends LoopTag {
    
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // look through the scope to search for the map
        final int[][] map = scope.getVariable(ColumnizerTag.VAR_MAP,int[][].class);

        // short-circuit if the map is null
        if (map == null) return;

        // get rows
        final int numRows = map[0].length;
        // A missing row variable defaults to -1, which fails the range check below, so nothing
        // renders outside a row loop.
        final int row = SimpleProperties.loadInt(scope,ColumnizerTag.VAR_ROW,-1);

        // short-circuit if the row isn't valid
        if ((row <= -1) || (row >= numRows)) return;

        // get cols
        final int numColumns = map.length;

        // get max for looping
        final int max = getMaxAttribute(scope);

        // create the scope
        final Scope s = scope.create(this);

        // loop through columns
        for (int column=0; column<numColumns && shouldContinueLoop(column,((column+1) < numColumns),s,max); column++) {
            // save column value
            SimpleProperties.saveInt(s, ColumnizerTag.VAR_COL, column);

            // get index value from map
            int index = map[column][row];

            // index 0 is only valid in the first column and the first row;
            // anywhere else it marks an unfilled cell
            if ((index == 0) && ((column > 0) || (row > 0))) {
                // mark the cell as empty
                index = -1;
            }

            // save the index
            SimpleProperties.saveInt(s, ColumnizerTag.VAR_IDX, index);

            // evaluate all children
            evalChildren(s,out);
        }
    }

}
