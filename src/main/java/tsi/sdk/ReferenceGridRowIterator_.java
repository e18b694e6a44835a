package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

/**
 * Yields the matching references of one Y index (the row), from the highest X index down to 0,
 * filtered by direction only.
 */
public class ReferenceGridRowIterator_ extends AbstractReferenceIterator {
	protected Reference[][] grid_;
	protected int row_;
	protected int nextIndex_ = -1;
	protected int direction_ = 0;
    /**
     * Constructor method for ReferenceGridRowIterator_.
     */
    public ReferenceGridRowIterator_(Reference[][] grid, int row, int direction) {
		grid_ = grid;
		row_ = row;
		direction_ = direction;
		reset();
    }
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#hasNext()
     */
	public boolean hasNext() {
		// -1 means exhausted; reset() and advancing set it.
		return (nextIndex_ != -1);
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#nextReference()
     */
	public Reference nextReference() {
		Reference ret = null;
		if (hasNext()) {
			ret = grid_[nextIndex_][row_];
			// Passing nextIndex_ - 1 keeps the search from finding the same cell again.
			nextIndex_ = findNextIndex(nextIndex_ - 1);	// advance the pointer
		}
		return ret;
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#copy()
     */
	public ReferenceIterator copy() {
		return new ReferenceGridRowIterator_(grid_, row_, direction_);
	}
    
    /** 
     * @see com.bralatix.sdk.iter.ReferenceIterator#reset()
     */
	public void reset() {
		// An empty grid gives -1 straight away, so hasNext() is false.
		nextIndex_ = findNextIndex(grid_.length - 1);
	}

    // find the next X index at or below lastIndex whose reference in this
    // row matches the direction; -1 if there is none.
	protected int findNextIndex(int lastIndex) {
		// A row of -1 matches nothing, so the iterator is empty.
		if (row_ != -1) {
			for (int i = lastIndex; i >= 0; i--) {
				Reference cur = grid_[i][row_];
				if (cur != null) {
					if ((cur.getDirection() & direction_) != 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}

    /** 
     * @see java.util.Iterator#next()
     */
	public Reference next() {
		return nextReference(); 
	}
	

} // fim da classe ReferenceGridRowIterator_
