package tsi.eval;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** An immutable collection of item-level positive matches for an entry in a journal query 
 * entry expression, or an identity collection (all or "no restriction") in the context of a 
 * larger expression, or an empty collection that denies visibility of the entry. */
abstract public class Matches<M extends Matches<M>> {
  /**
   * Mode decides how id2match is read: only ITEMS uses the map as the match set, while IDENTITY
   * and EMPTY ignore it when answering isEmpty() and isIdentity().
   */
  static protected enum Mode { IDENTITY, EMPTY, ITEMS };
  
  /**
   * Builds every Matches subclass instance, so the union, intersection and inversion code in
   * Matches stays independent of whether scores are carried.
   */
  static abstract public class Factory<M extends Matches<M>> {
    /** Return true if this factory produces MatchScorings that include scores. */
    abstract public boolean isScoring();
    
    /** Return an identity instance if the argument is false and an empty instance 
     * if the argument is true. An empty instance indicates that an entry matches but no items 
     * qualify. */
    abstract public M getEntryLevelInstance(boolean produceNoIdentityInstance);
    
    /** The default scoring method relies on this method. When this method receives an argument 
     * of 0, it returns the same value as getEntryLevelInstance(true) and when it receives a 
     * positive argument it returns the same as getEntryLevelInstance(false). Subclasses 
     * with scores must override. */
    abstract public M getEntryLevelInstance(int score);
    
    /** Return a MatchItems with IDENTITY mode. */
    abstract public M getIdentityInstance();
    
    /** Return a MatchItems with EMPTY mode. */
    abstract public M getEmptyInstance();
    
    /** Return an instance for a single item; the argument must not be null. */
    final public M getInstanceForSingleItem(MatchItem single) {
      // Rejects null here so that getInstanceForSingleItemImpl never has to check for it.
      Objects.requireNonNull(single, "single MatchItem");
      return getInstanceForSingleItemImpl(single);
    }
    
    /** If the argument is null or empty, return the return value of getEmptyInstance(). */
    final public M getInstance(List<MatchItem> list) {
      // Null and empty lists both become the EMPTY instance, so getInstanceImpl always receives at
      // least one item.
      if ((list == null) || list.isEmpty()) return getEmptyInstance();
      return getInstanceImpl(list);
    }
    
    protected abstract M createInstance(M other, ImmutableMap<Integer, MatchItem> id2match);
    protected abstract M getInstanceForSingleItemImpl(MatchItem single);
    protected abstract M getInstanceImpl(List<MatchItem> list);
    
    /**
     * Keeps every item id from either side, with a's order first and then the ids only b has. For
     * an id on both sides, the entry keeps the higher score, from withMaxScore.
     */
    final private M getUnionWith(M a, M b) { 
      final var builder = ImmutableMap.<Integer, MatchItem>builder();
      // ImmutableMap.Builder throws on a duplicate key at build(), so ids already merged from a
      // must be skipped in the second loop.
      final var added = new HashSet<Integer>();
      var itemId = (Integer)null;
      for (var e : a.id2match.entrySet()) {
        itemId = e.getKey();
        var aMatch = e.getValue();
        var bMatch = b.id2match.get(itemId);
        if (bMatch == null) {
          builder.put(itemId, aMatch);
        } else {
          builder.put(itemId, aMatch.withMaxScore(bMatch));
          added.add(itemId);
        }
      }
      for (var e : b.id2match.entrySet()) {
        itemId = e.getKey();
        if (added.contains(itemId)) continue;
        builder.put(itemId, e.getValue());
      }
      var id2match = builder.build();
      return createBinaryInstance(a, b, id2match);
    }
    
    /**
     * Keeps only the ids present on both sides, in a's order, each with the higher of the two
     * scores. Example: a {1,2,3} and b {2,3,4} give {2,3}.
     */
    final private M getIntersectionWith(M a, M b) { 
      final var builder = ImmutableMap.<Integer, MatchItem>builder();
      var itemId = (Integer)null;
      for (var e : a.id2match.entrySet()) {
        itemId = e.getKey();
        var aMatch = e.getValue();
        var bMatch = b.id2match.get(itemId);
        if (bMatch != null) builder.put(itemId, aMatch.withMaxScore(bMatch));
      }
      var id2match = builder.build();
      return createBinaryInstance(a, b, id2match);
    }
    
