package tsi.eval;

import tsi.view.URLspec;

/**
 * Turns the text of a leaf of an expression into a completed function.
 */
public interface LeafCompleter
{
    /**
     *  Completes a leaf to a function.
     *  @param leafText [in] leaf text to complete
     *  @param evalContext [in] context for function
     *  @param functionFactory [in] supplier for arbitrary functions
     */
    CompletedLeaf completeLeaf(String leafText, EntryEvalContext evalContext, FunctionFactory functionFactory, URLspec url);
}
