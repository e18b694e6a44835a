package tsi;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.search.NativeFulltextQuery;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

public class fthits implements logical_ops {
  public static enum FunctionType {
    AND, OR
  };

  public static enum QueryableStatus {
      NO_INDEX(false),
      UNSUPPORTED_INVALID_QUOTED(false),
      UNSUPPORTED_INVALID_QUOTED_WITH_WILDCARD(false),
      UNSUPPORTED_SINGLE_CHARACTER(false),

      UNSUPPORTED_STOPLIST(false),
      UNSUPPORTED_PHRASE(false),

      SUPPORTED_PREFIX(true),
      SUPPORTED_SUFFIX(true),
      SUPPORTED_PHRASE(true),
      SUPPORTED_WORD(true);

      private final boolean supported;

      private QueryableStatus(boolean supported) {
        this.supported = supported;
      }

      public final boolean isSupported() {
        return supported;
      }
    }
  public static final class UnsupportedPhraseSearchWithWildcardException extends MessageException {
    private static final long serialVersionUID = 6015258109436638581L;

    private UnsupportedPhraseSearchWithWildcardException(String search) {
      super(i18n.core("error_message_native_fulltext_search_wildcard_unsupported", new String[] { search }));
    }
  }

  static final public boolean indexIsAvailable() {
    if (tsiDb.Ftsearch.getFtsearch() == null)
      return false;
    if (tsiDb.buildFulltextIndex())
      return true;
    return false;
  }

  static final public List<pagenamehistory> searchPageNames(short[] projIds, List<String> words, int maxret) throws IOException {
    if(CollectionsUtil.isNullOrEmpty(words))
      return new ArrayList<>();
    // A null projIds leaves hs null, which findRawItems receives as the project set.
    Set<Short> hs = null;
    if(projIds != null) {
      hs = new HashSet<>();
      for(int i=0;i<projIds.length;i++) {
        hs.add(projIds[i]);
      }
    }
    fthits fth = new fthits();
    ftsearch ft = tsiDb.Pnsearch;
    // -1 is passed as the project here. Results are limited afterwards through the hs project set
    // given to findRawItems.
    long[] retr = fth.getHitVector1_(ft, -1, words, FunctionType.AND, new nameops());
    if(retr != null)
      return ft.findRawItems(hs, retr, maxret);
    // Returns null, not an empty list, when the name search finds nothing. It returns an empty
    // list only when no words are given.
    return null;
  }

  private static final void printDebugVector(String s, Map<?, ?> m) {
    if (Debug.ftsearch.enabled()) {
      printDebugVector(s, m == null ? null : m.keySet());
    }
  }

  private static final void printDebugVector(String s, Iterable<?> v) {
    if (Debug.ftsearch.enabled()) {
      Debug.ftsearch.print(s);
      if (v == null) {
        Debug.ftsearch.print("null");
      } else {
        for (Object o: v) {
          Debug.ftsearch.print("[", o, "] ");
        }
      }
      Debug.ftsearch.println("");
    }
  }

  private static final void displayHits(PrintWriter pw, String s,
      Collection<Long> v) {
    pw.println("-------------------------------------------------------\n" + s);
    if (v == null) {
      pw.println("Hitvector was null");
      return;
    }
    if (v instanceof List) {
      Iterator<Long> iter = v.iterator();
      Long previous = null;
      int i = 0;
      while (iter.hasNext()) {
        Long current = iter.next();
        debugHit(pw, i, current, previous);
        previous = current;
        i++;
      }
    } else {
      int i = 0;
      for (Long resultFqid: v) {
        debugHit(pw, i, resultFqid, null);
        i++;
      }
    }
  }

