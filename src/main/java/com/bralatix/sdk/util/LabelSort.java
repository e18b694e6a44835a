package com.bralatix.sdk.util;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;

import java.util.Comparator;

/**
 * Contains Custom SDK Label Sort methods
 * 
 */
public final class LabelSort {
	
	private LabelSort() {
		//
	}
	
	public static final Comparator<Label> NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST_ORDER = new LabelDisplayComparator(true, true);
	public static final Comparator<Label> TODO_DONE_FIRST_ORDER = new LabelDisplayComparator(false, true);
	public static final Comparator<Label> NAME_ALPHABETICAL_ASCENDING_ORDER = new LabelDisplayComparator(true, false);
	public static final Comparator<Label> DISPLAY_NAME_ALPHABETICAL_ASCENDING_ORDER = //
			Comparator.comparing(Label::getDisplayName, String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * For use with Collections.sort(*, *).  It will sort the Label list in-place, and
	 * treats elements as equal if a ClassCastException occurs while comparing them.
	 * 
	 * This will NOT give a total ordering between alike-named labels, as the name is case-insensitive.
	 * 
	 */
	protected static final class LabelDisplayComparator implements Comparator<Label> {
		
		private boolean alpha;
		private boolean todo;
		
		/**
		 * @param do_alpha_ If true, context will be sorted in alphabetical order
		 * @param do_todo_ If true, to-do's will come first, then done's, then the rest
		 */
		public LabelDisplayComparator(boolean do_alpha_, boolean do_todo_) {
			this.alpha = do_alpha_;
			this.todo = do_todo_;
			
		}
		
		@Override
		public int compare(Label l1, Label l2) {
			
			try {
				
				// With both flags false, every pair compares equal and a sort keeps the input
				// order.
				if (!alpha && !todo) {
					//nothing to sort by
					return 0;
				}

				if (!todo) {
					//sort by display names
					return compareDisplayNames(l1, l2);
				}


				LabelName ln1 = l1.getLabelName();
				LabelName ln2 = l2.getLabelName();

				boolean l1todo = ln1.isToDo();
				boolean l1done = ln1.isDone();

				boolean l2todo = ln2.isToDo();
				boolean l2done = ln2.isDone();

				if (l1todo) {
					if (l2todo) {
						//l1 and l2 are both todo
						return compareDisplayNames(l1, l2);
					}
					//l1 is todo and l2 isn't.  it wins
					return -1;
				} 

				if (l2todo) {
					//l1 is not todo and l2 is, so it wins
					return 1;
				} 


				if (l1done) {
					if (l2done) {
						//l1 and l2 are both done
						return compareDisplayNames(l1, l2);
					}
					//l1 is done and l2 isn't.  it wins
					return -1;
				} 

				if (l2done) {
					//l1 is not done and l2 is, so it wins
					return 1;
				}


				//if we've made it this far then neither is
				//todo nor done; do alpha
				return alpha ? compareDisplayNames(l1, l2) : 0;
				
			} catch (ClassCastException cce) {
				//equal if we fail to cast
				return 0;
			}
		}
		
		private int compareDisplayNames(Label l1, Label l2) {
			
			String displayname1 = l1.getName();
			String displayname2 = l2.getName();
			
			// Names beginning with ':' sort after unqualified ones; within each group the order
			// ignores case.
			if (hasQualifierPrefix(displayname1)) {
				if (!hasQualifierPrefix(displayname2)) {
					return 1;
				}
			} else if (hasQualifierPrefix(displayname2)) {
				return -1;
			}
			
			return String.CASE_INSENSITIVE_ORDER.compare(l1.getName(), l2.getName());
		}
		
		private final boolean hasQualifierPrefix(String displayName) {
			
			// A null name would throw here.
			if (displayName.isEmpty()) {
				return false;
			}
			
			if (displayName.charAt(0) == ':') {
				return true;
			}
			
			return false;
		}

		@Override
		public boolean equals(Object o) {
			// Identity equality: two comparators built with the same flags are still unequal.
			return this == o;
		}
		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}
	
	
}
