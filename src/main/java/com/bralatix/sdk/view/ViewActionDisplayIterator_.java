package com.bralatix.sdk.view;

import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;

abstract class ViewActionDisplayIterator_ extends GenericTractionIterator<ViewActionDisplay> implements ViewActionDisplayIterator {
	// Index of current action
	private int curindex = 0;
	// The actions to iterate over
	private ViewActionDisplay[] actionDisplays = null;
	// Index of default action
	private int defaultActionIndex = 0;
	// Contains the next object from the list
	private ViewActionDisplay next = null;
	// Index of the display last returned by next(), or -1
	private int lastindex = -1;
	protected TractionView view;

	public abstract boolean includeAction(ViewActionDisplay cur);

	protected ViewActionDisplayIterator_(ViewActionDisplay[] actionDisplays, int defaultActionIndex) {
	    this(actionDisplays, defaultActionIndex, null);
    }

	protected ViewActionDisplayIterator_(ViewActionDisplay[] actionDisplays, int defaultActionIndex, TractionView view) {
		this.actionDisplays = actionDisplays;
		this.defaultActionIndex = defaultActionIndex;
		this.view = view;
		reset();
	}

	/**
	 * Advances curindex past every skipped display, so curindex - 1 is always the index of the
	 * display last examined.
	 */
	private ViewActionDisplay findNext() {
		ViewActionDisplay cur;

		while (curindex < actionDisplays.length) {
			cur = actionDisplays[curindex++];

			if (includeAction(cur)) {
			    return cur;
            }
		}

		return null;
	}

	public ViewActionDisplayIterator_() {
		reset();
	}
	
    public final boolean isDefaultAction() {
    		// Valid right after next(): reports whether the display last returned is the default.
    		return defaultActionIndex == lastindex;
	}

    public final boolean hasNext() {
		return (next != null);
	}
	
	public final ViewActionDisplay nextViewActionDisplay() {
		ViewActionDisplay ret = next;
		lastindex = (ret != null) ? curindex - 1 : -1;
		next = findNext();
		return ret;
	}
	
	public final ViewActionDisplay next() {
		return nextViewActionDisplay();
	}
	
	public final void reset() {
		// Rescans from the start and prefetches the first included display, so hasNext() is
		// correct immediately.
		curindex = 0;
		lastindex = -1;
		next = findNext();
	}

	/**
	 * The copy iterates over the same displays from the start.
	 */
	@Override
	public final ViewActionDisplayIterator copy() {
		return copyOf(actionDisplays, defaultActionIndex, view);
	}

	/**
	 * Creates an iterator of the same kind over <code>actionDisplays</code>.
	 */
	protected abstract ViewActionDisplayIterator_ copyOf(ViewActionDisplay[] actionDisplays, int defaultActionIndex, TractionView view);
}
