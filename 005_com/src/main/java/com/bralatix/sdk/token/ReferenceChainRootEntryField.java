/*
 * Finds the root of a reference chain. Starting from an entry, it repeatedly follows the first
 * reference that the subclass's getReferences returns, and it offers the last entry reached as the
 * field's single associated entry. Subclasses decide which references count at each hop depth.
 * getUseJournalRequest supplies the copied request used to load every entry on the way.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashSet;
import java.util.Set;

public abstract class ReferenceChainRootEntryField extends AssociatedEntryField
{
   @Override
   protected final EntrySet getAssociatedEntries(Entry entry)
   {
      CJournalRequest jrequest = getUseJournalRequest(entry);
      
      Entry root = getReferenceChainRootEntry(entry, jrequest);
      
      // A null root means the starting entry had no usable first reference, so the associated set
      // is empty.
      if (root == null)
         return SimpleEntrySet.createEmptyInstance(jrequest);
      
      return SimpleEntrySet.createInstance(
         jrequest,
         ImmutableSet.of(root));
   }

   public final Entry getReferenceChainRootEntry(Entry entry, CJournalRequest jrequest)
   {
      // The start is marked as seen so that a chain pointing back to it stops.
      Set<TractionId> seen = new HashSet<TractionId>();
      seen.add(entry.getTractionId());
      
      Entry ret = null;

      int depth = 0;
      
      ReferenceIterator iter = getReferences(entry, depth);
      
      // follow the first reference of each entry until the chain ends or loops
      while (iter.hasNext())
      {
         TractionId first = iter.next().getTractionId().removeItem();
         
         // A repeated id ends the walk, and the last loaded entry is kept: for A→B→A the result is
         // B.
         if (seen.contains(first))
            break;
         
         seen.add(first);
         // depth is the hop count passed to getReferences: A is asked at 0, B at 1, C at 2.
         depth++;
         
         try
         {
            ret = entry.getContext().getJournal().getEntry(first, jrequest);

            iter = getReferences(ret, depth);
         }
         catch (Exception e)
         {
            Debug.logWarning(
               Debug.render, 
               e, 
               "Can't load related entry " + first);

            // A load failure ends the walk, and ret keeps whatever it was last assigned.
            iter = ReferenceIterator.EMPTY_REFERENCE_ITERATOR;
         }
      }
      
      return ret;
   }

   protected CJournalRequest getUseJournalRequest(Entry entry)
   {
      // The entry's request is copied so that switching search off and the volume to 'n' does not
      // change the entry itself.
      JournalRequest jrequest = entry.getJournalRequest().copy();
      jrequest.setSearchActive(false);
      jrequest.setVolume('n');

      return jrequest;
   }

   /**
    * Must return an iterator, possibly empty and never null, because the walk calls hasNext on it
    * directly.
    */
   protected abstract ReferenceIterator getReferences(Entry entry, int depth);
}
