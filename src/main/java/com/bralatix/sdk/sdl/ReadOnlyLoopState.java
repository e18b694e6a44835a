package com.bralatix.sdk.sdl;

/**
 * A read-only view of the loop flags and index, for code that must not change loop progress.
 */
public interface ReadOnlyLoopState {
   /**
    * is this a virtual and the data model object
    * is empty?  No loop was executed.
    */
   boolean isNone();

   /**
    * is this the first iteration of the loop?
    */
   boolean isFirst();

   /**
    * is this the last iteration of the loop?
    */
   boolean isLast();

   /**
    * isFirst OR isLast invert
    */
   boolean isInner();

   /**
    * is the loop count odd?
    */
   boolean isOdd();

   /**
    * has the maximum number found?
    */
   boolean isMaxed();

   /**
    * is this first and last?
    */
   boolean isOnly();

   /**
    * the index of the loop
    */
   int getIndex();
}
