package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

/**
 * Walks a grid from the highest X and Y index down to 0, yielding only non-null references whose
 * direction and type bits both overlap the masks given.
 */
public class ReferenceGridIterator_ extends AbstractReferenceIterator {
	protected Reference[][] grid_;
	protected int nextX_ = -1;
	protected int nextY_ = -1;
	protected int referenceTypeMask_ = 0;
	protected int direction_ = 0;
    /**
     * Constructor method for ReferenceGridIterator_.
     */
    public ReferenceGridIterator_(Reference[][] grid, int referenceTypeMask, int direction) {
		grid_ = grid;
		referenceTypeMask_ = referenceTypeMask;
		direction_ = direction;
		reset();
    }
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#hasNext()
     */
	public boolean hasNext() {
		// nextX_ is set to -1 only when no further match exists, so it alone marks exhaustion.
		return (nextX_ != -1);
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#nextReference()
     */
	public Reference nextReference() {
		Reference ret = null;
		if (hasNext()) {
			ret = grid_[nextX_][nextY_];
			// Resumes one Y below the reference just returned, so the current cell is never
			// yielded twice.
			findNextIndex(nextX_, nextY_ - 1);	// advance the pointer
		}
		return ret;
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#copy()
     */
	public ReferenceIterator copy() {
		return new ReferenceGridIterator_(grid_, referenceTypeMask_, direction_);
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#reset()
     */
	public void reset() {
		if (grid_.length > 0) {
			// Every row is taken to have the length of grid_[0]; a shorter inner array would throw
			// here or in findNextIndex.
			findNextIndex(grid_.length - 1, grid_[0].length - 1);
		} else {
			nextX_ = -1;
		}
	}

    // find the next X index starting at the lastX index.  If lastX
    // has no references of the stated type, we move on to the next one.
	protected void findNextIndex(int lastX, int nextY) {
    	// Once the first X column is scanned from nextY down, Y restarts at the top for each lower
    	// X.
    	for (int i = lastX; i >= 0; i--) {
    		for (int j = nextY; j >= 0; j--) {
				Reference cur = grid_[i][j];
				if (cur != null) {
					if ((cur.getDirection() & direction_) != 0) {
						if ((cur.getType().getType() & referenceTypeMask_) != 0) {
							nextX_ = i;
							nextY_ = j;
							return;
						}
					}
				}
    		}
    		// Resuming from a negative nextY skips the rest of column i and continues with column
    		// i-1 from its top.
    		nextY = grid_[0].length - 1;
    	}
		nextX_ = -1;
		nextY_ = -1;
	}

    /** 
     * @see java.util.Iterator#next()
     */
	public Reference next() {
		return nextReference(); 
	}
	

} // fim da classe ReferenceGridIterator_