  private static final void debugHit(PrintWriter pw, int i, Long current, Long previous) {
    boolean duplicated;
    if (previous != null) {
      duplicated = Objects.equals(current, previous);
    } else {
      duplicated = false;
    }
    long fqid = current;
    int projid = entry.projid(fqid);
    int recid = entry.recid(fqid);
    Date dt = tsiDb.Meta.getEntryDate(projid, recid);
    pw.println(i + " f=" + current + " p=" + projid + " r=" + recid + " d= " + dt + (duplicated ? " -- dup!" : ""));
  }

  /**
   * Buckets the result size for statistics, for example 250 hits land in r1000 and 100001 in
   * r100000plus. A null or empty result counts as r0.
   */
  private static final Stats.Counter getSizeStatsCounter(long[] ret) {
    if(ArrayUtils.isEmpty(ret))
      return Stats.r0;
    if(ret.length > 100000)
      return Stats.r100000plus;
    if(ret.length > 10000)
      return Stats.r100000;
    if(ret.length > 1000)
      return Stats.r10000;
    if(ret.length > 100)
      return Stats.r1000;
    if(ret.length >10)
      return Stats.r100;
    return Stats.r10;
  }

  private static interface SearchIndex {
    abstract boolean isAvailable();
    abstract boolean hasItemLevelHits();
    abstract ftsearch get() throws IOException;
  }

  private static final SearchIndex NO_SEARCH_INDEX = new SearchIndex() {
    @Override
    public final boolean isAvailable() {
      return false;
    }

    @Override
    public final boolean hasItemLevelHits() {
      return false;
    }

    @Override
    public final ftsearch get() {
      return null;
    }
  };

  private static final class ExtantSearchIndex implements SearchIndex {
    private final boolean hasItemLevelHits;

    private ExtantSearchIndex(boolean hasItemLevelHits) {
      this.hasItemLevelHits = hasItemLevelHits;
    }

    @Override
    public final boolean isAvailable() {
      return true;
    }

    @Override
    public final boolean hasItemLevelHits() {
      return hasItemLevelHits;
    }

    @Override
    public final ftsearch get() throws IOException{
      ftsearch ft = tsiDb.Ftsearch.getFtsearch();
      ft.checkIndex();
      return ft;
    }
  }

  private static final SearchIndex ENTRY_LEVEL_INDEX = new ExtantSearchIndex(false);
  private static final SearchIndex ITEM_LEVEL_INDEX = new ExtantSearchIndex(true);

  /**
   * Gets the search relationship (brute force, entry index, or item index) given whether or not the
   * system has a
   * fulltext index built at all and whether the system uses an item-level fulltext index.
   */
  private static final SearchIndex getSearchIndex() {
    ftsearch ft = tsiDb.Ftsearch.getFtsearch();

    // A missing index object or disabled index building both mean brute force.
    if ((ft == null) || !tsiDb.buildFulltextIndex())
      return NO_SEARCH_INDEX;

    if(tsiDb.hasItemLevelFulltextIndex())
      return ITEM_LEVEL_INDEX;

    return ENTRY_LEVEL_INDEX;
  }

  /**
   * Determines whether an item-specific fulltext search can be done against an item-level
   * fulltext index, or whether it has to fall back to iterating through items and
   * brute-force searching.
   */
  public static final boolean canFindInItemsEfficiently(
      NativeFulltextQuery query) {
    // Literal queries always need brute force. The index object is checked again because the
    // availability test and this lookup read it separately.
    if (query.isLiteral() || !fthits.indexIsAvailable())
      return false;
    ftsearch actualIndex = tsiDb.Ftsearch.getFtsearch();
    if (actualIndex == null) {
      return false;
    }
    // phrases are always efficient; other searches only if the term is indexed
    return query.getMatchType().equals(NativeFulltextQuery.MatchType.PHRASE) || actualIndex.isIndexed(query.getSearch());
  }

