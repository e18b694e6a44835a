package com.bralatix.sdk.util;

import java.util.Collection;
import java.util.Map;

/**
 * Separates elements (search results) into groups.
 * 
 * Also responsible for returning the bucket matching an
 * element.
 * 
 */
public interface Grouper<T,B extends AbstractConfiguredBucket<T>> {

   /** 
    * @return the bucket that matches the element
    */
   B getMatchingBucket(T element);
   
   /**
    * Reports whether the given bucket is one this grouper can return or fill when separating
    * elements.
    */
   boolean hasBucket(B bucket);
   
   /**
    * Returns each bucket with the elements that fell into it; the iterable is read once.
    */
   Map<B,? extends Collection<T>> separate(Iterable<? extends T> searchResults);
   
}
