/*
 * Shared stateless scorer that rates a list element by matching its compare string against the
 * search tokens held by the lookup element.
 */
package tsi.rs;

import tsi.search.SearchToken;
import tsi.util.TsiFastComparable;
import tsi.util.TsiScorer;

class RsProjectScorer<T extends TsiFastComparable<T>> implements TsiScorer<RsListDataElement<T>>
{
   private static RsProjectScorer<?> instance = new RsProjectScorer<>();

   /**
    * The Class argument only fixes T for the caller. The same instance is cast and returned for
    * every type.
    */
   @SuppressWarnings ("unchecked")
   public final static <T extends TsiFastComparable<T>> TsiScorer<RsListDataElement<RsListDataElement<T>>> get (Class<T> clazz)
   {
      return (TsiScorer<RsListDataElement<RsListDataElement<T>>>) (TsiScorer<?>) instance; // Suppress Warning - ok
   }

   private RsProjectScorer()
   {
   }

   @Override
   public int score (RsListDataElement<T> src, RsListDataElement<T> lookup)
   {
      String s = src.getCompareString();
      SearchToken[] st = lookup.searchtokens;
      return RsLabelScorer.match (s, st);
   }
}