  /**
   * Performs a brute-force search over the items of an entry. This is slow, and is used for
   * literal searches, when no item-level fulltext index is available, or when the searched term
   * can't be looked up in the index.
   */
  private static final class BruteForce {
    /**
     * Gets the fulltext rendering of an item, cached in the query's shared data for
     * non-synthetic items.
     */
    public final static String getItemFulltextRenderingForBruteForceMatch(final entry msg,
        final item cur, final NativeFulltextQuery query) {
      if (cur instanceof syntheticitem) {
        return cur.getTextForFulltext(msg, query);
      } else {
        SharedData data = query.getContext().getSharedData();
        // The cache key combines the entry fqid and item id, so one rendering is shared across
        // calls that use the same shared data. Synthetic items are rendered each time and never
        // cached.
        final String key = "__NFTI_" + msg.getFqid() + ".0" + cur.itemId;
        return data.getOrCreateAndPutSoft(key, String.class, () -> cur.getTextForFulltext(msg, query));
      }
    }

    /**
     * Scores all eligible items of the entry against the query.
     */
    public final static Map<Integer, Integer> findMatchingItems(final entry msg,
        NativeFulltextQuery query, final Set<Integer> eligibleItemIds) {
      return BruteForce.filterItems(msg, msg.getItemElements(eligibleItemIds), query);
    }

    /**
     * Gets a match score for an individual item and a search query.
     */
    public final static int getMatchScore(final entry msg, final item cur,
        final NativeFulltextQuery query,
        final int itemNumber) {
      return query.getMatchScore(itemNumber, getItemFulltextRenderingForBruteForceMatch(msg, cur, query));
    }

    /**
     * Iterates through items and computes match scores when match score > 0.
     */
    public final static Map<Integer, Integer> filterItems(final entry msg,
        final Iterable<item> itemsToScan,
        final NativeFulltextQuery query) {
      Map<Integer, Integer> ret = computeMatchScores(msg, itemsToScan, query);
      printDebugVector("bruteforceItem results = ", ret);
      return ret;
    }

    /**
     * Maps the ids of items with a non-zero match score to that score, in iteration order;
     * returns null when no item matches.
     */
    private final static Map<Integer, Integer> computeMatchScores(final entry msg,
        final Iterable<item> items,
        final NativeFulltextQuery query) {
      Map<Integer, Integer> ret = null;

      // Each item is scored with its position in the entry, also when only some items are scanned.
      for (final item cur: items) {
        int score = getMatchScore(msg, cur, query, msg.getItemNumberFromId(cur.itemId));
        // Only items with a non-zero score are kept. Insertion order follows the item iteration
        // order.
        if (score != 0) {
          if (ret == null) {
            ret = new LinkedHashMap<>();
          }
          ret.put((int) cur.itemId, score);
        }
      }

      return ret;
    }
  }

  /**
   * Looks up the query in the given {@link ftsearch} index and returns the ids of the matching
   * items of the entry (using the corrected record when corrections are applied).
   *
   * @throws IOException
   */
  private final List<Integer> findInItemUsingIndex(final ftsearch ft, final entry msg,
      final NativeFulltextQuery query,
      final Set<Integer> eligibleItemIds)
          throws IOException {
    Vector<ftsearch.hit_data> lookw = new Vector<ftsearch.hit_data>();
    switch (query.getMatchType()) {
      case PHRASE:
        ft.phraseAdd(lookw, StringUtil.extractQuotation(query.getSearch()), msg.getProjectId());
        break;
      case WORD_PREFIX:
        ft.wordStartsWith(lookw, query.getSearch());
        break;
      case WORD_SUFFIX:
        ft.wordHas(lookw, query.getSearch());
        break;
      case WORD_EXACT:
      default:
        ft.wordAdd(lookw, query.getSearch());
        break;
    }
    int recnum = msg.getMessageId();
    int num;

    // When corrections are applied and a correction number above zero exists, the index is read
    // for that record instead of the message id.
    if (msg.isCorrectionsApplied() && (num = msg.getCorrection()) > 0)
      recnum = num;

    List<Integer> results = ft.findItems(msg.getProjectId(), recnum, lookw, eligibleItemIds);
    printDebugVector("findInItemUsingIndex results = ", results);
    return (results);

  }

