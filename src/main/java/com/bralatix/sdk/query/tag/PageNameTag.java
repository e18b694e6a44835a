/*
 * Supplies the page name by reading this tag's own attributes through the static helper on
 * PageNameHistoryTag, keeping no state between evaluations.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.PageNameHistoryTag;

/**
 * Tag providing a page name read from its attributes.
 */
public final class PageNameTag extends AbstractPageNameTag {
    public PageNameTag(Configuration config) {
        super(config);
    }

    @Override
    protected PageName getPageName(Scope scope) {
        return PageNameHistoryTag.getPageNameFromAttributes(this, scope);
    }
}
