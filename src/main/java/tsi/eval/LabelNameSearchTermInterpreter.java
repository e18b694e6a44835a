package tsi.eval;

import com.bralatix.sdk.search.SearchFilterTerm;

import core.traction.journal.atom.LabelName_;

import java.util.Set;

import tsi.view.URLspec;

/**
 * Maps a search filter term to the label names it stands for.
 */
public interface LabelNameSearchTermInterpreter
{
    /**
     *  @returns the label names represented by the given search filter term.
     */
    public abstract Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm searchFilterTerm, URLspec url);
}