  /**
   * Returns a map of item ids to scores using the term index.
   *
   * @throws IOException
   */
  private final Map<Integer, Integer> findScoredInItemUsingIndex(final ftsearch ft,
      final entry msg,
      final NativeFulltextQuery query,
      final Set<Integer> eligibleItemIds) throws IOException {
    // Every item found through the index gets the same score, fixed by the match type alone.
    int score;
    switch (query.getMatchType()) {
      case WORD_PREFIX:
        score = query.getScoringScale().prefixMatch();
        break;
      case WORD_SUFFIX:
        score = query.getScoringScale().containmentMatch();
        break;
      case PHRASE:
      case WORD_EXACT:
      default:
        // any other match type found in the term index counts as an exact match
        score = query.getScoringScale().exactMatch();
        break;
    }
    Map<Integer, Integer> scoredResults = new LinkedHashMap<>();
    for (Integer itemId: findInItemUsingIndex(ft, msg, query, eligibleItemIds)) {
      // TODO currently all the same, but this should do the actual computation!
      scoredResults.put(itemId, score);
    }
    return scoredResults;
  }

  /**
   * Finds items whose content matches the given query, restricted to the given eligible item
   * ids, and maps each matching item id to its match score.
   */
  public final Map<Integer, Integer> findInItem(final entry msg,
      final NativeFulltextQuery query,
      final Set<Integer> eligibleItemIds) throws IOException {

    if (query.isLiteral()) {
      Debug.ftsearch.println("[fulltext item matches] brute force: query is literal.");
      return BruteForce.findMatchingItems(msg, query, eligibleItemIds);
    }

    SearchIndex index = getSearchIndex();

    if (!index.isAvailable()) {
      Debug.ftsearch.println("[fulltext item matches] brute force: fulltext index unavailable.");
      return BruteForce.findMatchingItems(msg, query, eligibleItemIds);
    }

    // get() may throw IOException while checking the index, and that propagates to the caller.
    final ftsearch indexImpl = index.get();

    if (index.hasItemLevelHits()) {
      return findInItemWithItemLevelIndex(msg, query, indexImpl, eligibleItemIds);
    }

    // this system only has entry-level indexing, so brute force search
    return BruteForce.findMatchingItems(msg, query, eligibleItemIds);
  }

  /**
   * When the index is item-level, there are several ways we might query that index. This is the
   * meat of this stuff, basically.
   *
   * @throws IOException
   */
  private final Map<Integer, Integer> findInItemWithItemLevelIndex(final entry msg,
      final NativeFulltextQuery query,
      final ftsearch indexImpl,
      final Set<Integer> eligibleItemIds) throws IOException {
    NativeFulltextQuery.MatchType useMatchType = query.getMatchType();
    Debug.ftsearch.println("findInItem using match type ", useMatchType);
    switch (useMatchType) {
      case PHRASE:
        // for a phrase search, use BruteForce on just the items that came back from the index,
        // not on all the items on the hit entry
        return BruteForce.filterItems(
            msg,
            msg.getItemElements(findInItemUsingIndex(indexImpl, msg, query, eligibleItemIds)),
            query);
      case WORD_PREFIX:
      case WORD_SUFFIX:
      case WORD_EXACT:
      default:
        // A case-sensitive search, or a term missing from the index, cannot be answered from the
        // index, so items are scanned directly.
        if(query.isCaseSensitive() || !indexImpl.isIndexed(query.getSearch())) {
          return BruteForce.findMatchingItems(msg, query, eligibleItemIds);
        }
        return findScoredInItemUsingIndex(indexImpl, msg, query, eligibleItemIds);
    }
  }

  private long[] fn_and_merge(Hashtable<Long, Long> reth) {
    return reth.values().stream().mapToLong(Long::longValue).toArray();	
  }

