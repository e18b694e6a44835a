package core.traction.sdk.iter;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.LabelIterator;

import core.traction.sdk.Label_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedLabelIterator extends GenericTractionIterator<Label> implements LabelIterator
{
	
	private ArrayList<Label_> sorted = null;
	private Label_ next_ = null;
	private int curindex_ = 0;
	private int size_ = 0;
	
	/**
	 * Each label from unsorted must be a Label_, or the cast throws ClassCastException. The source
	 * is consumed. With both flags false, no sort runs and the source order is kept.
	 */
	public SortedLabelIterator(LabelIterator unsorted, boolean alphabetical, boolean todofirst)
	{
		sorted = new ArrayList<>();
		
		while(unsorted.hasNext())
			sorted.add((Label_)unsorted.nextLabel());
		
		if (alphabetical)
		{
			if (todofirst)
			{
				Collections.sort(sorted, TODO_DONE_FIRST_PLUS_ALPHA_ORDER);
			} else 
			{
				Collections.sort(sorted,ALPHA_ORDER);
			}
		} else
		{
			if (todofirst)
			{
				   Collections.sort(sorted,TODO_DONE_FIRST);
			}
		}
	
		
		
		size_  = sorted.size();
		reset();

	}
	
	/**
	 * Returns null once the index passes the end. nextLabel and reset store this result as the
	 * lookahead.
	 */
	private Label_ getNext()
	{
		if (curindex_ >= size_)
			return null;
		
		Label_ ret = sorted.get(curindex_);
		curindex_++;
		return ret;
	}
	
	public Label next()
	{
		return nextLabel();
	}
	
	/**
	 * Returns the label prefetched by the previous call and fetches the following one. After the
	 * last label it returns null.
	 */
	public Label nextLabel()
	{
		Label ret = next_;
		next_ = getNext();
		return ret;
	}
	
	public boolean hasNext()
	{
		return next_ != null;
	}
	
	/**
	 * Restarts from index 0 over the already sorted list. The source iterator is not read again.
	 */
	public void reset()
	{
		curindex_ = 0;
		next_ =  getNext();
	}
	
	 /**
	  * Orders "todo" labels first, then "done" labels, then the rest alphabetically
	  */

	public static final Comparator<Label_> TODO_DONE_FIRST_PLUS_ALPHA_ORDER
	                              = new LabelDisplayComparator(true, true);
	
	public static final Comparator<Label_> TODO_DONE_FIRST 
                                     = new LabelDisplayComparator(false, true);
	
	public static final Comparator<Label_> ALPHA_ORDER 
	                                 = new LabelDisplayComparator(true, false);
	
    protected final static class LabelDisplayComparator implements Comparator<Label_>
    {

    	private boolean alpha;
    	private boolean todo;
    	
        public LabelDisplayComparator(boolean do_alpha_, boolean do_todo_)
        {
        	alpha = do_alpha_;
        	todo = do_todo_;
        }
        
        public int compare(Label_ l1, Label_ l2)
        {
            try
            {
            	// The constructor never builds this combination, so this branch only matters for
            	// other callers.
            	if (!alpha && ! todo)  //no sort
            		return 0;
            	if (!todo)
            	{
            		return compareDisplayNames(l1, l2);
            	}
            	
            	LabelName ln1 = l1.getLabelName();
            	LabelName ln2 = l2.getLabelName();
            	
            	boolean l1todo = "todo".equalsIgnoreCase(ln1.getShortName()) 
            			|| "to do".equalsIgnoreCase(ln1.getShortName());
            	boolean l1done = "done".equalsIgnoreCase(ln1.getShortName());
            	boolean l2todo = "todo".equalsIgnoreCase(ln2.getShortName()) 
            			|| "to do".equalsIgnoreCase(ln2.getShortName());
            	boolean l2done = "done".equalsIgnoreCase(ln2.getShortName());
            	
            	   //special cases for todo and done
            	   if (l1todo)
            	   {
            		   if (l2todo)
            		   {
            			   return compareDisplayNames(l1, l2);
            		   } else
            		   {
            			   return -1;
            		   }
            	   }
            	   
            	   if (l2todo)
            		   return 1;
            	   
            	   if (l1done)
            	   {
            		   if (l2done)
            		   {
            			   return compareDisplayNames(l1, l2);
            		   } else
            		   {
            			   return -1;
            		   }
            	   }
            	   
            	   if (l2done)
            		   return 1;
            	   
            	   if (alpha)
            	   {
            		   return compareDisplayNames(l1, l2);  
            	   }
            	   
            	   // Reached only when alpha is false, so two ordinary labels compare equal.
            	   // Because Collections.sort is stable, they keep their source order.
            	   return 0;
            	
               
            }
            catch (ClassCastException cce)
            {
                // A ClassCastException makes the two labels compare as equal instead of ending the
                // sort.
                return 0;
            }
        }
        
        // names starting with ":" sort after all others
        private int compareDisplayNames(Label l1, Label l2)
        {
     	   String displayname1 = l1.getName();
     	   String displayname2 = l2.getName();
     	   // For example, ":x" against "b" returns 1, so ":x" sorts later. Two colon names fall
     	   // through to a case-insensitive comparison, so ":a" comes before ":B".
     	   if (displayname1.startsWith(":"))
     	   {
     		   if (! displayname2.startsWith(":"))
     			   return 1;
     	   }
     	   else if (displayname2.startsWith(":"))
     	   {
     		   return -1;
     	   }
     	   
     	   return String.CASE_INSENSITIVE_ORDER.compare(l1.getName(), l2.getName());	
        }

        public boolean equals(Object o)
        {
            return this == o;
        }
        
        public int hashCode()
        {
        	return super.hashCode();
        }
    }


}
