/*
 * Prints how many entries are related to the current entry. When the entry belongs to a comment
 * thread, the related counts of every comment in that thread are added. Verbs come from getVerbs,
 * which by default uses the same lookup as EntryCommentThreadRelatedEntries. An empty verb set
 * counts all significant references instead. Nothing is printed when there is no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

@Beta
public class EntryCommentThreadRelatedEntriesCount extends Tag
{
    public EntryCommentThreadRelatedEntriesCount(Configuration config)
    {
        super(config);
    }

   public static final int getReferencesCount(final Entry entry, final Set<String> verbs)
   {
      if (verbs.isEmpty())
      {
         return entry.getReferences().getAllSignificantReferences(1).size();
      }
      int count = 0;
      for (final String verb : verbs)
      {
         // Per-verb sizes are summed without removing overlaps; for example, 3 references under
         // one verb and 2 under another give 5.
         count += entry.getReferences().getReferences(verb, 1).size();
      }
      return count;
   }
   
   @Override
   public final void eval(final Scope scope, final PrintWriter out)
   throws IOException
   {
      final Entry currentEntry = scope.getCurrentEntry();
      if (currentEntry == null)
      {
         logMissingObjectWarning(scope, Entry.class);
         return;
      }
      final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);
      final int count;
      if (thread.isEmpty())
      {
         count = getReferencesCount(currentEntry, getVerbs(scope));
      }
      else
      {
         count = getCount(scope, currentEntry, thread);
      }
      out.print(NativeTypeConversion.intToString(count));
   }
   
   private final int getCount(final Scope scope, final Entry currentEntry, final CommentThread thread)
   {
      final Set<String> verbs = getVerbs(scope);
      // The entry's own count is the starting value and each comment's count is added to it; for
      // example, 2 plus comments with 1 and 4 gives 7.
      int count = getReferencesCount(currentEntry, verbs);
      for (final EntryIterator comments = thread.getComments(); comments.hasNext(); )
      {
         count += getReferencesCount(comments.next(), verbs);
      }
      return count;
   }
   
   /**
    * This method is protected and not final, so a subclass can supply its own verb set for both
    * the threaded and unthreaded counts.
    */
   protected Set<String> getVerbs(final Scope scope)
   {
      return EntryCommentThreadRelatedEntries.getVerbsDefault(this, scope);
   }
}