  public long[] fn_and(List<ftsearch.hit_data> lookw, int proj)
      throws IOException {
    int i, j, sz = lookw.size();
    ftsearch.hit_data[] hi = new ftsearch.hit_data[sz];
    // Any word without hits makes the AND empty, so this returns null before any hits are read.
    for (i = 0; i < sz; i++) {
      hi[i] = lookw.get(i);
      if (hi[i].hasNoHits()) // no entries have this word
        return (null);
    }

    // Orders the words by ascending hit count. The smallest set then seeds the intersection and
    // each later cmpHits narrows it as early as it can.
    for (i = 0; i < sz; i++) {
      for (j = i + 1; j < sz; j++) {
        if (hi[i].count > hi[j].count) {
          ftsearch.hit_data htmp = hi[i];
          hi[i] = hi[j];
          hi[j] = htmp;
        }
      }
    }

    // The hashtable holds the running intersection. Its values become the result, so the order of
    // the result is whatever order the table gives.
    Hashtable<Long, Long> reth = new Hashtable<Long, Long>();
    hi[0].findHits(reth, proj, false);
    // Stops as soon as the intersection is empty and returns null, as the rest of the search code
    // expects.
    if (reth.isEmpty())
      return (null);
    for (i = 1; i < sz; i++) {
      reth = hi[i].cmpHits(reth, proj, false);
      if (reth.isEmpty())
        return (null);
    }

    return (fn_and_merge(reth));
  }

  public long[] fn_or(List<ftsearch.hit_data> lookw, int proj)
      throws IOException {
    List<List<Long>> vret = new ArrayList<>();

    for (ftsearch.hit_data hd: lookw) {
      if (hd.hasHits()) {
        List<Long> ret = new Vector<>();
        hd.findHits(ret, proj);
        if (!ret.isEmpty())
          vret.add(ret);
      }
    }

    int i, numret = 0;

    for (List<Long> v: vret)
      numret += v.size();

    // Returns null rather than an empty array when nothing matched. Callers treat null as "no
    // hits".
    if (numret == 0) // no itemss has any of these words?!
      return (null);
    // Sized for the total of all lists. Removing duplicates can leave it partly unused, so only
    // the first numret slots are copied out below.
    long[] pass1array = new long[numret];

    // Now combine all the results

    numret = 0;
    while (!vret.isEmpty()) {
      int least = 0;
      Date leastdate;
      List<Long> v = vret.get(least);
      long fqid = v.getFirst().longValue();
      // remove any dups from the FIRST list
      if (numret > 0) {
        long lastadded = pass1array[numret - 1];

        // Keeps skipping past the head while it equals the last value added. If the list runs
        // empty, it is removed and the outer loop starts again with the new first list.
        while (lastadded == fqid) {
          v.removeFirst();
          if (v.isEmpty()) {
            vret.remove(v);
            break;
          }
          fqid = v.getFirst().longValue();
        }
        // If we came here because the first one went empty,
        // we will loop again thru this outer loop.
        // Otherwise fqid is the candidate for least
        if (v.isEmpty())
          continue;
      }
      leastdate = tsiDb.Meta.getEntryDate(entry.projid(fqid), entry.recid(fqid));

      i = 1;
      while (i < vret.size()) {
        v = vret.get(i);
        fqid = v.getFirst().longValue();
        // remove any dups from this list
        if (numret > 0) {
          long lastadded = pass1array[numret - 1];
          while (lastadded == fqid) {
            v.removeFirst();
            if (v.isEmpty()) {
              vret.remove(v);
              break;
            }
            fqid = v.getFirst().longValue();
          }
          // If this list went empty it was removed, so the same index
          // now holds the next list to check
          if (v.isEmpty())
            continue;
        }
        Date dt = tsiDb.Meta.getEntryDate(entry.projid(fqid), entry.recid(fqid));
        // Ties keep the earlier list, so on equal dates the lowest list index wins.
        if (dt.before(leastdate)) {
          least = i;
          leastdate = dt;
        }
        i++;
      }

      // outer while will terminate if ALL of them go empty

      v = vret.get(least);
      pass1array[numret++] = v.getFirst().longValue();
      v.removeFirst();
      if (v.isEmpty())
        vret.remove(v); // last one
    }

    // assert: pass1array got all of them removing dups and sorted by date

    long[] pass2array = new long[numret];
    System.arraycopy(pass1array, 0, pass2array, 0, numret);

    return (pass2array);
  }

