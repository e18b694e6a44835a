package com.bralatix.sdk.util;

/**
   This class provides an implementation of ParallelSort that does no sorting,
   but is otherwise compatible with the ParallelSort class.
   This class may be used instead of ParallelSort in cases where a non-sorted
   representation of an array or list is to be used.
*/
public class NoOpParallelSort extends ParallelSort
{
   /**
    * Maps each index to itself, so rows keep their original order.
    */
   public final int getSortedIndex(int index)
   {
      return index;
   }
}
