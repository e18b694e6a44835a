/*
 * Wraps a FileRequest so that a subclass supplies the target through delegate(), and every method
 * here passes its arguments to that target and returns its result unchanged. Sort order, custom
 * comparator, paging offset and limit, custom filter and name filter therefore live only in the
 * delegate; this wrapper keeps no state of its own.
 */
package com.bralatix.sdk;

import java.util.Comparator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Forwarding {@link FileRequest}.
 */
public abstract class ForwardingFileRequest< F extends File > implements FileRequest<F> {

   /**
    * Called on every access, so a setter and a later getter reach the same settings only if this
    * keeps returning the same request.
    */
   protected abstract FileRequest<F> delegate();

   @Override
   public Context getContext() {
      return delegate().getContext();
   }

   @Override
   public void setSortOrder( SortOrder sortOrder, DirectorySortOption directorySortOption ) {
      delegate().setSortOrder( sortOrder, directorySortOption );
   }

   @Override
   public void setCustomSortOrder( Comparator<? super F> customComparator, DirectorySortOption directorySortOption ) {
      delegate().setCustomSortOrder( customComparator, directorySortOption );
   }

   @Nonnull
   @Override
   public SortOrder getSortOrder() {
      return delegate().getSortOrder();
   }

   @Override
   public DirectorySortOption getDirectorySortOption() {
      return delegate().getDirectorySortOption();
   }

   @Override
   public Comparator<? super F> getCustomComparator() {
      return delegate().getCustomComparator();
   }

   @Override
   public void setOffset( int offset ) {
      delegate().setOffset( offset );
   }

   @Override
   public int getOffset() {
      return delegate().getOffset();
   }

   @Override
   public void setMaxResults( int max ) {
      delegate().setMaxResults( max );
   }

   @Override
   public int getMaxResults() {
      return delegate().getMaxResults();
   }

   @Override
   public void setCustomFilter( Predicate<? super F > matchIfTrue) {
      delegate().setCustomFilter( matchIfTrue );
   }

   @Override
   public void addConjunctionOrSetCustomFilter( Predicate<? super F > matchIfTrue) {
      // Combining the predicate with an existing filter, or setting it when none exists, is left
      // entirely to the delegate.
      delegate().addConjunctionOrSetCustomFilter( matchIfTrue );
   }

   @Override
   public void addDisjunctionOrSetCustomFilter( Predicate<? super F > matchIfTrue) {
      delegate().addDisjunctionOrSetCustomFilter( matchIfTrue );
   }

   @Override
   public Predicate<? super F> getCustomFilter() {
      return delegate().getCustomFilter();
   }

   @Override
   public void setNameFilter( String nameFilter ) {
      delegate().setNameFilter( nameFilter );
   }

   @Override
   public String getNameFilter() {
      return delegate().getNameFilter();
   }

}
