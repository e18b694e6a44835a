/*
 * Caches computed report statistics under a string key built from a journal request, so repeated
 * requests with the same focus range, search, author filter, projects and custom filter reuse one
 * result. Each get builds its key and lets computeIfAbsent call the subclass's computeStats only
 * when that key is missing. The entry-scoped get puts the entry's name in front of the request
 * key, so per-entry results stay apart from whole-request results in the one shared map.
 */
package com.bralatix.sdk.util.report;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

@Beta
public abstract class CachedReports<S>
{
   /**
    * Filled only through the two get methods and never emptied here, so results live as long as
    * this instance.
    */
   private final Map<String,S> cache = new HashMap<>();

   public final S get(CJournalRequest jrequest) {
      return this.cache.computeIfAbsent(this.getKey(jrequest),
            this.getLoader(jrequest));
   }

   public final S get(Entry entry, CJournalRequest jrequest) {
      return this.cache.computeIfAbsent(this.getKey(entry, jrequest),
            this.getLoader(entry, jrequest));
   }

   protected String getKey(CJournalRequest jrequest) {
      StringBuilder ret = new StringBuilder();

      // the date range
      ret.append(jrequest.getFocusRange().toString());

      // the active search if any
      if (jrequest.getSearchActive()) {
         // The search adds its own trailing ';' before the projects part adds a leading one, e.g.
         // range R, search s and projects a,b with no author filter give "Rs;;a,b".
         ret.append(jrequest.getSearch().getInfixExpression());
         ret.append(';');
      }

      if (jrequest.hasAuthorFilter()) {
         ret.append(';');
         ret.append(jrequest.getRequestedAuthors());
      }

      // the selected projects
      ret.append(';');
      ret.append(
            StringUtil.join(Arrays.asList(jrequest.getProjects()), ','));

      // the custom filter
      Predicate<? super Entry> filter = jrequest.getCustomFilter();
      if (filter != null) {
         ret.append(';');
         // The filter contributes its toString() text, so two filters share a cached result only
         // when their string forms match.
         ret.append(filter);
      }

      return ret.toString();
   }

   protected String getKey(Entry entry, CJournalRequest jrequest) {
      StringBuilder ret = new StringBuilder();
      // For entry name n and request key k the key is "n:[k]".
      ret.append(entry.getTractionId().getOriginal().getName());
      ret.append(":[");
      ret.append(this.getKey(jrequest));
      ret.append(']');
      return ret.toString();
   }

   /**
    * computeIfAbsent passes the key, but the loader ignores it and computes from the captured
    * request.
    */
   private final Function<String, S> getLoader(CJournalRequest jrequest) {
      return key -> this.computeStats(jrequest);
   }

   private final Function<String, S> getLoader(Entry entry, CJournalRequest jrequest) {
      return key -> this.computeStats(entry, jrequest);
   }

   protected abstract S computeStats(CJournalRequest jrequest);

   protected abstract S computeStats(Entry entry, CJournalRequest jrequest);
}
