/*
 * Stores loop status as bit flags packed into one int, plus a separate index. The read-only view's
 * queries get matching setters for whoever drives the loop. Each flag is independent: setting one
 * never changes another, so derived flags such as inner or only are not computed here and simply
 * hold whatever was last set.
 */
package com.bralatix.sdk.sdl;

public class ReadWriteLoopState implements ReadOnlyLoopState {
   // the state data we track
   private static final int NONE   = 1 << 0;
   private static final int FIRST  = 1 << 1;
   private static final int LAST   = 1 << 2;
   private static final int INNER  = 1 << 3;
   private static final int ODD    = 1 << 4;
   private static final int MAXED  = 1 << 5;
   private static final int ONLY   = 1 << 6;

   // current state
   private int state = 0;
   private int index = 0;

   /**
    * ORs the bit in, or ANDs with the inverted mask to clear it. For example, state 0b0110 with
    * FIRST cleared gives 0b0100, and other bits are untouched.
    */
   private final void set(int mask, boolean val)
   {
      if (val)
         state |= mask;
      else
         state &= ~mask;
   }

   /**
    * True when the masked bit is set; a fresh instance reports every flag false and index 0.
    */
   private final boolean get(int mask)
   {
      return (this.state & mask) != 0;
   }

   @Override
   public boolean isNone() {
      return this.get(NONE);
   }

   public void setNone(boolean newValue) {
      this.set(NONE, newValue);
   }


   @Override
   public boolean isFirst() {
      return this.get(FIRST);
   }

   public void setFirst(boolean newValue) {
      this.set(FIRST, newValue);
   }


   @Override
   public boolean isLast() {
      return this.get(LAST);
   }

   public void setLast(boolean newValue) {
      this.set(LAST, newValue);
   }


   @Override
   public boolean isInner() {
      return this.get(INNER);
   }

   public void setInner(boolean newValue) {
      this.set(INNER, newValue);
   }


   @Override
   public boolean isOdd(){
      return this.get(ODD);
   }

   public void setOdd(boolean newValue) {
      this.set(ODD, newValue);
   }

   @Override
   public boolean isMaxed() {
      return this.get(MAXED);
   }

   public void setMaxed(boolean newValue) {
      this.set(MAXED, newValue);
   }

   @Override()
   public boolean isOnly() {
      return this.get(ONLY);
   }

   public void setOnly(boolean newValue) {
      this.set(ONLY, newValue);
   }

   @Override
   public int getIndex() {
      return this.index;
   }

   public void setIndex(int index) {
      this.index = index;
   }
}
