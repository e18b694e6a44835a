package com.bralatix.sdk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
   This class provides a means for describing a sort on one array or list that
   will be repeated on a set of parallel arrays or lists.
*/

public class ParallelSort
{
   /**
      Creates a ParallelSort object.
      @param lists  A List of lists that are to be sorted in parallel.
         They should all be the same size.  The lists are sorted on in a
         hierarchical manner starting with the 0th list in the list.  That is,
         the rows are sorted on the 0th list 1st, the 1st list 2nd, etc.
      @param comps  A List of Comparators that should be used to perform the
         sort.  The nth element of this list corresponds to the nth List in
         lists.  If the object is null, then it implies that the objects of
         the corresponding list of lists is to be sorted on in the regular
         natural order ( object.compareTo() ).
      @param revs  A list of Boolean values that signify which of the lists
         must be reverse sorted on.  The nth element of this list corresponds
         to the nth List in lists.
      @exception NullPointerException
         Thrown if lists or comps is null.
   */
   public ParallelSort(List lists, List comps, List revs)
   {
      // The number of lists sets how many sort levels exist; comps and revs must hold at least
      // this many elements or get() will throw.
      numComps_ = lists.size();
      buildList(lists);
      
      List kiComps = new ArrayList();
      // Each level gets a comparator that reads column i from a row, either with the supplied
      // comparator or with the natural order.
      for (int i = 0; i < numComps_; i++)
      {
         Comparator c;
         if (comps.get(i) == null)
            // If the Comparator is null, that means that an implicit
            // Comparator should be used.
            c = new ImplicitKIComparator(i);
         else
            // If the Comparator is not null, we can create as KIComparator
            // using the explicit Comparator.
            c = new ExplicitKIComparator((Comparator)comps.get(i), i);
         kiComps.add(c);
      }
      
      // Now, create a comparator to compare KI's and use the KI Comparators
      // we just created.
      comp_ = new MultipleKIComparator(kiComps, revs);

      // Finally, sort!
      try
      {
         // On a runtime failure such as a ClassCastException the row list keeps the order sorting
         // left it in, so getSortedIndex may return a partly sorted or original order.
         Collections.sort(list_, comp_);
      }
      catch (RuntimeException e)
      {
         // if the sort fails, the original order is kept
      }
   }

   /**
    * Protected Constructor.
    */
   protected ParallelSort()
   {
   }
   
   /**
      Returns the index that should be used to index the original list into to
      get the sorted index of the input object.
      @param index  The 0-based index that we are interested in.
         Must be in the range 0 &lt;= index &lt; originalListSize.
      @return  The old index corresponding to the new index passed in.  That is,
         if the parallel lists passed to the Constructor
         are lists of arrays, then this method performs as follows:
         <pre>
            // Assume a sort on two lists, listA and listB (for instance:
            listA.add("pear"); listA.add("plum"); listA.add("apple");
            listB.add("red"); listB.add("red"); listB.add("green");
            originalLob.add(listA);
            originalLob.add(listB);
            sort = new ParallelSort(originalLob, compList, revList);
            int oldIndex = sort.getSortedIndex(0);
            Object oldData = listA.get(oldIndex);
         </pre>
         Now, "oldData" will be the object that sorts to index 0.
         Note that the above code does not actually sort the original lists,
         that must be done separately.
   */
   public int getSortedIndex(int index)
   {
      // Gives the original row number of the row now at position index; an index out of range
      // throws from the list.
      return ((KeyIndex)list_.get(index)).index_;
   }

   /**
      Helper class for storing a row of sortable objects and an index 
      that will be used for receiving the originally indexed position of the row
      after being sorted.
   */
   private class KeyIndex
   {
      public List keys_;
      public int index_;
      
      public KeyIndex(List keys, int index)
      {
         keys_ = keys;
         index_ = index;
      }
   }
    
   /**
      This class is a comparator for comparing two KeyIndex objects using
      multiple criteria.
   */
   private class MultipleKIComparator implements Comparator
   {
      public MultipleKIComparator(List comps, List revFlags)
      {
         comps_ = comps;
         revFlags_ = revFlags;
      }

