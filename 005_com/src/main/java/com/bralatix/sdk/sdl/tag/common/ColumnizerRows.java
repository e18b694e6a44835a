package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterates over the rows of the map built by ColumnizerTag. The row count comes from the first
 * column, which is always the tallest one.
 */
public class ColumnizerRows extends LoopTag {

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // look through the scope to search for the map
        final int[][] map = (int[][]) scope.getVariable(ColumnizerTag.VAR_MAP);
        
        // short-circuit if the map is null
        if (map == null) return;
        
        // get rows
        final int numRows = map[0].length;
        // The max attribute can cap the rows before the map is exhausted.
        final int max = getMaxAttribute(scope);
        
        // create the scope
        final Scope s = scope.create(this);
        
        // The second argument tells the loop whether another row follows.
        for (int row=0; row<numRows && shouldContinueLoop(row,((row+1)<numRows),s,max); row++) {
            SimpleProperties.saveInt(s, ColumnizerTag.VAR_ROW, row);
            
            // now render the content
            evalChildren(s,out);
        }
    }

}
