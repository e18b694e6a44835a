package tsi.eval;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 *  A set of matching articles represented by their MatchItem instances.
 *  The set may also be represented as empty or as containing all articles ("identity").
 */
public abstract class Matches <M extends Matches<M>>
{
    /**
     *  A Factory that controls the instances created by this class.
     */
    public static abstract class Factory <M extends Matches<M>> 
    {
        /**
         *  true: This instance can produce scored MatchItems
         */
        public abstract boolean isScoring();
        /**
         *  Creates an entry level instance depending on a condition.
         */
        public abstract M getEntryLevelInstance(boolean entryLevel);
        /**
         *  Creates an entry level instance matching attribute <code>produces</code>.
         */
        public abstract M getEntryLevelInstance(int produces);
        /**
         *  Creates an identity instance.
         */
        public abstract M getIdentityInstance();
        /**
         *  Creates an empty instance.
         */
        public abstract M getEmptyInstance();
        /**
         *  Creates a new instance for a single matching item.
         */
        public final M getInstanceForSingleItem(MatchItem single)
        {
            Objects.requireNonNull(single, "single MatchItem");
            return getInstanceForSingleItemImpl(single);
        }
        /**
         *  Creates a new instance for a list of items; an empty instance if the list is null or empty.
         */
        public final M getInstance(List<MatchItem> list)
        {
            if (list == null || list.isEmpty())
                return getEmptyInstance();
            else 
                return getInstanceImpl(list);
        }
        /**
         *  Creates a new instance based on another instance, possibly modified.
         *  @param previous the previous instance that now shall get another item ID map.
         *  @param id2Match the item map of the new instance
         */
        protected abstract M createInstance(M previous, ImmutableMap<Integer, MatchItem> id2Match);
        /**
         *  Creates a new instance for a single matching item.
         */
        protected abstract M getInstanceForSingleItemImpl(MatchItem single);
        /**
         *  Creates a new instance for a list of items.
         */
        protected abstract M getInstanceImpl(List<MatchItem> list);
        /**
         *  Creates a new instance for two existing instances and their combined item map.
         */
        protected abstract M createBinaryInstance(M left, M right, ImmutableMap<Integer, MatchItem> id2Match);
        /**
         *  Creates a new instance that represents the union of the items of two existing instances.
         */
        private final M getUnionWith(M left, M right)
        {
            // Union keeps each id once: ids on both sides take the larger score and are recorded
            // in added so the second loop skips them.
            ImmutableMap.Builder<Integer, MatchItem> builder = ImmutableMap.builder();
            // ImmutableMap.Builder throws on a duplicate key at build time, so ids already put
            // from the left must not be put again.
            Set<Integer> added = new HashSet<>();
            for (Map.Entry<Integer, MatchItem> entry: left.id2match.entrySet())
            {
                Integer id = entry.getKey();
                MatchItem left_match = entry.getValue();
                MatchItem right_match = right.id2match.get(id);
                if (right_match == null)
                    builder.put(id, left_match);
                else
                {
                    MatchItem match = left_match.withMaxScore(right_match);
                    builder.put(id, match);
                    added.add(id);
                }
            }
            for (Map.Entry<Integer, MatchItem> entry: right.id2match.entrySet())
            {
                Integer id = entry.getKey();
                if (!added.contains(id))
                    builder.put(id, entry.getValue());
            }
            // This build result is discarded; only the second build on the next line is used.
            builder.build();
            return createBinaryInstance(left, right, builder.build());
        }
        /**
         *  Creates a new instance that represents the intersection of the items of two existing instances.
         */
        private final M getIntersectionWith(M left, M right)
        {
            ImmutableMap.Builder<Integer, MatchItem> builder = ImmutableMap.builder();
            // Only ids present on both sides survive, again with the larger of the two scores.
            for (Map.Entry<Integer, MatchItem> entry: left.id2match.entrySet())
            {
                Integer id = entry.getKey();
                MatchItem left_match = entry.getValue();
                MatchItem right_match = right.id2match.get(id);
                if (right_match != null)
                {
                    MatchItem match = left_match.withMaxScore(right_match);
                    builder.put(id, match);
                }
            }
            builder.build();
            return createBinaryInstance(left, right, builder.build());
        }
    }

