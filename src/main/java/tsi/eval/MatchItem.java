package tsi.eval;

import java.util.Objects;

/**
 *  A matching article, represented by its <code>itemId</code> and an optional score.
 */
public final class MatchItem implements Comparable<MatchItem>
{
    /**
     * Any negative score counts as unscored (see isScored); -1 is the single value stored for it.
     */
    public static final int SCORE_UNSCORED = -1;

    /**
     * Items 0 and 1 are cached because they are common; equality compares values, so shared
     * instances do not change results.
     */
    private static final MatchItem UNSCORED_ITEM_0 = new MatchItem(0, SCORE_UNSCORED);
    private static final MatchItem UNSCORED_ITEM_1 = new MatchItem(1, SCORE_UNSCORED);
    private static final MatchItem ZERO_SCORE_ITEM_0 = new MatchItem(0, 0);
    private static final MatchItem ZERO_SCORE_ITEM_1 = new MatchItem(1, 0);

    /** 
     *  Returns an unscored item instance for the given item.
     */
    public static final MatchItem getUnscored(int itemId)
    {
        return switch (itemId)
        {
            case 0 -> UNSCORED_ITEM_0;
            case 1 -> UNSCORED_ITEM_1;
            default -> new MatchItem(itemId, SCORE_UNSCORED);
        };
    }

    /** 
     *  Returns a match item instance for the given item and score zero.
     */
    public static final MatchItem getZeroScore(int itemId)
    {
        return switch (itemId)
        {
            case 0 -> ZERO_SCORE_ITEM_0;
            case 1 -> ZERO_SCORE_ITEM_1;
            default -> new MatchItem(itemId, 0);
        };
    }

    /**
     *  Returns a match item for given item and score.
     *  @param score negative if the item is not scored
     */
    public static final MatchItem getScored(int itemId, int score)
    {
        // Negative scores are folded into the unscored value, so -5 and -1 produce equal items.
        if (score < 0)
            return MatchItem.getUnscored(itemId);
        else if (score == 0)
            return MatchItem.getZeroScore(itemId);
        else
            return new MatchItem(itemId, score);
    }

    /** Id of the matching item. */
    private final int itemId;
    /** Score of the matching item, or SCORE_UNSCORED if not scored. */
    private final int score;

    private MatchItem(int itemId, int score)
    {
        this.itemId = itemId;
        this.score = score;
    }

    @Override
    public final String toString()
    {
        // Only exactly -1 prints without a score; the factories never store another negative
        // value.
        if (score == -1)
            return String.valueOf(itemId);
        else
            return itemId+" ("+score+")";
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof MatchItem otherMatch)
        {
            // equals compares the score too, while hashCode and compareTo use only the id: items
            // with one id but different scores are unequal yet hash and sort alike.
            return (itemId == otherMatch.itemId && score == otherMatch.score);
        }
        else
            return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(itemId);
    }

    @Override
    public final int compareTo(MatchItem other)
    {
        return Integer.compare(itemId, other.itemId); 
    }

    public final boolean sameItemId(MatchItem other)
    {
        return itemId == other.itemId;
    }

    /** Id of the matching item. */
    public final int getItemId()
    {
        return itemId;
    }

    /** Score of the matching item, or SCORE_UNSCORED if not scored. */
    public final int getScore()
    {
        return score;
    }

    public final boolean isScored()
    {
        return score >= 0;
    }

    /**
     *  Returns an instance that has the maximum of the scores of this and the given item.
     */
    public final MatchItem withMaxScore(MatchItem other)
    {
        // On a tie this item is kept; an unscored item (-1) loses to any score of 0 or more, e.g.
        // -1 versus 0 gives score 0.
        if (score >= other.score)
            return this;
        else
            return new MatchItem(itemId, other.score);
    }
}