    protected abstract M createBinaryInstance(M a, M b, ImmutableMap<Integer, MatchItem> id2match);
  }
  
  /**
   * Two items with the same item id make build() throw IllegalArgumentException, so the list must
   * hold distinct ids.
   */
  static final protected ImmutableMap<Integer, MatchItem> list2map(List<MatchItem> list) {
    final var map = ImmutableMap.<Integer, MatchItem>builder();
    for (var i : list) map.put(i.getItemId(), i);
    return map.build();
  }
  
  /** The item-level matches, keyed by item id. An empty map indicates that no items match. */
  final protected ImmutableMap<Integer, MatchItem> id2match;
  
  /** Normally, this field is ITEMS, but it is IDENTITY if the object is one of the literals representing 
   * all items, and EMPTY if it is one of the literals representing no items. */
  final protected Mode mode;
  
  Matches(ImmutableMap<Integer, MatchItem> id2match0, Mode mode0) {
    id2match = id2match0;
    mode = mode0;
  }
  
  @Override final public String toString() {
    final var ret = new StringBuilder();
    ret.append("Matches:[");
    switch(mode) {
    case IDENTITY : ret.append("[identity]"); break;
    case EMPTY : ret.append("[empty]"); break;
    case ITEMS : StringUtil.getNullSkippingJoiner(", ").appendTo(ret, id2match.values());  break;
    }
    ret.append("]");
    return ret.toString();
  }
  
  /** If this object is an identity instance, return false; otherwise return true if there are no 
   * matching items. */
  public boolean isEmpty() {
    // An EMPTY instance counts as empty even if its map has entries. An ITEMS instance with an
    // empty map is empty too.
    return switch(mode) {
    case IDENTITY -> false;
    case EMPTY -> true;
    case ITEMS -> id2match.isEmpty();
    default -> throw new MatchException(null, null);
    };
  }
  
  /** Return true if this object is an identity instance. */
  final public boolean isIdentity() { return (mode == Mode.IDENTITY) ? true : false; }
  
  /** Return true if this object represents specific matching items. Return false if all or no items 
   * match. */
  final public boolean isItemLevelMatch() {
    // An ITEMS instance with no items reports false here, the same as EMPTY.
    return ((mode == Mode.ITEMS) && !id2match.isEmpty()) ? true : false;
  }
  
  /** If this object is neither empty nor an identity instance, return the matching item ids; 
   * else return null. */
  final public Set<Integer> getSdkMatchingItemIds() {
    // Returns null for EMPTY and IDENTITY and for ITEMS with no items, so callers get null rather
    // than an empty set.
    return (isEmpty() || isIdentity()) ? null : getMatchingItemIds();
  }
  
  /** If isIdentity(), return null; else return the ids of the matching items, which may have 
   * size() == 0. */
  final public Set<Integer> getMatchingItemIds() {
    // For EMPTY this returns the keys of the map and not null, unlike getSdkMatchingItemIds.
    if (isIdentity()) return null;
    return id2match.keySet();
  }
  
  /** Return true if id2match contains itemId as a key. */
  final public boolean includes(int itemId) { return id2match.containsKey(itemId); }
  
  /** Return the score populating this object. */
  abstract public int getScore(ScoringScale scoringScale);
  
  // ---- equals and hashCode support.
  
  final protected boolean baseEquals(Matches<?> o) {
    // Compares mode and items only. Subclass fields such as scores must be compared by the
    // subclass.
    if (o == null) return false;
    if (mode != o.mode) return false;
    if (!id2match.equals(o.id2match)) return false;
    return true;
  }
  
  final protected int baseHashCode() { return Objects.hash(mode, id2match); }
  
  // ---- Logical junction and inversion members.