      /**
         This method is used to perform the comparison on a pass by pass
         basis.  That is, it handles the reverse sort flag and the passing
         of comparison responsibility to the next level Comparator in the
         list.
      */
      public int compare(Object o1, Object o2)
      {
         int result = 0;
         
         // Later levels are consulted only while every earlier level reports a tie, so the first
         // list is the primary key.
         for (int index = 0; result == 0 && index < numComps_; index++)
         {
            result = ((Comparator)comps_.get(index)).compare(o1, o2);
            // A null reverse flag throws here; each flag must be a Boolean.
            if (((Boolean)revFlags_.get(index)).booleanValue())
               result = -1 * result;
         }

         return result;
      }

      /**
         A list of sorting criteria for sorting KeyIndex objects.
      */
      List comps_;
      
      /**
         A list of sorting flags for sorting KeyIndex objects.
      */
      List revFlags_;
   }

   /**
      This class is a comparator for a KeyIndex.  It uses the explicit
      Comparator passed to it to perform the comparison on a single pass
      basis.
   */
   private class ExplicitKIComparator implements Comparator
   {
      public ExplicitKIComparator(Comparator comp, int index)
      {
         comp_ = comp;
         index_ = index;
      }

      /**
         This method is used to perform the comparison on a pass by pass
         basis.  In this case, this is done using the explicitly passed
         Comparator.
      */
      public int compare(Object o1, Object o2)
      {
         return comp_.compare(((KeyIndex)o1).keys_.get(index_),
            ((KeyIndex)o2).keys_.get(index_));
      }
      
      /**
         The explicit Comparator to use for comparing on a pass by pass basis.
      */
      private Comparator comp_;

      /**
         The index within the KeyIndex object being compared to be used in the
         explicit Comparator to determine the sort order.
      */
      private int index_;
   }

   /**
      This class is a comparator for a KeyIndex.  It uses the implicit natural
      order sorting mechanism to perform the comparison on a single pass
      basis.
   */
   private class ImplicitKIComparator implements Comparator
   {
      /**
         @param index The index within the KeyIndex object being compared to be used
                      in the implicit comparison.
      */
      public ImplicitKIComparator(int index)
      {
         index_ = index;
      }

      /**
         This method is used to perform the comparison on a pass by pass
         basis.  In this case, this is done using the
         Comparable.compareTo() method.
      */
      @SuppressWarnings("unchecked")
      public int compare(Object o1, Object o2)
      {
         // Natural order requires the column values to be Comparable and non-null, otherwise a
         // runtime exception ends the sort.
         return ((Comparable)((KeyIndex)o1).keys_.get(index_)).
            compareTo(((KeyIndex)o2).keys_.get(index_));
      }

      /**
         The index within the KeyIndex object being compared to be used in the
         natural order comparison.
      */
      private int index_;
   }

   /**
      A list of KeyIndex objects to be sorted.
   */
   private List list_ = new ArrayList();
   
   /**
      The master Comparator object for performing sorts on KeyIndex
      objects.
   */
   private Comparator comp_ = null;

   /**
      The number of columns in the list to sort on.
   */
   private int numComps_;
   
   /**
      Builds a list of KeyIndex objects to help perform the sort.
      @param lists  The object passed to the ParallelSort constructor.
         This method will actually build a list of KeyIndex objects, one for
         each row in the matrix represented by lists.
   */
   private void buildList(List lists)
   {
      // Row count comes from the first list alone; an empty list of lists throws here, and a
      // shorter parallel list throws during the copy.
      int sz = ((List)lists.get(0)).size();
      for (int i = 0; i < sz; i++)
      {
         ArrayList l = new ArrayList();
         
         // build KeyIndex's
         for (int j = 0; j < numComps_; j++)
            l.add(((List)lists.get(j)).get(i));
            
         // The row keeps its original position so the order can be mapped back after sorting.
         KeyIndex ki = new KeyIndex(l, i);
         
         // add populated KI into list_
         list_.add(ki);
      }
   }
}
