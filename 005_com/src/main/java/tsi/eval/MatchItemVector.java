package tsi.eval;

import java.util.List;

import tsi.util.TsiSortedVector;

/**
 * A TsiSortedVector of MatchItem; both constructors pass false as the first argument of the
 * superclass constructor.
 */
public class MatchItemVector extends TsiSortedVector<MatchItem>
{
    @Override
    public void removeAllElements() {
		super.removeAllElements();
	}

    public MatchItemVector(final int capacity) {
		super(false, capacity);
	}

    /**
     * presorted is passed on to the superclass together with the list.
     */
    public MatchItemVector(final List<MatchItem> matches, final boolean presorted) {
    	super(false, matches, presorted);
	}
}