    /**
     *  Describes how the instance represents the matching set:
     *  <ul>
     *  <li> <b>IDENTITY</b> the result represents the identity, i.e., all items.
     *  <li> <b>EMPTY</b> the result represents the empty item set.
     *  <li> <b>ITEMS</b> the result lists all matching items with (maybe unscored) MatchItem instances.</li>
     *  </ul>
     */
    protected enum Mode
    {
        /** The instance represents the identity, i.e., all items. */
        IDENTITY, 
        /** The instance represents the empty item set. */
        EMPTY,
        /** The instance lists all matching items with (maybe unscored) MatchItem instances. */
        ITEMS,
    }

    /**
     * Item ids must be unique in the list; a repeated id makes the builder throw at build.
     */
    protected static final ImmutableMap<Integer, MatchItem> list2map(List<MatchItem> list)
    {
        ImmutableMap.Builder<Integer, MatchItem> map = ImmutableMap.builder();
        for (MatchItem match: list)
            map.put(match.getItemId(), match);
        return map.build();
    }

    /** maps all matching items */
    protected final ImmutableMap<Integer, MatchItem> id2match;
    /** Operation mode. */
    protected final Mode mode;

    Matches(ImmutableMap<Integer, MatchItem> id2match, Mode mode)
    {
        this.id2match = id2match;
        this.mode = mode;
    }

    @Override
    public final String toString()
    {
        StringBuilder ret = new StringBuilder();
        ret.append("Matches:[");
        switch (mode)
        {
            case IDENTITY:
                ret.append("[identity]");
                break;
            case EMPTY:
                ret.append("[empty]");
                break;
            case ITEMS:
                StringUtil.getNullSkippingJoiner(", ").appendTo(ret, id2match.values());
        }
        ret.append("]");
        return ret.toString();
    }

    /** 
     *  @return true if this object represents the empty set. 
     */
    public boolean isEmpty()
    {
        // An ITEMS instance with an empty map also counts as empty.
        return switch (mode)
        {
            case IDENTITY -> false;
            case EMPTY -> true;
            case ITEMS -> id2match.isEmpty(); 
            // Unreachable while Mode keeps three values; present so the switch is exhaustive.
            default -> throw new MatchException(null, null);
        };
    }

    /**
     *  @return true if this object represents the universal set. 
     */
    public final boolean isIdentity()
    {
        return mode == Mode.IDENTITY;
    }

    /**
     *  @returns the ids of the matching items to be passed to the SDK.
     *  @return null if this object represents the empty set or the universal set.
     */
    public final Set<Integer> getSdkMatchingItemIds()
    {
        // null here means there is no item restriction to pass on, for the empty set as well as
        // for all items.
        if (isEmpty() || isIdentity())
            return null;
        else
            return getMatchingItemIds();
    }

    /** 
     *  @return the ids of all matching items, or null for the universal set.
     */
    public final Set<Integer> getMatchingItemIds()
    {
        if (isIdentity())
            return null;
        else
            return id2match.keySet();
    }

    /**
     *  @return true if this object's item map contains the given item.
     */
    public final boolean includes(int itemId)
    {
        // Checks the item map only: an identity instance holds no items and answers false.
        return id2match.containsKey(itemId);
    }

    /**
     *  @returns a score for this object w.r.t. to the given scale.
     */
    public abstract int getScore(ScoringScale newScale);

    /**
     *  @return true if this and the other instance have the same mode and equal item maps.
     */
    protected final boolean baseEquals(Matches<?> otherMatches)
    {
        return otherMatches != null && mode == otherMatches.mode && id2match.equals(otherMatches.id2match);
    }

    protected final int baseHashCode()
    {
        return Objects.hash(mode, id2match);
    }

