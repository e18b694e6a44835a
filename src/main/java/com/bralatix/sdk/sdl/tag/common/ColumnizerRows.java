package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops over the rows of the column map and saves the current row
 * for nested tags.
 *
 */
public class ColumnizerRows extends LoopTag {

    public ColumnizerRows(Configuration parent) {
        super(parent);
    }

    @Override
    public void eval(Scope iScope, PrintWriter iWriter)
            throws IOException {
        // The map comes from the enclosing ColumnizerTag; outside one it is null and nothing
        // renders.
        int[][] theMap = (int[][]) iScope.getVariable(ColumnizerTag.VAR_MAP);
        if (theMap == null) {
            // uh oh!
            return;
        }
        
        // Every column array has the same length, so column 0 gives the row count.
        int theMaxRow = theMap[0].length;

        int theMax = getMaxAttribute(iScope);
        // A child scope keeps the row variable local to this loop.
        Scope theLocalScope = iScope.create(this);

        // loop over rows and set the iteration number in the row 
        for (int i=0; i<theMaxRow && shouldContinueLoop(i, (i+1 < theMaxRow), theLocalScope, theMax); i++) {
            // save the row
            SimpleProperties.saveInt(theLocalScope, ColumnizerTag.VAR_ROW, i);
            
            evalChildren(theLocalScope, iWriter);
        }
    }
}
