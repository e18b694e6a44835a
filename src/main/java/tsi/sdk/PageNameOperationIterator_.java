/*
 * Walks a list of XRefNameOp and turns each kept op into a PageNameOperation_. It always holds one
 * converted element ahead, so hasNext is just a null check. When requireStillCurrent is set,
 * non-remove ops whose name has no current name are skipped. The one object serves as the add,
 * remove and rename iterator by casting what it returns.
 */
package tsi.sdk;

import com.bralatix.sdk.AddPageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.RemovePageName;
import com.bralatix.sdk.RenamePageName;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;

import java.util.List;

import tsi.view.XRefNameOp;
import tsi.view.XRefNameRemove;

public class PageNameOperationIterator_ extends GenericTractionIterator<PageNameOperation>
                                        implements PageNameOperationIterator, AddPageNameIterator, RemovePageNameIterator,
                                                   RenamePageNameIterator
	{
		private final List<XRefNameOp> ops;
		private final JournalRequest_ jreq;
		private final boolean requireStillCurrent;
		/**
		 * Index of the next op findNext will examine, not of the element already held in next.
		 */
		private int curindex = 0;
		private PageNameOperation_ next = null;

		public PageNameOperationIterator_(List<XRefNameOp> ops, JournalRequest_ jreq,
		                                  boolean requireStillCurrent)
		{
			this.ops = ops;
			this.jreq = jreq;
			this.requireStillCurrent = requireStillCurrent;
			// Fills the lookahead so hasNext is correct before the first call to next.
			reset();
		}

		public PageNameOperation nextPageNameOperation()
		{
			// Returns the held element and then advances. At the end it returns null instead of
			// throwing.
			PageNameOperation ret = next;
			next = findNext();
			return ret;
		}

		public PageNameOperationIterator copy()
		{
			// The copy starts from the first op, not from this iterator's position.
			return new PageNameOperationIterator_(ops, jreq, requireStillCurrent);
		}

		public AddPageName nextAddPageName()
		{
			// Throws ClassCastException if the next operation is of another kind.
			return (AddPageName) nextPageNameOperation();
		}

		public RemovePageName nextRemovePageName()
		{
			return (RemovePageName) nextPageNameOperation();
		}

		public RenamePageName nextRenamePageName()
		{
			return (RenamePageName) nextPageNameOperation();
		}

		@Override
		public PageNameOperation next()
		{
			return nextPageNameOperation();
		}

		@Override
		public boolean hasNext()
		{
			return next != null;
		}

		private PageNameOperation_ findNext()
		{
			PageNameOperation_ ret = null;
			while(curindex < ops.size()) {
				XRefNameOp ref = ops.get(curindex++);
				// Removes are always kept. For example, with the filter on, ops [add whose current
				// name is null, remove] skip the add and yield the remove.
				if(!requireStillCurrent || ref instanceof XRefNameRemove || ref.getName().getCurrentName() != null) {
					// A null result from the factory still breaks the loop, so hasNext turns false
					// even if more ops remain.
					ret = PageNameOperation_.fromXRefNameOp(ref, null, jreq);
					break;
				}
			}
			return ret;
		}

		@Override
		public int size()
		{
			// Counts every op, including ones the filter would skip.
			return ops.size();
		}

		@Override
                public boolean isEmpty() 
                { 
			return ops.isEmpty(); 
		}
	
		@Override
		public void reset()
		{
			curindex = 0;
			next = findNext();
		}
	}