    /**
     *  Computes the matches for boolean conjunction of this instance with the result of another function.
     */
    @VisibleForTesting
    public final M conjunctionWith(EntryEvalContext evalContext, Operand o, EntryEvalFunction otherFunction, Supplier<Set<Integer>> getAlreadyFilteredItemIds)
    {
        // Short circuit: an empty left side makes the other function's evaluation unnecessary.
        if (isEmpty())
            return thisInstance();

        M otherMatches = otherFunction.eval(o, matchFactory(), getAlreadyFilteredItemIds);
        return switch (otherMatches.mode)
        {
            // An identity right side leaves this instance unchanged, including when this is itself
            // identity.
            case IDENTITY -> thisInstance(); 
            case EMPTY -> matchFactory().getEmptyInstance(); 
            // Identity on the left adopts the right side's items as they are; otherwise the
            // context decides between union and intersection.
            case ITEMS -> isIdentity() ? otherMatches : getItemsConjunctionWith(evalContext, otherMatches);
            default -> throw new MatchException(null, null);
        };
    }

    /**
     *  Computes the matches for boolean disjunction of this instance with the result of another function.
     */
    @VisibleForTesting
    public final M disjunctionWith(EntryEvalContext evalContext, Operand o, EntryEvalFunction otherFunction, Supplier<Set<Integer>> getMatchingItemIds)
    {
        // When this side already has matches and the other function cannot produce item matches,
        // the other side is not evaluated and this result stands.
        if (isEmpty() || otherFunction.canProduceItemMatches())
        {
            M otherMatches = otherFunction.eval(o, matchFactory(), getMatchingItemIds);
            return switch (mode)
            {
                // Identity with an empty right side stays identity; otherwise identity's empty map
                // merged with the right items gives only the right side's items.
                case IDENTITY -> otherMatches.isEmpty() ? thisInstance() : matchFactory().getUnionWith(thisInstance(), otherMatches);
                case EMPTY -> otherMatches; 
                case ITEMS -> matchFactory().getUnionWith(thisInstance(), otherMatches);
                default -> throw new MatchException(null, null);
            };
        }
        else
            return thisInstance();
    }

    protected abstract M thisInstance();

    protected abstract Matches.Factory<M> matchFactory();

    /**
     *  Combines the items of this instance with those of another instance:
     *  union in ENTRY context, intersection in ITEM context.
     */
    private final M getItemsConjunctionWith(EntryEvalContext evalContext, M otherMatches)
    {
        return switch (evalContext.getType())
        {
            // In ENTRY context a conjunction of item sets is their union, since the entry as a
            // whole already matched both sides.
            case ENTRY -> matchFactory().getUnionWith(thisInstance(), otherMatches);
            case ITEM -> matchFactory().getIntersectionWith(thisInstance(), otherMatches);
            default -> throw new MatchException(null, null);
        };
    }

    /**
     *  @return a *new* *complement* of this object.
     */
    @VisibleForTesting
    public final M invert(EntryEvalContext evalContext, Operand o)
    {
        return switch (evalContext.getType())
        {
            // At entry level the complement only toggles between all and nothing; the individual
            // items are dropped.
            case ENTRY -> isEmpty() ? matchFactory().getIdentityInstance() : matchFactory().getEmptyInstance();
            // At item level identity inverts to empty; any other instance, empty included, becomes
            // the entry's articles missing from this map.
            case ITEM -> isIdentity() ? matchFactory().getEmptyInstance() : getWithInvertedItems(o);
            default -> throw new MatchException(null, null);
        };
    }

    /**
     *  @return the inverted match item for the given item id
     */
    protected abstract MatchItem getInvertedMatchItem(Integer itemId);

    /**
     *  @return a *complement* of this object: all items of the entry that are not contained in this object
     */
    private final M getWithInvertedItems(Operand o)
    {
        // The loop follows the entry's item order, which the new map keeps.
        SequencedSet<Integer> itemIds = o.entry.getEntryInfo().getItemIds();
        // An entry without articles inverts to empty, even when this instance was itself empty.
        if (itemIds.isEmpty())
            return matchFactory().getEmptyInstance();
        else
        {
            ImmutableMap.Builder<Integer, MatchItem> newId2match = ImmutableMap.builder();
            for (Integer itemId: itemIds)
            {
                if (!id2match.containsKey(itemId))
                {
                    newId2match.put(itemId, getInvertedMatchItem(itemId));
                }
            }
            // createInstance receives this instance so the factory can carry its other state over
            // to the new map.
            return matchFactory().createInstance(thisInstance(), newId2match.build());
        }
    }
}
