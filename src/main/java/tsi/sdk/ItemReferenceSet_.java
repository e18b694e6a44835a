/*
 * Collects the references of one item and hands out iterators filtered by type mask and direction.
 * addReference appends to a list and records each distinct reference type once. The inner iterator
 * walks that list by index and keeps the next matching reference buffered. Both lists stay null
 * until the first reference is added, and the query methods treat that as empty.
 */
package tsi.sdk;

import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

import java.util.ArrayList;

/**
 * This class gets the implementation of the references for a given item
 */
public class ItemReferenceSet_ implements ItemReferenceSet
	{
	private ArrayList<Reference> refs;
	private ArrayList<ReferenceType> types;
	
	/**
	 * Manually add a new reference
	 */
    public void addReference(Reference ref)
    	{
        // Both lists are created together, so types is null exactly when refs is.
        if (refs == null)
        	{
        	refs = new ArrayList<Reference>();
        	types = new ArrayList<ReferenceType>();
        	}
		
        ReferenceType type = ref.getType();
        
        // List.contains compares with equals, so types holds one entry per distinct type, in the
        // order first added.
        if (!types.contains(type))
        	{
        	types.add(type);
        	}
        
        refs.add(ref);
    	}    

	// is there anything set
	@Override
	public boolean hasReferences()
		{
		return (refs != null && refs.size() > 0);
		}
	
	// get the list of types represented
	@Override
	public ReferenceType[] getTypes()
    	{
		if (this.types != null)
			{
			ReferenceType[] ret = new ReferenceType[this.types.size()];
			types.toArray(ret);
			return ret;
			}
		else
			{
			return new ReferenceType[0];
			}
    	}

	// return an iterator filtered by type/direction
    @Override
	public ReferenceIterator getReferences(int typemask, int dir)
    	{
    	return new ItemReferenceIterator(typemask, dir);
		}
    
	// not implemented
    @Override
	public ReferenceIterator getCommentReferences(int dir)
    	{
		throw new NotQuiteImplementedException();
		}
    
    // only references whose type has the given verb
    @Override
	public ReferenceIterator getReferences(String typename, int dir)
    	{
    	// A mask of -1 has every bit set, so the type mask passes everything and only direction
    	// and verb filter here. If nothing matches the direction, the shared empty iterator is
    	// returned instead of a wrapper.
    	ReferenceIterator iter = new ItemReferenceIterator(-1,dir);
    	return iter.hasNext() ? new FilterByNameReferenceIterator(typename, iter) : ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
		}
    
	@Override
	public ReferenceIterator getAllReferences()
		{
		// Mask -1 accepts every type, and direction 3 sets the two low bits, so a reference passes
		// if its direction has either bit; for example, direction 2 gives 3 & 2 = 2 and is kept.
		return new ItemReferenceIterator(-1,3);
		}
	
	
    /**
     * The iterator reads the outer refs list directly rather than a snapshot, so later findNext
     * calls see references added after it was created.
     */
    class ItemReferenceIterator extends AbstractReferenceIterator
    	{
    	private final int referenceTypeMask_;
    	private final int direction_;
    	private Reference next_ = null;
    	private int curindex_=0;
    	
    	/**
    	 * 
    	 * @param dir the direction mask
    	 */
    	public ItemReferenceIterator(int typeMask, int dir)
    		{
    		referenceTypeMask_ = typeMask;
			direction_ = dir;
			reset();
    		}

    	@Override
    	public final boolean hasNext()
    		{
			return next_ != null;
    		}

    	@Override
    	public final Reference nextReference()
    		{ 
			Reference ret = next_;
			findNext();
			return ret;
    		}

    	@Override
    	public final ReferenceIterator copy()
    		{
    		return new ItemReferenceIterator(referenceTypeMask_, direction_);
    		}
    	
    	private final void findNext()
    		{
    		next_ = null;
    		
    		// Take the reference at curindex_ and advance, keeping it only if it shares a bit with
    		// both the direction mask and the type mask; for example, a mask of 1 against a
    		// direction of 2 gives 0, so it is skipped.
    		while (next_ == null && curindex_<refs.size())
    			{
    			next_ = refs.get(curindex_++);
    			if ( (direction_ & next_.getDirection()) == 0
    					|| (referenceTypeMask_ & next_.getType().getType()) == 0
    					)
    				{
    				next_ = null;
    				}
    			}
    		
    		// if we get here without finding one, next_
    		//will be null;
    		}
    	
    	/**
    	 * Return a new item -- same as nextReference()
    	 */
    	@Override
        public final Reference next()
    		{
    		return nextReference();
    		}
    	
    	@Override
        public final void reset()
    		{
    		// With no reference ever added, next_ stays null and hasNext is false; findNext would
    		// otherwise read the size of a null list.
    		if (refs != null)
    			{
				curindex_ = 0;
				findNext();
    			}
    		}
    	}

	}
