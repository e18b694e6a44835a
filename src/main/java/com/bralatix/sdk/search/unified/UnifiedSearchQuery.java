package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SimpleSearchQuery;
import com.bralatix.sdk.util.StringUtil;

import java.util.SequencedSet;

//TODO Change UnifiedSearchQuery createQuery(Context, String):
// -Annotate the curr obj vars as @Nullable.
// -Use a Builder -- required, optional.

/**
 * Describes a unified search from the "user's" perspective.
 */
public interface UnifiedSearchQuery extends SimpleSearchQuery {

    /**
     * Key of the per-source property that chooses which part of a document is searched.
     */
    String PROP_NAME_SCOPE = "scope";

    /**
     * 
     * @return Never {@code null}.
     */
    @Override
    GetProperty getProperties();

    SequencedSet<? extends UnifiedSearchSource<?>> getSources();
    
    /**
     * Debug text naming the class, text, maximum, sources and all properties; getProperties must
     * not return null.
     */
    default String basicToString() {
        StringBuilder ret = new StringBuilder();
        ret.append(getClass().getName());
        ret.append(":{");
        ret.append("q:'");
        ret.append(getText());
        ret.append("'; max=");
        ret.append(getMaxResults());
        ret.append("; using [");
        ret.append(StringUtil.join(getSources(), ','));
        ret.append("]; props=");
        ret.append(getProperties().getAllProperties());
        ret.append("}");
        return ret.toString();
    }

    /**
     * Always returns {@code null} for non-project-based queries.
     */
    Project getCurrentProject();

    /**
     * Always returns {@code null} for non-project-based queries.
     */
    TractionId getCurrentGoalId();
    
    /**
     * Always returns {@code null} for non-project-based queries.
     */
    TractionId getCurrentMilestoneId();
}