  public void getHitVector(int proj, Collection<String> words, FunctionType fn,
      Collection<Long> hits) throws IOException {
    long v[] = getHitVector1(proj, words, fn);
    // If the index is unavailable or nothing matched, hits is left unchanged.
    if (v == null)
      return;

    if (Debug.ftsearch.enabled())
      displayHits(Debug.ftsearch, "original hitvector w/o head of chain added", Arrays.asList(ArrayUtils.toObject(v)));

    //--- now find all the predecesors ---
    Hashtable<Long, Long> h = new Hashtable<Long, Long>();
    for (long l: v) {
      tsiDb.Meta.addCorrectionHeads(l, hits, h);
    }
    if (Debug.ftsearch.enabled())
      displayHits(Debug.ftsearch, "hitvector w/o dups", hits);
  }

  private final long[] getHitVector1(int proj, Collection<String> words, FunctionType fn)
      throws IOException {
    if (!indexIsAvailable()) {
      return null;
    }
    ftsearch ft = tsiDb.Ftsearch.getFtsearch();
    if (ft == null) {
      Debug.logWarning(Debug.sdk, new IllegalStateException(), "Tried to perform an indexed fulltext query without an index.");
      return null;
    }
    // ret stays null if the search throws. The size counter then records the zero bucket, while
    // the timing is still closed.
    long[] ret = null;
    long start = Stats.search.enter();
    try {
      ret = getHitVector1_(ft, proj, words, fn, this);
    } finally {
      Stats.search.exit(start);
      getSizeStatsCounter(ret).incrementCounter();
    }
    return ret;
  }