  /** If this object is empty (isEmpty()), return this object. Otherwise evaluate the other 
   * function and return this object if it yields an identity instance, an empty instance if it 
   * yields an empty instance, or else the items combined with this object. */
  @VisibleForTesting
  final public M conjunctionWith(EntryEvalContext context, Operand o, 
      EntryEvalFunction otherFunction, Supplier<Set<Integer>> getIntersectionItemIds) {
    // Once this side is empty, the other function is never evaluated, so any side effects or cost
    // of evaluating it are skipped.
    if (isEmpty()) return thisInstance();
    var otherMatches = otherFunction.eval(o, matchFactory(), getIntersectionItemIds);
    return switch (otherMatches.mode) {
    case IDENTITY -> thisInstance();
    case EMPTY -> matchFactory().getEmptyInstance();
    // In ENTRY context two item sets are united rather than intersected, because the items may
    // come from different conditions of one entry; in ITEM context they are intersected.
    case ITEMS -> isIdentity() ? otherMatches : getItemsConjunctionWith(context, otherMatches);
    default -> throw new MatchException(null, null);
    };
  }
  
  /** If this object is not empty and the other function offers no possible item matches 
   * (!otherFunction.canProduceItemMatches()), return this object. Otherwise return the matches 
   * of the other function combined with this. */
  @VisibleForTesting
  final public M disjunctionWith(EntryEvalContext context, Operand o, 
      EntryEvalFunction otherFunction, Supplier<Set<Integer>> getMatchingItemIds) {
    // This skips evaluation only when this side is non-empty. An empty side always evaluates the
    // other function, because the result then depends on it alone.
    if (!isEmpty() && !otherFunction.canProduceItemMatches()) return thisInstance();
    var otherMatches = otherFunction.eval(o, matchFactory(), getMatchingItemIds);
    return switch (mode) {
    // Identity united with a non-empty item set gives the item set merged with identity's map, and
    // the result's mode comes from createBinaryInstance.
    case IDENTITY -> 
      otherMatches.isEmpty() ? thisInstance() : matchFactory().getUnionWith(thisInstance(), otherMatches);
    case EMPTY -> otherMatches;
    case ITEMS -> matchFactory().getUnionWith(thisInstance(), otherMatches);
    default -> throw new MatchException(null, null);
    };
  }
  
  abstract protected M thisInstance();
  
  abstract protected Factory<M> matchFactory();
  
  final private M getItemsConjunctionWith(EntryEvalContext context, M other) {
    return switch(context.getType()) {
    case ENTRY -> matchFactory().getUnionWith(thisInstance(), other);
    case ITEM -> matchFactory().getIntersectionWith(thisInstance(), other);
    default -> throw new MatchException(null, null);
    };
  }
  
  /** For an entry, return an identity instance for an empty instance and an empty instance 
   * otherwise. For an item, return an empty instance for an identity instance; otherwise return 
   * matches for all items of the entry referenced by Operand that are not in the items of this 
   * instance. */
  @VisibleForTesting
  final public M invert(EntryEvalContext context, Operand o) {
    return switch (context.getType()) {
    // In ENTRY context, inversion keeps no items: any non-empty result, including item matches,
    // becomes EMPTY.
    case ENTRY -> isEmpty() ? matchFactory().getIdentityInstance() : matchFactory().getEmptyInstance();
    case ITEM -> isIdentity() ? matchFactory().getEmptyInstance() : getWithInvertedItems(o);
    default -> throw new MatchException(null, null);
    };
  }
  
  abstract protected MatchItem getInvertedMatchItem(Integer itemId);
  
  final private M getWithInvertedItems(Operand o) { 
    // Each inverted item gets a fresh MatchItem from getInvertedMatchItem. An entry with no items
    // inverts to EMPTY rather than to an ITEMS instance with an empty map.
    final var itemIds = o.entry.getEntryInfo().getItemIds();
    if (itemIds.isEmpty()) return matchFactory().getEmptyInstance();
    final var newId2match = ImmutableMap.<Integer, MatchItem>builder();
    for (var itemId : itemIds) {
      // An EMPTY instance's map is normally empty, so inverting it yields every item of the entry.
      if (!id2match.containsKey(itemId)) newId2match.put(itemId, getInvertedMatchItem(itemId));
    }
    return matchFactory().createInstance(thisInstance(), newId2match.build());
  }
}
