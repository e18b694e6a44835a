package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.ReferenceIterator;

/**
   Inner iterator class that iterates thru all references found in a
   ReferenceGrid.
   <p>Clients should use the ReferenceIterator "hasNext" and "nextReference"
   methods to iterate references.
*/
public class ReferenceAllIterator_ extends ReferenceIterator {
    /**
     * Walks the grid from the last column and last row backwards; nextX_ of -1 means exhausted.
     */
    protected Reference_[][] grid_ = null;
    /**
     * -1 when there is no next reference; the constructor moves it to the first one.
     */
    protected int nextX_ = -1;
    protected int nextY_ = -1;
    
    /**
       Creates a new iterator over the grid.
    */    
    public ReferenceAllIterator_(ReferenceGrid_ grid) {
        grid_ = grid.grid;
        reset();
    }
    
    /**
     * returns true if there are more references
     */
    public boolean hasNext() {
        return nextX_ != -1;
    }

    /**
       Gets the next reference.
       @return the reference or null if none exists
    */    
    public Reference nextReference() {
        Reference ret = null;
        if (hasNext()) {
            ret = grid_[nextX_][nextY_];            
            // Continues from the slot before the one just returned; nextY_-1 may be -1, which the
            // inner loop skips and rolls over to the previous column.
            findNextIndex(nextX_, nextY_-1);   
        }    
        return ret;
    }
    
    /**
       Sets the iterator back to the first reference in the iterator.
    */    
    public void reset() {
        if (grid_.length > 0) {
            // Assumes every column has the same row count as column 0, because the rollover below
            // resets to that length.
            findNextIndex(grid_.length-1, grid_[0].length-1); 
        }
        else {
            nextX_ = -1;
        }
    }    

    /**
       Finds x and y of the next non-null reference, searching backwards
       from the given position; sets both to -1 if there is none.
    */    
    protected void findNextIndex(int lastX, int nextY) {
        for (int i=lastX; i>=0; --i) {
            for (int j=nextY; j>=0; --j) {
                if (grid_[i][j] != null) {
                    nextX_ = i;
                    nextY_ = j;
                    return;
                }
            }
            // After the first column searched, later columns start from their last row.
            nextY = grid_[0].length-1;
        }
        nextX_ = -1;
        nextY_ = -1;
    }
    
    // required by the Iterator class
    
    public Reference next() {
        return nextReference();
    }
}