  private long[] getHitVector1_(ftsearch ft, int proj, Collection<String> words, FunctionType fn, logical_ops ops)
      throws IOException {
    Vector<ftsearch.hit_data> lookw = new Vector<ftsearch.hit_data>();
    Vector<long[]> wildand = null; // 1 for each wildcard

    // Loads the index before any lookup.
    ft.checkIndex(); // force read in if not in core

    // build up list of items to check
    Iterator<String> iter = words.iterator();
    while (iter.hasNext()) {
      String search = iter.next();

      // A leading quote marks a phrase. If extractQuotation returns the search unchanged, the
      // quote was never closed and the search is rejected.
      if (search.startsWith("\"")) {
        // -- the multi-word case with a starting quote --
        String quoted = StringUtil.extractQuotation(search);
        if (search.equals(quoted)) {
          throw new MessageException("Invalid quoted text search (" + search + ").");
        } else if (quoted.contains("*")) {
          throw new UnsupportedPhraseSearchWithWildcardException(search);
        }
        ft.phraseAdd(lookw, quoted, proj);
      }

      else if (search.endsWith("*")) {
        // -- this keyword ends with a "*" --
        String substringpart = search.substring(0, (search.length() - "*".length()));
        if (fn == FunctionType.OR) {
          ft.wordStartsWith(lookw, substringpart);
        } else {
          // might be a big OR, perform as simple words into temp list
          // and if it yields something, add to wildand list
          // if nothing found, we're done
          long[] larray;
          Vector<ftsearch.hit_data> lookregex = new Vector<ftsearch.hit_data>();
          ft.wordStartsWith(lookregex, substringpart);
          if (wildand == null) {
            wildand = new Vector<long[]>();
          }
          larray = ops.fn_or(lookregex, proj);
          // One wildcard with no matches makes the whole AND empty, so the method returns at once.
          if (larray == null)
            return (null);
          wildand.addElement(larray);
        }
      }

      else if (search.startsWith("*")) {
        // -- this keyword starts with a "*" --
        if (fn == FunctionType.OR) {
          ft.wordHas(lookw, search.substring("*".length()));
        } else {
          long[] larray;
          Vector<ftsearch.hit_data> lookregex = new Vector<ftsearch.hit_data>();
          ft.wordHas(lookregex, search.substring("*".length()));

          if (wildand == null) {
            wildand = new Vector<long[]>();
          }
          larray = ops.fn_or(lookregex, proj);
          if (larray == null)
            return (null);
          wildand.addElement(larray);
        }
      }

      else {
        // -- this is a simple word --
        ft.wordAdd(lookw, search);
      }

    }

    switch (fn) {
      case AND: {
        if (wildand == null) {
          if (lookw.isEmpty())
            return (null);
          return (ops.fn_and(lookw, proj));
        } else {
          long[] larray;
          // Plain words and phrases are ANDed together first. Their result is then intersected
          // with every wildcard array.
          if (!lookw.isEmpty()) {
            larray = ops.fn_and(lookw, proj);
            if (larray == null)
              return (null);
            wildand.addElement(larray);
          }

          Hashtable<Long, Long> h = new Hashtable<Long, Long>();
          int i = 0;
          for (Enumeration<long[]> wildandEn = wildand.elements(); wildandEn.hasMoreElements();) {
            long[] lv = wildandEn.nextElement();
            // The first array seeds the set. Each later array keeps only the ids already in it,
            // and an empty step ends the search with null.
            if (i == 0) {
              for (int j = 0; j < lv.length; j++) {
                Long l = lv[j];
                h.put(l, l);
              }
            } else {
              Hashtable<Long, Long> h1 = new Hashtable<Long, Long>();
              for (int j = 0; j < lv.length; j++) {
                Long l = lv[j];
                if (h.get(l) != null)
                  h1.put(l, l);
              }
              if (h1.isEmpty())
                return (null);
              h = h1;
            }
            i++;
          }
          return (fn_and_merge(h));
        }
      }
      case OR:
        if (lookw.isEmpty())
          return (null);
        return (ops.fn_or(lookw, proj));
      default:
        break;
    }
    return (null);
  }

  public QueryableStatus getQueryableStatus(String search) {
    ftsearch ft = tsiDb.Ftsearch.getFtsearch();
    if (ft == null) {
      return QueryableStatus.NO_INDEX;
    }

    if (search.startsWith("\"")) {
      String quoted = StringUtil.extractQuotation(search);
      if (search.equals(quoted)) {
        return QueryableStatus.UNSUPPORTED_INVALID_QUOTED;
      } else if (quoted.contains("*")) {
        return QueryableStatus.UNSUPPORTED_INVALID_QUOTED_WITH_WILDCARD;
      } else {
        // A phrase counts as supported if at least one of its tokens is indexed.
        for(String word : NativeFulltextSearchUtil.getTokensForIndexingOrQuerying(quoted, true)) {
          if(ft.isIndexed(word))
            return QueryableStatus.SUPPORTED_PHRASE;
        } 
        return QueryableStatus.UNSUPPORTED_PHRASE;
      }
    } else if (search.endsWith("*")) {
      return QueryableStatus.SUPPORTED_PREFIX;
    } else if (search.startsWith("*")) {
      return QueryableStatus.SUPPORTED_SUFFIX;
    } else {
      String lookup = search;
      if (ft.isIndexed(lookup)) {
        return QueryableStatus.SUPPORTED_WORD;
      } else if (lookup.length() == 1) {
        return QueryableStatus.UNSUPPORTED_SINGLE_CHARACTER;
      } else {
        return QueryableStatus.UNSUPPORTED_STOPLIST;
      }
    }
  }
}
