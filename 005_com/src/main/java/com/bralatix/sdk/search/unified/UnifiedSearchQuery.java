/*
 * Extends a simple search query with properties, the set of sources to search, and the current
 * project, goal and milestone the search can be scoped to.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SimpleSearchQuery;
import com.bralatix.sdk.util.StringUtil;

import java.util.Set;

public interface UnifiedSearchQuery extends SimpleSearchQuery {
    GetProperty getProperties();

    Set<UnifiedSearchSource<?>> getSources();

    /**
     * Builds a debug string such as Impl:{q:'foo'; max=20; using [a,b]; props={...}}, with sources
     * joined by StringUtil using ',' and properties taken from getAllProperties.
     */
    public default String basicToString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getName());
        ret.append(":{");
        ret.append("q:'");
        ret.append(getText());
        ret.append("'; max=");
        ret.append(getMaxResults());
        ret.append("; using [");
        ret.append(StringUtil.join(getSources(), ','));
        ret.append("]; props=");
        ret.append(getProperties().getAllProperties());
        ret.append('}');
        return ret.toString();
    }

    Project getCurrentProject();

    TractionId getCurrentGoalId();

    TractionId getCurrentMilestoneId();
}
