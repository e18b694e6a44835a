package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops over the slots in the current row of the columns.
 *
 */
public class ColumnizerColumns extends LoopTag {

    public ColumnizerColumns(Configuration parent) {
        super(parent);
    }

    @Override
    public void eval(Scope iScope, PrintWriter iWriter)
            throws IOException {
        // The map is indexed [column][row]; its inner length is the row count shared by all
        // columns.
        int[][] theMap = iScope.getVariable(ColumnizerTag.VAR_MAP, int[][].class);
        if (theMap == null) {
            // uh oh!
            return;
        }
        
        // now based on the current row (saved), find
        // all the columns we have to evaluate
        int theMaxRow = theMap[0].length;
        // Without a saved row (-1) or with one out of range, nothing is evaluated.
        int theRow = SimpleProperties.loadInt(iScope, ColumnizerTag.VAR_ROW, -1);
        if (theRow > -1 && theRow < theMaxRow) {
            int theMaxCol = theMap.length;
    
            int theMax = getMaxAttribute(iScope);
            Scope theLocalScope = iScope.create(this);
    
            // loop over columns and look up the internal index in the map
            for (int i=0; i<theMaxCol && shouldContinueLoop(i, (i+1 < theMaxCol), theLocalScope, theMax); i++) {
                // save it
                SimpleProperties.saveInt(theLocalScope, ColumnizerTag.VAR_COL, i);
                // save the index
                int theIdx = theMap[i][theRow];
                // Slots never filled keep the array default of 0, and index 0 is real only at
                // column 0, row 0. For size 5 in 3 columns, column 2 holds [4, 0], and that row-1
                // zero becomes -1.
                if (theIdx == 0 && (i > 0 || theRow > 0)) {
                    // 0 is only a valid index at row-0/column-0; anywhere
                    // else it marks an empty slot
                    theIdx = -1;
                }
                SimpleProperties.saveInt(theLocalScope, ColumnizerTag.VAR_IDX, theIdx);
                
                evalChildren(theLocalScope, iWriter);
            }
        }
    }
}
