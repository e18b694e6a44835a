package core.traction.sdk.iter;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.SimpleLabelInstance;

import java.util.Iterator;

public final class SimpleLabelInstanceIterable
    implements Iterable<SimpleLabelInstance>
{
	
  /*===========================================================================*
   * ITERATOR
   *===========================================================================*/
  
  protected static final class SimpleLabelInstanceIterator
    implements Iterator<SimpleLabelInstance>
  {
		
		
		private final Iterator<? extends AbstractItem<?>> itemIter;
		private final Iterator<? extends LabelName_> nameIter;
		private final Iterator<Integer> statusIter;
		
		private SimpleLabelInstanceIterator(
				Iterator<? extends AbstractItem<?>> itemIter, 
				Iterator<? extends LabelName_> nameIter,
				Iterator<Integer> statusIter)
		{
			this.itemIter = itemIter;
			this.nameIter = nameIter;
			this.statusIter = statusIter;
		}

		@Override
		public final boolean hasNext()
		{
			if (itemIter.hasNext() && nameIter.hasNext() && statusIter.hasNext()) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public final SimpleLabelInstance next()
		{
			return new SimpleLabelInstance(itemIter.next(), nameIter.next(), com.bralatix.sdk.Label.Status.code2status(statusIter.next()));
		}
		
		@Override
		public final void remove()
		{
			itemIter.remove();
			nameIter.remove();
			statusIter.remove();
		}
		
	}
	
	
	
	
	/*==========================================================================*
	 * LABEL INSTANCE ITERABLE
	 *==========================================================================*/
	
	private final Iterable<? extends AbstractItem<?>> items;
	private final Iterable<? extends LabelName_> names;
	private final Iterable<Integer> statuses;
	
	public SimpleLabelInstanceIterable(
			Iterable<? extends AbstractItem<?>> items, 
			Iterable<? extends LabelName_> names,
			Iterable<Integer> statuses)
	{
		this.items = items;
		this.names = names;
		this.statuses = statuses;
	}

	@Override
	public final Iterator<SimpleLabelInstance> iterator()
	{
		return new SimpleLabelInstanceIterator(this.items.iterator(), this.names.iterator(), this.statuses.iterator());
	}

	
	

}
