package com.bralatix.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAssembly;

/** Topic titles with an "added" suffix appended to the topic names.
 */
public class TopicAddedTitles extends TopicTitles {

    public TopicAddedTitles(ViewAssembly view) {
        super(view);
    }

    @Override
    public String getTopicSuffix() {

        // load the suffix from the view, or use the default
        String suffix = SimpleProperties.loadString(this.viewConfig(),
                                                    "view_title_suffix",
                                                    i18n.core("topic_added_suffix"));

        return suffix;
    }

}
