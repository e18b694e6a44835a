package tsi.sdk.rs;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;

/**
 * <p>Holds the tokens of a rapidSelect expression together with its original text and
 * whether it was escaped.</p>
 */
public class AmbiguousExpression_ implements AmbiguousExpression {

    private boolean wasEscaped_;
    private RapidSelectorToken<?>[] tokens_;
    private String original_;

    /**
     * The token array is stored as given, not copied, so later changes by the caller show through.
     */
    public AmbiguousExpression_(RapidSelectorToken<?>[] tokens, boolean wasEscaped, String original)
    {
        tokens_ = tokens;
        wasEscaped_ = wasEscaped;
        original_ = original;
    }

    @Override
    public RapidSelectorToken<?>[] getTokens()
    {
        // Returns the stored array itself, so a caller can modify this expression's tokens.
        return tokens_;
    }

    @Override
    public boolean wasEscaped()
    {
        return wasEscaped_;
    }

    @Override
    public String getOriginalExpression()
    {
        return original_;
    }

}
