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

/**
 * Abstract superclass for caching reports or report components that are
 * computed over a {@link CJournalRequest}, optionally within an {@link Entry}.
 * <p>
 * Cache keys are strings built from the journal request (and the entry, if any).
 * 
 * @param <S> the type of computed statistics
 */
@Beta
public abstract class CachedReports<S> {

  /**
   * Maps report and/or subreport keys to frozen statistics.  
   */
  private final Map<String,S> cache = new HashMap<>();
  
  /**
   * Get frozen statistics over a journalRequest, using the cache if possible.
   * 
   * @param jrequest the journal request. Cannot be null.
   * @return statistics
   */
  public final S get(CJournalRequest jrequest) {
    // The key is built before the cache lookup, so every call pays for getKey even on a hit. The
    // loader ignores its key argument and recomputes from jrequest; results are never evicted, and
    // HashMap gives no thread safety.
    return cache.computeIfAbsent(getKey(jrequest), getLoader(jrequest));
  }
  
  /**
   * Get frozen statistics for an entry over a journalRequest,
   * using the cache if possible.
   * 
   * @param entry the entry. Cannot be null.
   * @param jrequest the journal request. Cannot be null.
   * @return statistics
   */
  public final S get(Entry entry, CJournalRequest jrequest) {
    // Entry-scoped results share the same map as request-wide ones; the entry name prefix in
    // getKey keeps the two kinds of key apart.
    return cache.computeIfAbsent(getKey(entry, jrequest), getLoader(entry, jrequest));
  }

  // ---

  /**
   * Compute statistics over a journal request and bundle those stats in a container.
   * This method is only called on cache misses.
   * 
   * @param jrequest a journal request. Will not be null.
   * @return frozen stats
   */
  protected abstract S computeStats(CJournalRequest jrequest);

  /**
   * Compute statistics for an entry over a journalRequest,
   * and bundle those stats in a container.
   * This method is only called on cache misses.
   * 
   * @param entry an entry. Will not be null.
   * @param jrequest a journal request. Will not be null.
   * @return stats
   */
  protected abstract S computeStats(Entry entry, CJournalRequest jrequest);
  
  // ---
  
  protected String getKey(CJournalRequest jrequest) {
    StringBuilder ret = new StringBuilder();
    // Two requests yield the same cached result exactly when every piece appended here matches, so
    // any input that changes the stats must also appear in the key.
    ret.append(jrequest.getFocusRange().toString());

    // Only include search in the key if it's operative.
    if (jrequest.getSearchActive())
      ret.append(jrequest.getSearch().getInfixExpression()).append(';');
    
    // Only include authors in the key if they are operative.
    if (jrequest.hasAuthorFilter())
      ret.append(';').append(jrequest.getRequestedAuthors());
    
    ret.append(';').append(StringUtil.join(Arrays.asList(jrequest.getProjects()), ','));
    
    // Only include the customFilter in the key if it's operative.
    Predicate<? super Entry> filter = jrequest.getCustomFilter();
    // The filter is appended through its toString, so two distinct filter instances only share a
    // cache entry if their string forms match.
    if (filter != null)
      ret.append(';').append(filter);
    
    return ret.toString();
  }
  
  protected String getKey(Entry entry, CJournalRequest jrequest) {
    StringBuilder ret = new StringBuilder();    
    // Keys look like "name:[requestKey]"; for example, entry "alpha" over request key "R" gives
    // "alpha:[R]".
    ret.append(entry.getTractionId().getOriginal().getName()).append(":[")
       .append(getKey(jrequest)).append(']');
    return ret.toString();
  }

  // ---
  
  private final Function<String,S> getLoader(CJournalRequest jrequest) {
    // The function ignores the key it is handed, so the captured request alone determines the
    // computed value.
    return keyIgnore -> this.computeStats(jrequest);
  }
  
  private final Function<String,S> getLoader(Entry entry, CJournalRequest jrequest) {
    return keyIgnore -> this.computeStats(entry, jrequest);
  }

}
