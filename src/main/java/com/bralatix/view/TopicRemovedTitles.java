package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAssembly;

/**
 * Topic titles with a "removed" suffix appended to the topic names.
 */
public class TopicRemovedTitles extends TopicTitles {

    public TopicRemovedTitles(ViewAssembly view) {
        super(view);
    }

    @Override
    public String getTopicSuffix() {

        // load the suffix from the view, or use the default
        String suffix = SimpleProperties.loadString(this.viewConfig(),
                                                    "view_title_suffix",
                                                    i18n.core("topic_removed_suffix"));

        return suffix;
    }

}
